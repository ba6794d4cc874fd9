// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

/** A texture with a texture id (ids are handed out from a counter; there is no GPU). */
public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private int id = -1;

    /** The texture id, assigned on first use. */
    public int m_117966_() {
        if (id == -1) {
            id = NEXT_ID.getAndIncrement();
        }
        return id;
    }

    /** Gives the id back. */
    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }
}
