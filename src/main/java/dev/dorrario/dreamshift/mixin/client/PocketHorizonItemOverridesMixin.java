/*
 * While the pocket horizon resource state is active, every model that ItemOverrides.resolve
 * returns is passed through PocketHorizonModelSwapper.wrapOverride, and the wrapped model is
 * returned instead.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonModelSwapper;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemOverrides.class)
public abstract class PocketHorizonItemOverridesMixin {
    /**
     * Injected at RETURN so the vanilla override selection has already run. The handler reads the
     * chosen model with getReturnValue and replaces it, which is why cancellable must be true even
     * though nothing is skipped.
     */
    @Inject(
            method = "resolve",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private void dreamshift$wrapPocketHorizonOverride(
            BakedModel model,
            ItemStack stack,
            @Nullable ClientLevel level,
            @Nullable LivingEntity entity,
            int seed,
            CallbackInfoReturnable<BakedModel> cir
    ) {
        if (PocketHorizonResourceState.isActive()) {
            cir.setReturnValue(PocketHorizonModelSwapper.wrapOverride(cir.getReturnValue()));
        }
    }
}
