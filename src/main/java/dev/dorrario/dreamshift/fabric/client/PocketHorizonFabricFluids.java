/*
 * Wraps the existing Fabric fluid render handlers for two fluid pairs. While Pocket Horizon
 * resource replacement is active, the wrappers look up sprites under manifest-remapped ids and
 * return an untinted color. Otherwise each wrapper forwards to the handler that was registered
 * before it. register() reads those handlers from the registry before overwriting them, so
 * whatever is registered at that moment becomes the delegate.
 */
package dev.dorrario.dreamshift.fabric.client;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonTextureManifest;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

final class PocketHorizonFabricFluids {
    private PocketHorizonFabricFluids() {
    }

    static void register() {
        FluidRenderHandlerRegistry registry = FluidRenderHandlerRegistry.INSTANCE;
        // These handlers are captured before register() replaces them. A null is tolerated,
        // because the wrappers then build the sprites themselves from vanilla ids.
        FluidRenderHandler water = registry.get(Fluids.f_76193_);
        FluidRenderHandler lava = registry.get(Fluids.f_76195_);
        registry.register(Fluids.f_76193_, Fluids.f_76192_, new Water(water));
        registry.register(Fluids.f_76195_, Fluids.f_76194_, new Lava(lava));
    }

    /**
     * Builds minecraft:block/<path>, remaps it only when replacement is on, and falls back to the
     * vanilla id if the remap returns null. For example, "water_flow" starts as
     * minecraft:block/water_flow. The sprite is then read from the atlas named by
     * InventoryMenu.f_39692_.
     */
    private static TextureAtlasSprite sprite(String path, boolean resourceReplacement) {
        ResourceLocation original = new ResourceLocation("minecraft", "block/" + path);
        ResourceLocation requestedAssetPackSprite = resourceReplacement ? PocketHorizonTextureManifest.remap(original) : original;
        return Minecraft.m_91087_().m_91304_()
                .m_119428_(InventoryMenu.f_39692_)
                .m_118316_(requestedAssetPackSprite == null ? original : requestedAssetPackSprite);
    }

    private static final class Water implements FluidRenderHandler {
        private final FluidRenderHandler delegate;

        private Water(FluidRenderHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public TextureAtlasSprite[] getFluidSprites(BlockAndTintGetter world, BlockPos pos, FluidState state) {
            boolean resourceReplacement = PocketHorizonResourceState.isActive();
            if (!resourceReplacement && delegate != null) {
                return delegate.getFluidSprites(world, pos, state);
            }
            // This array is also reached when replacement is off but there is no delegate, and in
            // that case the vanilla ids are used unchanged.
            return new TextureAtlasSprite[]{
                    sprite("water_still", resourceReplacement),
                    sprite("water_flow", resourceReplacement),
                    sprite("water_overlay", resourceReplacement)
            };
        }

        @Override
        public int getFluidColor(BlockAndTintGetter world, BlockPos pos, FluidState state) {
            if (!PocketHorizonResourceState.isActive() && delegate != null) {
                return delegate.getFluidColor(world, pos, state);
            }
            // -1 has every bit set, so it leaves the sprite untinted while replacement is active.
            // Without replacement and without a delegate, BiomeColors supplies the color.
            return PocketHorizonResourceState.isActive() ? -1 : BiomeColors.m_108811_(world, pos);
        }
    }

    private static final class Lava implements FluidRenderHandler {
        private final FluidRenderHandler delegate;

        private Lava(FluidRenderHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public TextureAtlasSprite[] getFluidSprites(BlockAndTintGetter world, BlockPos pos, FluidState state) {
            boolean resourceReplacement = PocketHorizonResourceState.isActive();
            if (!resourceReplacement && delegate != null) {
                return delegate.getFluidSprites(world, pos, state);
            }
            return new TextureAtlasSprite[]{
                    sprite("lava_still", resourceReplacement),
                    sprite("lava_flow", resourceReplacement)
            };
        }

        @Override
        public int getFluidColor(BlockAndTintGetter world, BlockPos pos, FluidState state) {
            // This follows the water rule, except that with no delegate it returns -1 even when
            // replacement is inactive.
            return !PocketHorizonResourceState.isActive() && delegate != null ? delegate.getFluidColor(world, pos, state) : -1;
        }
    }
}
