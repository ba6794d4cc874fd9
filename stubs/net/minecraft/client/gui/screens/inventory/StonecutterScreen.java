// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.StonecutterMenu;

/** The screen of a StonecutterMenu. */
public class StonecutterScreen extends Screen {
    private final StonecutterMenu menu;
    private final Inventory playerInventory;

    /**
     * Extends Screen here, not Minecraft's AbstractContainerScreen, so no slot or recipe-list
     * handling.
     */
    public StonecutterScreen(StonecutterMenu menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public StonecutterMenu m_6262_() {
        return menu;
    }
}
