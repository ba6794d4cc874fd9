// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a furnace, smoker or blast furnace; the type id tells which. */
public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    /**
     * Minecraft has separate smoker and blast furnace classes.
     */
    public FurnaceBlockEntity(String typeId, BlockPos pos, BlockState state) {
        super(typeId, pos, state);
    }
}
