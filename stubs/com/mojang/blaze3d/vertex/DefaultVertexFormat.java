// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    /** Position and colour. */
    public static final VertexFormat f_85815_ = new VertexFormat(List.of("Position", "Color"));
}
