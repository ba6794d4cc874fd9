// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.FurnaceMenu;

/** The screen of a FurnaceMenu. */
public class FurnaceScreen extends Screen {
    private final FurnaceMenu menu;
    private final Inventory playerInventory;

    /**
     * Extends Screen here, not Minecraft's AbstractFurnaceScreen, so no slot handling exists.
     */
    public FurnaceScreen(FurnaceMenu menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public FurnaceMenu m_6262_() {
        return menu;
    }
}
