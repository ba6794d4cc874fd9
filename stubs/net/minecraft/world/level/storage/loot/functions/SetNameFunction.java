// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Gives the stack a custom name. */
public class SetNameFunction implements LootItemFunction {
    private final Component name;

    private SetNameFunction(Component name) {
        this.name = name;
    }

    public static LootItemFunction.Builder m_165457_(Component name) {
        return () -> new SetNameFunction(name);
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        return stack.m_41714_(this.name);
    }
}
