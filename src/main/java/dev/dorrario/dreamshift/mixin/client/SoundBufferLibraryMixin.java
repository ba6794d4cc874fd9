/*
 * Lets a scripted soundtrack start a streamed sound partway through. At the head of
 * SoundBufferLibrary.getStream it claims a pending offset from ScriptedSoundtrackClient. When that
 * offset is positive and the stream does not loop, it opens the resource itself and wraps the
 * decoder in a SkippingAudioStream built with the offset ticks. Otherwise vanilla opens the stream
 * as usual.
 */
package dev.dorrario.dreamshift.mixin.client;

import com.mojang.blaze3d.audio.OggAudioStream;

import dev.dorrario.dreamshift.client.music.ScriptedSoundtrackClient;
import dev.dorrario.dreamshift.client.music.SkippingAudioStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryMixin {
    @Shadow
    @Final
    private ResourceProvider f_120189_;

    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void dreamshift$openOffsetStream(ResourceLocation location,
                                             boolean looping,
                                             CallbackInfoReturnable<CompletableFuture<AudioStream>> cir) {
        // Called on every getStream before the looping check, so the claim happens even for
        // looping streams and for zero offsets.
        int offsetTicks = ScriptedSoundtrackClient.claimNextStreamOffsetTicks();
        if (offsetTicks <= 0 || looping) {
            return;
        }

        // Opening and decoding run asynchronously on the executor from Util.m_183991_(). An
        // IOException is wrapped in CompletionException so the future completes exceptionally
        // instead of the checked exception escaping the lambda.
        cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
            try {
                InputStream stream = this.f_120189_.m_215595_(location);
                return new SkippingAudioStream(new OggAudioStream(stream), offsetTicks);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.m_183991_()));
    }
}
