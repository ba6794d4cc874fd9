// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a bed (it holds nothing of its own here). */
public class BedBlockEntity extends BlockEntity {
    /**
     * Minecraft's keeps a dye colour.
     */
    public BedBlockEntity(BlockPos pos, BlockState state) {
        super("minecraft:bed", pos, state);
    }
}
