// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.color.block;

/** Block tint colours. */
public class BlockColors {
}
