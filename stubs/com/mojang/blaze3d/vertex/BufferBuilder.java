// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Collects vertices between m_166779_ (begin) and m_231175_ (end). Nothing is uploaded: the
 * builder keeps the transformed position of the vertex being built and counts finished vertices.
 */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertexCount;
    private final Vector3f position = new Vector3f();

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertexCount = 0;
    }

    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        // Only the mode, format and count are returned in this stub, whereas the game's rendered
        // buffer also carries the vertex bytes that get uploaded.
        return new RenderedBuffer(mode, format, vertexCount);
    }

    public boolean building() {
        return building;
    }

    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        matrix.transformPosition(x, y, z, position);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        // In this stub the colour is dropped, as are the uv, overlay, light and normal below; the
        // game's builder writes each of them into the vertex data.
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int light) {
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertexCount++;
    }

    /** What one begin/end pass produced. */
    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public VertexFormat.Mode mode() {
            return mode;
        }

        public VertexFormat format() {
            return format;
        }

        public int vertexCount() {
            return vertexCount;
        }
    }
}
