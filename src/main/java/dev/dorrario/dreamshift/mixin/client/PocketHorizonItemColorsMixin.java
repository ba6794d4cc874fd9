/*
 * Mirrors the block color override for items while the pocket horizon resource state is active. A
 * block item whose block is one of the listed blocks gets a constant RGB tint from
 * ItemColors.getColor. The values match the block mixin's table, so an item and its placed block
 * get the same color. Items that are not block items, and other blocks, keep their normal tint.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemColors.class)
public abstract class PocketHorizonItemColorsMixin {
    @Inject(
            method = "getColor",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void dreamshift$pocketHorizonColor(ItemStack stack, int tintIndex, CallbackInfoReturnable<Integer> cir) {
        if (!PocketHorizonResourceState.isActive() || !(stack.m_41720_() instanceof BlockItem blockItem)) {
            return;
        }

        // Every tint index of the stack gets the same value, since tintIndex is not consulted.
        Block block = blockItem.m_40614_();
        if (block == Blocks.f_50440_ || block == Blocks.f_50034_) {
            cir.setReturnValue(0x339933);
        } else if (block == Blocks.f_50050_) {
            cir.setReturnValue(0x48b518);
        } else if (block == Blocks.f_50051_) {
            cir.setReturnValue(0x619961);
        } else if (block == Blocks.f_50052_) {
            cir.setReturnValue(0x80a755);
        }
    }
}
