/*
 * Swaps the sign texture for one wood type while the pocket horizon resource state is active.
 * getSignMaterial is answered at its head with a material that points at a mod texture. Any other
 * wood type, or an inactive state, falls through to vanilla.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.Material;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.properties.WoodType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Sheets.class)
public abstract class PocketHorizonSheetsMixin {
    /**
     * Pairs the atlas location from InventoryMenu.f_39692_ with the mod texture path; it is
     * created once at class load and shared by all calls.
     */
    private static final Material POCKET_SIGN = new Material(
            InventoryMenu.f_39692_,
            Dreamshift.id("pocket_horizon/pe061/special/sign")
    );

    @Inject(
            method = "getSignMaterial",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void dreamshift$pocketHorizonSign(WoodType woodType, CallbackInfoReturnable<Material> cir) {
        if (PocketHorizonResourceState.isActive() && woodType == WoodType.f_61830_) {
            cir.setReturnValue(POCKET_SIGN);
        }
    }
}
