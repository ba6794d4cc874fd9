package dev.dorrario.dreamshift.fabric.client;

import dev.dorrario.dreamshift.client.DreamshiftClientReady;
import dev.dorrario.dreamshift.client.render.DystopicUpbringEffectRenderer;
import dev.dorrario.dreamshift.client.render.FracturedWorkstationRenderer;
import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;
import dev.dorrario.dreamshift.client.slippage.SlippageFaceRenderer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * Registers a single {@code AFTER_TRANSLUCENT} callback that draws the fracture, workstation and
 * Dystopic Upbringing overlays, and the slippage faces when Immersive Portals client worlds are usable.
 */
public final class SlippageWorldRenderHookFabric {

    private SlippageWorldRenderHookFabric() {}

    /** Called from {@link dev.dorrario.dreamshift.fabric.client.DreamshiftFabricClient#onInitializeClient()}. */
    public static void register() {
        // All the overlays are drawn after translucent geometry, so they layer over water and
        // glass.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            RealityFractureRenderer.render(context.matrixStack(), context.camera(), context.tickDelta());
            FracturedWorkstationRenderer.render(context.matrixStack(), context.camera(), context.tickDelta());
            DystopicUpbringEffectRenderer.render(context.matrixStack(), context.camera(), context.tickDelta());
            // Slippage faces are drawn only when Immersive Portals client worlds are usable. The
            // other overlays are drawn every frame regardless.
            if (DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
                SlippageFaceRenderer.render(context.matrixStack(), context.camera());
            }
        });
    }
}
