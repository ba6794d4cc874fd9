/*
 * Lets DreamspaceReturnFailsafeManager intercept each call to a server player's startSleepInBed.
 * When the manager reports that it handled the attempt, the original method is skipped and the
 * caller receives OTHER_PROBLEM; otherwise sleeping proceeds as normal.
 */
package dev.dorrario.dreamshift.mixin;

import com.mojang.datafixers.util.Either;

import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerDreamspaceFailsafeMixin {
    @Inject(method = "startSleepInBed", at = @At("HEAD"), cancellable = true)
    private void dreamshift$returnFromDreamspaceOnSleep(
            BlockPos pos,
            CallbackInfoReturnable<Either<Player.BedSleepingProblem, Unit>> cir
    ) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // The same manager call is also made from the bed-use hook in BedBlockDreamspaceMixin,
        // which ignores the result; here the result decides whether sleeping is cancelled.
        if (DreamspaceReturnFailsafeManager.handleSleepAttempt(player)) {
            // Returned as the left side of the Either, which carries a refused-sleep reason
            // instead of the Unit success value.
            cir.setReturnValue(Either.left(Player.BedSleepingProblem.OTHER_PROBLEM));
        }
    }
}
