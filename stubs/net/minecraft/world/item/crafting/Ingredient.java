// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe slot accepts: any of a list of items. */
public final class Ingredient implements Predicate<ItemStack> {
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    public static Ingredient m_43929_(ItemLike... items) {
        ItemStack[] stacks = new ItemStack[items.length];
        for (int index = 0; index < items.length; index++) {
            stacks[index] = new ItemStack(items[index]);
        }
        return new Ingredient(stacks);
    }

    public ItemStack[] m_43908_() {
        return items.clone();
    }

    public boolean m_43947_() {
        return items.length == 0;
    }

    @Override
    public boolean test(ItemStack stack) {
        // An ingredient with no items rejects every stack here, whereas Minecraft accepts the
        // empty stack for it.
        if (stack == null) {
            return false;
        }
        for (ItemStack item : items) {
            if (item.m_41720_() == stack.m_41720_()) {
                return true;
            }
        }
        return false;
    }
}
