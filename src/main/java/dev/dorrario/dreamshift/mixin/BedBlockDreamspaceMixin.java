/*
 * Cancels the bed's use handler at its head in every dreamspace dimension, so the original method
 * body never runs there. On the server, the attempt is first handed to
 * DreamspaceReturnFailsafeManager. Both sides receive a result built from the level's m_5776_
 * flag.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BedBlock.class)
public abstract class BedBlockDreamspaceMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void dreamshift$disableDreamspaceBedExplosion(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        if (DreamspaceDimensions.isDreamspaceDimension(level.m_46472_())) {
            // The failsafe is called only from the server-side player. Its return value is ignored
            // here, unlike in the startSleepInBed hook in ServerPlayerDreamspaceFailsafeMixin.
            if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
                DreamspaceReturnFailsafeManager.handleSleepAttempt(serverPlayer);
            }
            // Set for every dreamspace use, whether or not the failsafe acted, so the original
            // method never runs in these dimensions.
            cir.setReturnValue(InteractionResult.m_19078_(level.m_5776_()));
        }
    }
}
