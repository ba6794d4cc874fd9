// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A chest (or double chest) screen: the chest's slots, then the player's 36. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        this.container = container;
        for (int i = 0; i < container.m_6643_(); i++) {
            this.m_38897_(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
        PlayerSlots.add(this, playerInventory);
    }

    public Container m_39261_() {
        return this.container;
    }
}
