// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

/** How a menu slot was clicked. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP
}
