// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {
    }

    /**
     * Which blocks count for a height query. The stand-in has no fluids or leaves rules: every
     * block that is not air counts.
     */
    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        public boolean counts(BlockState state) {
            return !state.m_60795_();
        }
    }
}
