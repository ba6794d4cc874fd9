// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one fixed partial shape (ladder, anvil, end rod); orientation is not modelled. */
public class ThinBlock extends Block {
    static final VoxelShape WALL = Shapes.m_83048_(0.0, 0.0, 13.0 / 16, 1.0, 1.0, 1.0);
    static final VoxelShape ANVIL = Shapes.m_83048_(0.0, 0.0, 2.0 / 16, 1.0, 1.0, 14.0 / 16);
    static final VoxelShape ROD = Shapes.m_83048_(6.0 / 16, 0.0, 6.0 / 16, 10.0 / 16, 1.0, 10.0 / 16);

    private final VoxelShape shape;

    public ThinBlock(VoxelShape shape, BlockBehaviour.Properties properties) {
        super(properties);
        this.shape = shape;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.shape;
    }
}
