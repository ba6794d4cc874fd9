/*
 * A block with a PHASE value from 0 to 2 that hands main-hand use by a ServerPlayer to
 * PocketHorizonReactorEvent. The event's boolean answer picks CONSUME or FAIL. Other hands and
 * other kinds of player get PASS, and levels with the f_46443_ flag set get SUCCESS without
 * reaching the event.
 */
package dev.dorrario.dreamshift.block;

import dev.dorrario.dreamshift.pockethorizon.PocketHorizonReactorEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public final class NetherReactorCoreBlock extends Block {
    /**
     * Allows three values, 0, 1 and 2; the constructor makes 0 the default.
     */
    public static final IntegerProperty PHASE = IntegerProperty.m_61631_("phase", 0, 2);

    public NetherReactorCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(PHASE, 0));
    }

    /**
     * PHASE has to be declared in this builder, because the constructor sets it on the default
     * state and a state can only carry properties declared for the block.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{PHASE});
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // With the level's f_46443_ flag set, the answer is SUCCESS and the reactor event is never
        // consulted.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        
        // Only the main hand counts, so an off-hand use falls through to PASS. A false answer from
        // the event becomes FAIL rather than PASS.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
            if (PocketHorizonReactorEvent.interact(serverPlayer, pos)) {
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }
}
