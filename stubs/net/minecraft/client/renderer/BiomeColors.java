// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    /** Default water colour, used everywhere: the stand-in levels carry no biome tint. */
    private static final int DEFAULT_WATER_COLOR = 0x3F76E4;

    /** Water colour at a position. */
    public static int m_108811_(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_WATER_COLOR;
    }
}
