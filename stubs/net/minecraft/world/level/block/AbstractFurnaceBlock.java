// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Furnace, smoker and blast furnace; the block entity type id tells them apart. */
public class AbstractFurnaceBlock extends Block implements EntityBlock {
    private final String blockEntityId;

    public AbstractFurnaceBlock(String blockEntityId, BlockBehaviour.Properties properties) {
        super(properties);
        this.blockEntityId = blockEntityId;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FurnaceBlockEntity(this.blockEntityId, pos, state);
    }
}
