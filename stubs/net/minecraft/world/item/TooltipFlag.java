// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item;

/** Whether tooltips show advanced details. */
public interface TooltipFlag {
}
