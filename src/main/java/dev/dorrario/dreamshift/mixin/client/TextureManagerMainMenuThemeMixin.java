package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamshiftMainMenuTheme;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Every texture bound by location is looked up here, the title logo, edition and panorama
 * included, so the main menu theme filters each location once in this one place.
 */
@Mixin(TextureManager.class)
public abstract class TextureManagerMainMenuThemeMixin {
    /**
     * Replacing the argument at HEAD means the whole method, lookup included, sees the themed
     * location.
     */
    @ModifyVariable(
            method = "getTexture(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/texture/AbstractTexture;",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ResourceLocation dreamshift$applyMainMenuTheme(ResourceLocation location) {
        return DreamshiftMainMenuTheme.texture(location);
    }
}
