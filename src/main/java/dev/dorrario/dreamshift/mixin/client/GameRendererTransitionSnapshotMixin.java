package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamshiftTransitionSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A requested transition snapshot is taken once the game's frame has been rendered into the main
 * render target.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererTransitionSnapshotMixin {
    @Inject(method = "render", at = @At("TAIL"))
    private void dreamshift$captureTransitionSnapshot(float partialTicks, long nanoTime, boolean renderLevel, CallbackInfo ci) {
        DreamshiftTransitionSnapshot.captureIfPending(Minecraft.m_91087_());
    }
}
