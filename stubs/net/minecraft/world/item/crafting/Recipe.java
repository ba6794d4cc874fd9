// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A recipe: its id, type, ingredients and result. */
public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();

    RecipeType<?> m_6671_();

    ItemStack m_8043_(RegistryAccess registryAccess);

    /** True when the recipe fits a crafting grid of the size. */
    boolean m_8004_(int width, int height);

    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122779_();
    }
}
