// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block that carries a block entity. */
public interface EntityBlock {
    /** Makes the block entity for a newly placed state. */
    BlockEntity m_142194_(BlockPos pos, BlockState state);
}
