// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.color.item;

/** Item tint colours. */
public class ItemColors {
}
