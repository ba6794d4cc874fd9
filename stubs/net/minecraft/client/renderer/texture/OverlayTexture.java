// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.texture;

/** The hurt/white-flash overlay; coordinates are packed as u | v << 16. */
public class OverlayTexture {
    /** No overlay: u 0 (no white flash), v 10 (not hurt). */
    public static final int f_118083_ = 10 << 16;
}
