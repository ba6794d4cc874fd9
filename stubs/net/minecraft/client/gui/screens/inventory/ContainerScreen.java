// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** The screen of a ChestMenu. */
public class ContainerScreen extends Screen {
    private final ChestMenu menu;
    private final Inventory playerInventory;

    /**
     * Unlike Minecraft's, this stub skips AbstractContainerScreen, so no slot handling exists.
     */
    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public ChestMenu m_6262_() {
        return menu;
    }
}
