// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A post-processing chain read from a JSON resource. The resource must exist (as in the game);
 * its passes are not compiled here, so the chain holds no passes and processing draws nothing.
 */
public class PostChain implements AutoCloseable {
    private final List<PostPass> passes = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;
    private boolean closed;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget,
            ResourceLocation location) throws IOException {
        if (resourceManager.m_213713_(location).isEmpty()) {
            throw new FileNotFoundException(location.toString());
        }
        this.screenWidth = screenTarget.f_83915_;
        this.screenHeight = screenTarget.f_83916_;
    }

    /** Runs the passes. */
    public void m_110023_(float partialTick) {
    }

    /** Resizes the chain's targets. */
    public void m_110025_(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public int screenWidth() {
        return screenWidth;
    }

    public int screenHeight() {
        return screenHeight;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        passes.clear();
    }
}
