// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.material.FluidState;

/**
 * How a fluid is drawn: its sprites (still, flowing, optional overlay) and its tint.
 * The level and position may be null (e.g. when drawn as an item).
 */
public interface FluidRenderHandler {
    TextureAtlasSprite[] getFluidSprites(BlockAndTintGetter view, BlockPos pos, FluidState state);

    /** The tint as 0xRRGGBB; -1 is no tint. */
    default int getFluidColor(BlockAndTintGetter view, BlockPos pos, FluidState state) {
        return -1;
    }
}
