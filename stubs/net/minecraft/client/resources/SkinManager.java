// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Resolves the skins of profiles. Nothing is downloaded here: each request is kept, and its
 * callback runs only when complete is called for it.
 */
public class SkinManager {
    private final TextureManager textureManager;
    private final List<Request> requests = new ArrayList<>();

    public SkinManager(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    public TextureManager textureManager() {
        return textureManager;
    }

    /** Asks for the profile's textures; the callback runs once a texture is available. */
    public synchronized void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
        requests.add(new Request(profile, callback, requireSecure));
    }

    public synchronized List<Request> requests() {
        return List.copyOf(requests);
    }

    /** Hands a texture to a pending request, as a finished download would, and drops the request. */
    public void complete(Request request, MinecraftProfileTexture.Type type, ResourceLocation location,
            MinecraftProfileTexture texture) {
        synchronized (this) {
            if (!requests.remove(request)) {
                return;
            }
        }
        request.callback().onSkinTextureAvailable(type, location, texture);
    }

    /** One request for a profile's textures. */
    public record Request(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
    }

    /** Told when a texture of a profile is available. */
    @FunctionalInterface
    public interface SkinTextureCallback {
        void onSkinTextureAvailable(MinecraftProfileTexture.Type type, ResourceLocation location,
                MinecraftProfileTexture texture);
    }
}
