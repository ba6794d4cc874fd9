// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** Adds the player's 27 backpack and 9 hotbar slots to a menu. */
final class PlayerSlots {
    private PlayerSlots() {
    }

    static void add(AbstractContainerMenu menu, Inventory inventory) {
        for (int i = 9; i < 36; i++) {
            menu.m_38897_(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < 9; i++) {
            menu.m_38897_(new Slot(inventory, i, 8 + i * 18, 142));
        }
    }
}
