// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.crafting.Recipe;

/**
 * The client's side of the game mode: inventory clicks, menu buttons and recipe placements are
 * sent to the server. Here each is recorded as a line in actions() (the server applies them).
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final List<String> actions = new ArrayList<>();

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void m_171799_(int containerId, int slot, int button, ClickType clickType, Player player) {
        // The game also applies the click to the menu; here it's only recorded.
        actions.add("click " + containerId + " " + slot + " " + button + " " + clickType);
    }

    public void m_105208_(int containerId, int buttonId) {
        actions.add("button " + containerId + " " + buttonId);
    }

    public void m_105217_(int containerId, Recipe<?> recipe, boolean placeAll) {
        actions.add("recipe " + containerId + " " + recipe.m_6423_() + " " + placeAll);
    }

    /** What was sent so far, in order, one line each. */
    public List<String> actions() {
        return List.copyOf(actions);
    }
}
