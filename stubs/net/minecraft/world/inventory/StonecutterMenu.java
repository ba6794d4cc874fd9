// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.StonecutterRecipe;

/** The stonecutter's menu and the recipes it offers for its input. */
public class StonecutterMenu extends AbstractContainerMenu {
    /**
     * Always empty here; the real menu fills it for its input.
     */
    private final List<StonecutterRecipe> recipes = new ArrayList<>();

    public StonecutterMenu(int containerId, Inventory playerInventory) {
        super(containerId);
    }

    public List<StonecutterRecipe> m_40339_() {
        return recipes;
    }
}
