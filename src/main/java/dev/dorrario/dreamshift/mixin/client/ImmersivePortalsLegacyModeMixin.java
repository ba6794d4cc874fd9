/*
 * Forces a portal's isVisible to return false when the legacy portal rendering policy says the
 * world behind that portal's tag should be hidden; otherwise the portal's own visibility logic
 * decides.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.slippage.LegacyPortalRendering;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.Portal", remap = false)
public abstract class ImmersivePortalsLegacyModeMixin {
    /**
     * Shadowed without remapping because the field belongs to the other mod; its value goes to the
     * policy as is, null included.
     */
    @Shadow(remap = false)
    public String portalTag;

    @Inject(method = "isVisible", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void dreamshift$hideRemoteWorldInLegacyMode(CallbackInfoReturnable<Boolean> cir) {
        if (LegacyPortalRendering.shouldHideWorldRendering(portalTag)) {
            cir.setReturnValue(false);
        }
    }
}
