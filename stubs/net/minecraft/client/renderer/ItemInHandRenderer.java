// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

/** Draws held items (nothing is drawn here). */
public class ItemInHandRenderer {
}
