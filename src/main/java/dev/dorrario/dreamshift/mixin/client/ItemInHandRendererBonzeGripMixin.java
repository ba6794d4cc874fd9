package dev.dorrario.dreamshift.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorrario.dreamshift.client.BonzeLadderGripRenderer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the ladder snatch grip is active, the first-person hands are the two gripping arms; the
 * vanilla hands and held items are skipped only when both arms were drawn.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererBonzeGripMixin {
    /**
     * Cancelling at HEAD skips all vanilla hand and item drawing. On false, vanilla draws as
     * usual, even if one grip arm was drawn.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void dreamshift$renderBonzeLadderGrip(
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffer,
            LocalPlayer player,
            int packedLight,
            CallbackInfo ci
    ) {
        if (BonzeLadderGripRenderer.render(poseStack, buffer, player, packedLight)) {
            ci.cancel();
        }
    }
}
