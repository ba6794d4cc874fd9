// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.platform;

/** GL state; only the blend factor names are kept (there is no GL). */
public final class GlStateManager {
    private GlStateManager() {
    }

    public enum SourceFactor {
        ONE,
        ONE_MINUS_DST_COLOR,
        SRC_ALPHA
    }

    public enum DestFactor {
        ONE,
        ZERO
    }
}
