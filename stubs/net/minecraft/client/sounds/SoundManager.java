// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Plays nothing (there is no sound device) but records what it is asked to play and stop: the
 * sounds playing now and every sound ever started. Tickable sounds are ticked by tick(), and a
 * sound that is not looping counts as finished after one tick.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        if (sound == null) {
            return;
        }
        played.add(sound);
        if (!playing.contains(sound)) {
            playing.add(sound);
        }
    }

    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Stops every playing sound. */
    public void stopAll() {
        playing.clear();
    }

    /** One client tick: tickable sounds tick, stopped and one-shot sounds end. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) {
                    tickable.m_7788_();
                }
                if (tickable.m_7801_()) {
                    playing.remove(sound);
                    continue;
                }
            }
            if (!sound.isLooping()) {
                playing.remove(sound);
            }
        }
    }

    /** The sounds playing now, oldest first. */
    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }

    /** Every sound started so far, in order. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
