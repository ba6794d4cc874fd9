/*
 * Cuts Forge's getFluidSprites short at its head when the PocketHorizon resource state is active
 * and the fluid matches either of two fluid tags. Each sprite's vanilla block texture location
 * goes through PocketHorizonTextureManifest.remap and is then fetched from the block atlas, so the
 * returned sprites follow the manifest. Other fluids, and the inactive state, fall through to
 * Forge's own lookup.
 */
package dev.dorrario.dreamshift.forge.mixin.client;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonTextureManifest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.ForgeHooksClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/*
 * While the PocketHorizon resource state is active, Forge's fluid sprite lookup returns the
 * remapped water and lava sprites from the block atlas.
 */
@Mixin(ForgeHooksClient.class)
public abstract class PocketHorizonForgeFluidSpritesMixin {
	/**
	 * With require = 0, a missing getFluidSprites leaves the hook unapplied instead of failing
	 * mixin application.
	 */
	@Inject(method = "getFluidSprites", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private static void dreamshift$pocketHorizonFluidSprites(
			BlockAndTintGetter level,
			BlockPos pos,
			FluidState state,
			CallbackInfoReturnable<TextureAtlasSprite[]> callback) {
		// Because && binds tighter than ||, this returns early when the state is inactive or the
		// fluid matches neither tag.
		if (!PocketHorizonResourceState.isActive()
				|| !state.m_205070_(FluidTags.f_13131_) && !state.m_205070_(FluidTags.f_13132_)) {
			return;
		}

		if (state.m_205070_(FluidTags.f_13131_)) {
			callback.setReturnValue(new TextureAtlasSprite[]{
					sprite("water_still"),
					sprite("water_flow"),
					sprite("water_overlay")
			});
		} else {
			// The third slot is null, so this branch has no overlay sprite but keeps the
			// three-element array shape.
			callback.setReturnValue(new TextureAtlasSprite[]{
					sprite("lava_still"),
					sprite("lava_flow"),
					null
			});
		}
	}

	private static TextureAtlasSprite sprite(String path) {
		// For example, "water_flow" becomes minecraft:block/water_flow before it is remapped.
		ResourceLocation target = PocketHorizonTextureManifest.remap(new ResourceLocation("minecraft", "block/" + path));
		// No sprites are cached here, so every call performs a fresh atlas lookup.
		return Minecraft.m_91087_().m_91304_().m_119428_(InventoryMenu.f_39692_).m_118316_(target);
	}
}
