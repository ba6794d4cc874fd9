// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;

/** The screen of a CraftingMenu. */
public class CraftingScreen extends Screen {
    private final CraftingMenu menu;
    private final Inventory playerInventory;

    /**
     * Extends Screen directly, unlike Minecraft's AbstractContainerScreen, so no slots or recipe
     * book.
     */
    public CraftingScreen(CraftingMenu menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public CraftingMenu m_6262_() {
        return menu;
    }
}
