/*
 * Stops vanilla music from running while the dreamspace music client asks for suppression. The
 * tick and startPlaying are both cancelled at their head in that case, and the tick hook first
 * calls the shadowed m_120186_ when the shadowed f_120179_ sound instance is set.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.music.DreamspaceMusicClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.sounds.Music;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public abstract class MusicManagerDreamspaceMixin {
    @Shadow private SoundInstance f_120179_;

    @Shadow public abstract void m_120186_();

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void dreamshift$cancelVanillaMusicTick(CallbackInfo ci) {
        if (!DreamspaceMusicClient.shouldSuppressVanillaMusic(Minecraft.m_91087_())) {
            return;
        }

        if (f_120179_ != null) {
            m_120186_();
        }
        ci.cancel();
    }

    /**
     * Guarded separately from tick, so a start requested from anywhere is also blocked while
     * suppression holds.
     */
    @Inject(method = "startPlaying", at = @At("HEAD"), cancellable = true)
    private void dreamshift$cancelVanillaMusicStart(Music music, CallbackInfo ci) {
        if (DreamspaceMusicClient.shouldSuppressVanillaMusic(Minecraft.m_91087_())) {
            ci.cancel();
        }
    }
}
