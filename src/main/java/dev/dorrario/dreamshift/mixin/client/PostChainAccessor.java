/*
 * Exposes the private passes list of a PostChain, returning the field's list object itself so
 * callers can read or change its passes.
 */
package dev.dorrario.dreamshift.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes")
    List<PostPass> dreamshift$getPasses();
}
