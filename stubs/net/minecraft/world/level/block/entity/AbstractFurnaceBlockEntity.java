// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Furnace-like blocks: input, fuel and result slots (no smelting here). */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected AbstractFurnaceBlockEntity(String typeId, BlockPos pos, BlockState state) {
        super(typeId, pos, state, 3);
    }
}
