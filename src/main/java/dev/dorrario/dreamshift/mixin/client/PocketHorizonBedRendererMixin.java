/*
 * Replaces bed block-entity rendering with the pocket horizon bed renderer while the pocket
 * horizon resource state is active.
 */
package dev.dorrario.dreamshift.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonBedRenderer;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BedRenderer;
import net.minecraft.world.level.block.entity.BedBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BedRenderer.class)
public abstract class PocketHorizonBedRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void dreamshift$renderPocketHorizonBed(
        BedBlockEntity bed,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffers,
        int light,
        int overlay,
        CallbackInfo callback
    ) {
        // Both conditions must hold: with the state inactive or m_58904_() returning null, the
        // callback is left uncancelled and vanilla draws the bed. The custom renderer receives the
        // pose stack, buffers, light and overlay but not partialTick.
        if (PocketHorizonResourceState.isActive() && bed.m_58904_() != null) {
            PocketHorizonBedRenderer.render(bed, poseStack, buffers, light, overlay);
            callback.cancel();
        }
    }
}
