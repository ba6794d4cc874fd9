/*
 * Lets the reactor client adjust fog after vanilla FogRenderer.setupFog has finished, passing it
 * the render distance the vanilla code used.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonReactorClient;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public abstract class PocketHorizonReactorFogMixin {
    /**
     * TAIL placement means fog settings made here come after the ones vanilla just applied. No
     * condition is checked in this handler, so it runs for every fog mode and every call.
     */
    @Inject(
            method = "setupFog",
            at = @At("TAIL"),
            require = 0
    )
    private static void dreamshift$pocketHorizonReactorFog(
            Camera camera,
            FogRenderer.FogMode fogMode,
            float tweakedRenderDistance,
            boolean nearFog,
            float partialTick,
            CallbackInfo ci
    ) {
        PocketHorizonReactorClient.applyFog(tweakedRenderDistance);
    }
}
