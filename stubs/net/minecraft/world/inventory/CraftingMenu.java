// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A crafting table screen: the 3x3 grid, then the player's slots (no crafting here). */
public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu(int containerId, Inventory playerInventory, Container craftSlots) {
        super(containerId);
        for (int i = 0; i < craftSlots.m_6643_(); i++) {
            this.m_38897_(new Slot(craftSlots, i, 30 + (i % 3) * 18, 17 + (i / 3) * 18));
        }
        PlayerSlots.add(this, playerInventory);
    }
}
