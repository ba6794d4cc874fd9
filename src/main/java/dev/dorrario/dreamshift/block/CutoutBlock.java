/*
 * A block whose two shape overrides both answer one fixed low box, and whose neighbour-pair check
 * answers false for every pairing.
 */
package dev.dorrario.dreamshift.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CutoutBlock extends Block {
    /**
     * Covers the whole block in both horizontal directions but rises only 0.125, one eighth of a
     * block. It is built once and shared by every state and position.
     */
    private static final VoxelShape FOOTPRINT = Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 0.125, 1.0);

    public CutoutBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FOOTPRINT;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FOOTPRINT;
    }

    /**
     * Answers false whatever the neighbouring state or direction.
     */
    @Override
    public boolean m_6104_(BlockState state, BlockState adjacentState, Direction direction) {
        return false;
    }
}
