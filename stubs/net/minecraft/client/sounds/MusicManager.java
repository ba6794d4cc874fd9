// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Background music: the track playing now, if any, played through the sound manager. */
public class MusicManager {
    private final SoundManager soundManager;
    private SoundInstance f_120179_;

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /** Stops the current track. */
    public void m_120186_() {
        if (f_120179_ != null) {
            soundManager.m_120399_(f_120179_);
            f_120179_ = null;
        }
    }

    /** Plays the track as the current music, replacing the one before. */
    public void play(SoundInstance music) {
        m_120186_();
        f_120179_ = music;
        soundManager.m_120367_(music);
    }

    /** The track playing now, or null. */
    public SoundInstance current() {
        return f_120179_;
    }
}
