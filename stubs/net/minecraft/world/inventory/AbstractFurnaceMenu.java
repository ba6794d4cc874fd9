// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A furnace-like screen: input, fuel and result slots of the furnace, then the player's slots. */
public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(int containerId, Inventory playerInventory, Container furnace) {
        super(containerId);
        this.m_38897_(new Slot(furnace, 0, 56, 17));
        this.m_38897_(new Slot(furnace, 1, 56, 53));
        this.m_38897_(new Slot(furnace, 2, 116, 35));
        PlayerSlots.add(this, playerInventory);
    }
}
