package dev.dorrario.dreamshift.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorrario.dreamshift.client.DreamshiftGlitchEffect;
import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskOverlay;
import dev.dorrario.dreamshift.client.DreamshiftTransitionSnapshot;
import dev.dorrario.dreamshift.client.InstantLnJumpscareClient;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonReactorClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the client's drawing to the game's frame: the reactor shake beside the hurt shake of the
 * level view, the transition glitch after the level, the reactor bands and jumpscare after the
 * HUD, and, once the frame is drawn, the requested transition snapshot and then the transition
 * mask above everything.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererTransitionSnapshotMixin {
    /**
     * An INVOKE injection runs just before the bobHurt call, so the reactor shake is added to the
     * same pose stack ahead of the hurt shake.
     */
    @Inject(
            method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;bobHurt(Lcom/mojang/blaze3d/vertex/PoseStack;F)V")
    )
    private void dreamshift$shakeReactorCamera(float partialTicks, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        PocketHorizonReactorClient.applyCameraShake(poseStack, partialTicks);
    }

    /**
     * Runs where vanilla binds the main target again after the level and its post effect, before
     * the GUI.
     */
    @Inject(
            method = "render",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;bindWrite(Z)V")
    )
    private void dreamshift$renderTransitionGlitch(float partialTicks, long nanoTime, boolean renderLevel, CallbackInfo ci) {
        DreamshiftGlitchEffect.render(Minecraft.m_91087_(), partialTicks);
    }

    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Gui;render(Lnet/minecraft/client/gui/GuiGraphics;F)V")
    )
    private void dreamshift$renderHudOverlays(Gui gui, GuiGraphics guiGraphics, float partialTick) {
        // The redirect replaces the vanilla call, so it must draw the HUD itself; without this
        // line the HUD disappears. The overlays come after it so they draw on top.
        gui.m_280421_(guiGraphics, partialTick);
        PocketHorizonReactorClient.renderOverlay(guiGraphics);
        InstantLnJumpscareClient.render(guiGraphics);
    }

    /**
     * The snapshot is taken from the flushed frame before the mask is drawn, so it never shows the
     * mask itself.
     */
    @Redirect(
            method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;flush()V")
    )
    private void dreamshift$renderTransitionMask(GuiGraphics guiGraphics) {
        // This first flush pushes pending GUI drawing into the frame before the capture. The
        // second flush, which stands in for the redirected call, draws the mask.
        guiGraphics.m_280262_();
        DreamshiftTransitionSnapshot.captureIfPending(Minecraft.m_91087_());
        DreamshiftTransitionMaskOverlay.render(guiGraphics);
        guiGraphics.m_280262_();
    }
}
