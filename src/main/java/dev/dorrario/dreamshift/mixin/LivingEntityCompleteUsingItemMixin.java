/*
 * At the head of completeUsingItem, before the original body runs, a server player's stack from
 * m_21211_().m_41777_() is passed to DystopicRuinsAccess; other living entities are skipped.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityCompleteUsingItemMixin {
    @Inject(method = "completeUsingItem", at = @At("HEAD"))
    private void dreamshift$handleStaleLightConsumed(CallbackInfo ci) {
        // The mixin is merged into LivingEntity, so the cast through Object reaches the real
        // instance that the compiler treats as unrelated.
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof ServerPlayer player) {
            DystopicRuinsAccess.onStaleLightConsumed(player, self.m_21211_().m_41777_());
        }
    }
}
