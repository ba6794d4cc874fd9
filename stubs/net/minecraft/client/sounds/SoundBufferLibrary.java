// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.sounds;

import net.minecraft.server.packs.resources.ResourceProvider;

/** Opens sound files from the resources. */
public class SoundBufferLibrary {
    private final ResourceProvider f_120189_;

    public SoundBufferLibrary(ResourceProvider resourceProvider) {
        this.f_120189_ = resourceProvider;
    }
}
