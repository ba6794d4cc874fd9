// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Takes vertices one attribute at a time; m_5752_ ends the current vertex. */
public interface VertexConsumer {
    /** Position, transformed by the matrix. */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    /** Colour, 0..255 per channel. */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** Texture coordinates. */
    VertexConsumer m_7421_(float u, float v);

    /** Packed overlay coordinates. */
    VertexConsumer m_86008_(int overlay);

    /** Packed light coordinates. */
    VertexConsumer m_85969_(int light);

    /** Normal, transformed by the matrix. */
    VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z);

    void m_5752_();

    /**
     * Emits the four vertices of a baked quad (8 ints each: position, colour, uv, light, normal)
     * under the pose, tinted by the given colour.
     */
    default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, int light, int overlay) {
        int[] data = quad.m_111303_();
        int stride = data.length / 4;
        // Takes the normal packed in the first vertex; the game uses the quad's face direction
        // instead.
        int normalBits = stride > 7 ? data[7] : 0;
        float nx = (byte) (normalBits & 0xFF) / 127.0F;
        float ny = (byte) ((normalBits >> 8) & 0xFF) / 127.0F;
        float nz = (byte) ((normalBits >> 16) & 0xFF) / 127.0F;
        for (int vertex = 0; vertex < 4; vertex++) {
            int base = vertex * stride;
            m_252986_(pose.m_252922_(),
                    Float.intBitsToFloat(data[base]),
                    Float.intBitsToFloat(data[base + 1]),
                    Float.intBitsToFloat(data[base + 2]));
            m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), 255);
            m_7421_(Float.intBitsToFloat(data[base + 4]), Float.intBitsToFloat(data[base + 5]));
            m_86008_(overlay);
            m_85969_(light);
            m_252939_(pose.m_252943_(), nx, ny, nz);
            m_5752_();
        }
    }
}
