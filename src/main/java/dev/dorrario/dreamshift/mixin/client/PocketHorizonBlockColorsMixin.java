/*
 * Overrides block tint colors on the client while the pocket horizon resource state reports
 * active. The injected handler replaces the result of BlockColors.getColor with constant RGB
 * values for a fixed set of blocks. It checks the shared active flag first, then asks a private
 * lookup for the block's color. A null from the lookup leaves the normal tint path untouched.
 * Because require is 0, a missing target method makes the injection skip rather than fail.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockColors.class)
public abstract class PocketHorizonBlockColorsMixin {
    /**
     * Runs at the head of getColor, so a set return value cancels the vanilla lookup entirely.
     * tintIndex, level and pos are ignored, so every tint layer and position gets the same color.
     */
    @Inject(
            method = "getColor(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;I)I",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void dreamshift$pocketHorizonColor(BlockState state,
                                               BlockAndTintGetter level,
                                               BlockPos pos,
                                               int tintIndex,
                                               CallbackInfoReturnable<Integer> cir) {
        if (!PocketHorizonResourceState.isActive()) {
            return;
        }
        Integer color = dreamshift$pocketColor(state.m_60734_());
        if (color != null) {
            cir.setReturnValue(color);
        }
    }

    /**
     * Returns a packed 0xRRGGBB int for the listed blocks, with two blocks sharing one value, and
     * null for everything else so the caller falls through to vanilla.
     */
    private static Integer dreamshift$pocketColor(Block block) {
        if (block == Blocks.f_50440_ || block == Blocks.f_50034_) {
            return 0x339933;
        }
        if (block == Blocks.f_50050_) {
            return 0x48b518;
        }
        if (block == Blocks.f_50051_) {
            return 0x619961;
        }
        if (block == Blocks.f_50052_) {
            return 0x80a755;
        }
        return null;
    }
}
