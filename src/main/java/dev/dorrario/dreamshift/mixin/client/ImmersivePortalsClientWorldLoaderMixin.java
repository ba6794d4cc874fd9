/*
 * Gates the Immersive Portals client world loader behind the Dreamshift client-ready check. The
 * target is named by string, marked @Pseudo with remapping off, and every hook uses require = 0,
 * so the mixin applies only where that class and method exist. While
 * canUseImmersivePortalsClientWorlds is false, ticks are skipped, world lookups yield null, the
 * server dimension set is empty and world-switched runnables never run; once it is true, each
 * method runs as written.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamshiftClientReady;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.ClientWorldLoader", remap = false)
public abstract class ImmersivePortalsClientWorldLoaderMixin {
    /**
     * Readiness is asked again on every call and never cached, so the gate follows the current
     * answer each time.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipTickUntilClientReady(CallbackInfo ci) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            ci.cancel();
        }
    }

    @Inject(method = "getWorld", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipGetWorldUntilClientReady(
        ResourceKey<Level> dimension,
        CallbackInfoReturnable<ClientLevel> cir
    ) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            // Callers get null as if no client world existed for that dimension.
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "getOptionalWorld", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipGetOptionalWorldUntilClientReady(
        ResourceKey<Level> dimension,
        CallbackInfoReturnable<ClientLevel> cir
    ) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "getServerDimensions", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipServerDimensionsUntilClientReady(
        CallbackInfoReturnable<Set<ResourceKey<Level>>> cir
    ) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            // Set.of() is an empty immutable set rather than null, so callers that iterate the
            // result see no dimensions.
            cir.setReturnValue(Set.of());
        }
    }

    @Inject(method = "withSwitchedWorldFailSoft", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipWorldSwitchUntilClientReady(
        ResourceKey<Level> dimension,
        Runnable runnable,
        CallbackInfo ci
    ) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            // Cancelling drops the supplied runnable rather than deferring it.
            ci.cancel();
        }
    }
}
