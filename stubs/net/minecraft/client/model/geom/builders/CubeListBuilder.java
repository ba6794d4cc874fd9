// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** Collects the cubes of one part; texOffs sets where the next cubes' texture starts. */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int textureU;
    private int textureV;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) {
        this.textureU = u;
        this.textureV = v;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return addBox(x, y, z, width, height, depth, CubeDeformation.f_171458_);
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth,
            CubeDeformation deformation) {
        // Unlike the game's builder, which keeps each box's size and deformation until baking,
        // this stub stores the grown bounds at once.
        cubes.add(new ModelPart.Cube(textureU, textureV,
                x - deformation.growX, y - deformation.growY, z - deformation.growZ,
                x + width + deformation.growX, y + height + deformation.growY, z + depth + deformation.growZ));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return List.copyOf(cubes);
    }
}
