// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources.sounds;

/** A sound the sound manager ticks every client tick while it plays. */
public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();

    void m_7788_();
}
