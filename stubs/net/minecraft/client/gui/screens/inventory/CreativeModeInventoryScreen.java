// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The creative inventory. */
public class CreativeModeInventoryScreen extends Screen {
    private final Player player;

    public CreativeModeInventoryScreen(Player player) {
        super(Component.m_237119_());
        this.player = player;
    }
}
