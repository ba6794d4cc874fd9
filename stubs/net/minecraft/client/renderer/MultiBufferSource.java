// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /**
     * A buffer per render type, opened on first use and closed (the batch "drawn") by m_109911_ for
     * all types or m_109912_ for one. Nothing reaches a GPU.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private int drawnVertices;

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Earlier batches stay open; the game ends the last non-fixed batch on a type change.
            return open.computeIfAbsent(type, key -> new BufferBuilder());
        }

        /** Ends every open batch. */
        public void m_109911_() {
            for (BufferBuilder builder : open.values()) {
                drawnVertices += builder.vertexCount();
            }
            open.clear();
        }

        /** Ends the batch of one render type. */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = open.remove(type);
            if (builder != null) {
                drawnVertices += builder.vertexCount();
            }
        }

        /** Vertices in batches ended so far. */
        public int drawnVertices() {
            return drawnVertices;
        }
    }
}
