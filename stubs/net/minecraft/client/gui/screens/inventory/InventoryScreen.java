// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** The survival inventory. */
public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.m_237115_("container.crafting"));
        this.player = player;
    }

    /** Draws the entity turned toward the mouse; nothing is drawn here. */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
            LivingEntity entity) {
    }
}
