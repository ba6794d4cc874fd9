// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A fixed sound instance. */
public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, boolean looping,
            int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        // Unlike Minecraft's constructors, this one takes no RandomSource argument and always uses
        // a new unseeded random.
        super(sound, source, SoundInstance.m_235150_());
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119578_ = looping;
        this.f_119579_ = delay;
        this.f_119580_ = attenuation;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
        this.f_119582_ = relative;
    }

    /** A sound for the interface: not positioned, not attenuated. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, false, 0, Attenuation.NONE,
                0.0D, 0.0D, 0.0D, true);
    }
}
