// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Textures by location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /** Registers a texture; one registered before under the same location is closed. */
    public synchronized void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(location, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /** The texture at the location; an unknown location gets a resource texture registered. */
    public synchronized AbstractTexture m_118506_(ResourceLocation location) {
        return byPath.computeIfAbsent(location, SimpleTexture::new);
    }

    /** Drops the texture at the location (its owner closes it). */
    public synchronized void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.releaseId();
        }
    }

    public synchronized boolean isRegistered(ResourceLocation location) {
        return byPath.containsKey(location);
    }
}
