/*
 * Makes the server-side movement check report no new collision for a player that
 * DreamshiftPhasingState marks as phasing, so movement into blocks is not treated as a new
 * collision. It pairs with the block-collision bypass in EntityCollisionMixin, which uses the same
 * phasing check.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    @Shadow
    @Final
    private ServerPlayer f_9743_;

    @Inject(method = "isPlayerCollidingWithAnythingNew", at = @At("HEAD"), cancellable = true)
    private void dreamshift$allowPhasingIntoBlocks(
            LevelReader level,
            AABB oldBox,
            double x,
            double y,
            double z,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only phasing players get a forced answer; for anyone else the original check runs
        // unchanged.
        if (DreamshiftPhasingState.shouldBypassBlockCollisions(this.f_9743_)) {
            cir.setReturnValue(false);
        }
    }
}
