package dev.dorrario.dreamshift.fabric.client;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonTextureManifest;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.minecraft.class_1058;
import net.minecraft.class_1163;
import net.minecraft.class_1723;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_3612;

final class PocketHorizonFabricFluids {
    private PocketHorizonFabricFluids() {
    }

    static void register() {
        // The existing handlers are fetched before our own are registered. Each wrapper can then
        // fall back to the handler it replaced, which may be null.
        FluidRenderHandlerRegistry registry = FluidRenderHandlerRegistry.INSTANCE;
        FluidRenderHandler water = registry.get(class_3612.field_15910);
        FluidRenderHandler lava = registry.get(class_3612.field_15908);
        // Registering still and flowing together keeps both fluid states on the same handler.
        registry.register(class_3612.field_15910, class_3612.field_15909, new Water(water));
        registry.register(class_3612.field_15908, class_3612.field_15907, new Lava(lava));
    }

    /**
     * When resource replacement is off, or the manifest's remap returns null, this falls back to
     * the vanilla block sprite of the same path, for example minecraft:block/water_still.
     */
    private static class_1058 sprite(String path, boolean resourceReplacement) {
        class_2960 original = new class_2960("minecraft", "block/" + path);
        class_2960 requestedAssetPackSprite = resourceReplacement ? PocketHorizonTextureManifest.remap(original) : original;
        return class_310.method_1551().method_1554()
                .method_24153(class_1723.field_21668)
                .method_4608(requestedAssetPackSprite == null ? original : requestedAssetPackSprite);
    }

    private static final class Water implements FluidRenderHandler {
        private final FluidRenderHandler delegate;

        private Water(FluidRenderHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public class_1058[] getFluidSprites(class_1920 world, class_2338 pos, class_3610 state) {
            // The state is read once here so that all three sprites in one array follow the same
            // mode.
            boolean resourceReplacement = PocketHorizonResourceState.isActive();
            if (!resourceReplacement && delegate != null) {
                return delegate.getFluidSprites(world, pos, state);
            }
            // The array order is still, flow, overlay. Water needs the third sprite for the
            // overlay face.
            return new class_1058[]{
                    sprite("water_still", resourceReplacement),
                    sprite("water_flow", resourceReplacement),
                    sprite("water_overlay", resourceReplacement)
            };
        }

        @Override
        public int getFluidColor(class_1920 world, class_2338 pos, class_3610 state) {
            if (!PocketHorizonResourceState.isActive() && delegate != null) {
                return delegate.getFluidColor(world, pos, state);
            }
            // -1 is the all-white tint, so the remapped textures show uncoloured. Biome tint is
            // used only when there is no delegate to fall back to.
            return PocketHorizonResourceState.isActive() ? -1 : class_1163.method_4961(world, pos);
        }
    }

    private static final class Lava implements FluidRenderHandler {
        private final FluidRenderHandler delegate;

        private Lava(FluidRenderHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public class_1058[] getFluidSprites(class_1920 world, class_2338 pos, class_3610 state) {
            boolean resourceReplacement = PocketHorizonResourceState.isActive();
            if (!resourceReplacement && delegate != null) {
                return delegate.getFluidSprites(world, pos, state);
            }
            // Lava has no overlay sprite, so this array has only two entries.
            return new class_1058[]{
                    sprite("lava_still", resourceReplacement),
                    sprite("lava_flow", resourceReplacement)
            };
        }

        @Override
        public int getFluidColor(class_1920 world, class_2338 pos, class_3610 state) {
            // The tint is -1 both when replacement is active and when no delegate exists.
            return !PocketHorizonResourceState.isActive() && delegate != null ? delegate.getFluidColor(world, pos, state) : -1;
        }
    }
}
