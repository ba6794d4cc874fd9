// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The attributes a vertex carries, by name. */
public class VertexFormat {
    private final List<String> elements;

    public VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    public List<String> elements() {
        return elements;
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    /** How vertices are joined into primitives. */
    public enum Mode {
        /**
         * The game also has LINES, TRIANGLE_STRIP and more.
         */
        TRIANGLES(3),
        QUADS(4);

        private final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }

        public int primitiveLength() {
            return primitiveLength;
        }
    }
}
