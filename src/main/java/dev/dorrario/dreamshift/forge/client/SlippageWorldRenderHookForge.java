/*
 * On the Forge bus, at the stage after translucent blocks, draws the reality fracture, fractured
 * workstation and dystopic upbring effects with the event's pose stack, camera and partial tick,
 * then draws the slippage faces last, and only when
 * DreamshiftClientReady.canUseImmersivePortalsClientWorlds() returns true.
 */
package dev.dorrario.dreamshift.forge.client;

import dev.dorrario.dreamshift.client.DreamshiftClientReady;
import dev.dorrario.dreamshift.client.render.DystopicUpbringEffectRenderer;
import dev.dorrario.dreamshift.client.render.FracturedWorkstationRenderer;
import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;
import dev.dorrario.dreamshift.client.slippage.SlippageFaceRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dreamshift", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SlippageWorldRenderHookForge {
    private SlippageWorldRenderHookForge() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Any other stage returns at once, so the renderers run only at this one stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        RealityFractureRenderer.render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
        FracturedWorkstationRenderer.render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
        DystopicUpbringEffectRenderer.render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
        // The three effects above do not depend on this check; only the face renderer, which also
        // takes no partial tick, waits for it.
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            return;
        }
        SlippageFaceRenderer.render(event.getPoseStack(), event.getCamera());
    }
}
