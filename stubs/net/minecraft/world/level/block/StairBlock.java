// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stairs; only the facing is modelled, and the shape is the bottom half. */
public class StairBlock extends Block {
    public static final DirectionProperty f_56841_ = HorizontalDirectionalBlock.f_54117_;
    private static final VoxelShape BOTTOM_HALF = Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 0.5, 1.0);

    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        // baseState is ignored; vanilla keeps it and its block to pass some behaviour on to them.
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_56841_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_56841_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return BOTTOM_HALF;
    }
}
