// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** A baked face: vertex data (4 vertices of 8 ints), tint index, facing, sprite, shading. */
public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }

    public int[] m_111303_() {
        return vertices;
    }

    public int m_111305_() {
        return tintIndex;
    }

    public Direction m_111306_() {
        return direction;
    }

    public TextureAtlasSprite m_173410_() {
        return sprite;
    }

    public boolean m_111307_() {
        return shade;
    }
}
