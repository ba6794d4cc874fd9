// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A two-block-high door. Each half is its own state (HALF); a right-click opens or closes both
 * halves. The hinge side is not modelled.
 */
public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_52727_ = BooleanProperty.m_61465_("open");
    public static final BooleanProperty f_52729_ = BooleanProperty.m_61465_("powered");
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);

    private static final double THICKNESS = 3.0 / 16;

    public DoorBlock(BlockBehaviour.Properties properties, BlockSetType type) {
        // The BlockSetType is ignored here, while vanilla takes the door's sound from it; this
        // stub instead turns off occlusion.
        super(properties.m_60955_());
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_52726_, Direction.NORTH)
                .m_61124_(f_52727_, false)
                .m_61124_(f_52729_, false)
                .m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property<?>[]{f_52730_, f_52726_, f_52727_, f_52729_});
    }

    /** A thin panel: on the side facing away when closed, swung a quarter turn when open. */
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction side = state.m_61143_(f_52726_).m_122424_();
        if (state.m_61143_(f_52727_)) {
            side = side.m_122428_();
        }
        return switch (side) {
            case NORTH -> Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 1.0, THICKNESS);
            case SOUTH -> Shapes.m_83048_(0.0, 0.0, 1.0 - THICKNESS, 1.0, 1.0, 1.0);
            case WEST -> Shapes.m_83048_(0.0, 0.0, 0.0, THICKNESS, 1.0, 1.0);
            default -> Shapes.m_83048_(1.0 - THICKNESS, 0.0, 0.0, 1.0, 1.0, 1.0);
        };
    }

    /** Opens or closes the door, both halves. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Unlike vanilla, this opens any door by hand without asking the set type, plays no sound,
        // and sets the other half itself rather than through neighbour shape updates.
        boolean open = !state.m_61143_(f_52727_);
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockPos otherPos = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState other = level.m_8055_(otherPos);
        if (other.m_60713_(this) && other.m_61143_(f_52730_) != state.m_61143_(f_52730_)) {
            level.m_7731_(otherPos, other.m_61124_(f_52727_, open), 10);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
