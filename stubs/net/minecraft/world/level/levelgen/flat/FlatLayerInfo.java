// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A layer of the flat generator: the same block repeated height times.
 */
public class FlatLayerInfo {
    private final int height;
    private final Block block;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int getHeight() {
        return height;
    }

    public BlockState getBlockState() {
        return block.m_49966_();
    }

    @Override
    public String toString() {
        return height + "*" + block;
    }
}
