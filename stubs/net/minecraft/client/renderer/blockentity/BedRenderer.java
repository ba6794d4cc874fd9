// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.blockentity;

/** Draws beds (a mixin target). */
public class BedRenderer {
}
