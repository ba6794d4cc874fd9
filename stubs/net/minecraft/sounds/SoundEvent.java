// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound, known by its location. Playing it is the client's business. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** A sound whose range follows its volume. */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation m_11660_() {
        return this.location;
    }

    @Override
    public String toString() {
        return "SoundEvent{" + this.location + "}";
    }
}
