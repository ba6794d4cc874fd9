/*
 * Applies Dreamshift window branding to the Minecraft instance at the end of its constructor and
 * again at the end of every updateTitle call, so branding always follows vanilla's own title
 * update.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamshiftWindowBranding;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftWindowBrandingMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void dreamshift$applyWindowBranding(GameConfig gameConfig, CallbackInfo ci) {
        // The double cast lets the mixin pass itself as the Minecraft instance it is merged into.
        DreamshiftWindowBranding.apply((Minecraft) (Object) this);
    }

    @Inject(method = "updateTitle", at = @At("TAIL"))
    private void dreamshift$keepWindowTitle(CallbackInfo ci) {
        DreamshiftWindowBranding.apply((Minecraft) (Object) this);
    }
}
