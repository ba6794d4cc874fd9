// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/** An entry that makes one stack of an item, then applies its functions. */
public class LootItem extends LootPoolEntryContainer {
    private final Item item;
    private final List<LootItemFunction> functions;

    private LootItem(Item item, List<LootItemFunction> functions) {
        this.item = item;
        this.functions = List.copyOf(functions);
    }

    public static LootItem.Builder m_79579_(ItemLike item) {
        return new LootItem.Builder(item.m_5456_());
    }

    @Override
    public void expand(Consumer<ItemStack> output, LootContext context) {
        // The stack is made at once, with no entry conditions or weight, unlike Minecraft, where
        // expand offers weighted choices and the pool makes the stack of the one picked.
        ItemStack stack = new ItemStack(this.item);
        for (LootItemFunction function : this.functions) {
            stack = function.apply(stack, context);
        }
        output.accept(stack);
    }

    public static class Builder extends LootPoolEntryContainer.Builder<LootItem.Builder> {
        private final Item item;
        private final List<LootItemFunction> functions = new ArrayList<>();

        private Builder(Item item) {
            this.item = item;
        }

        public LootItem.Builder m_79078_(LootItemFunction.Builder function) {
            this.functions.add(function.m_7453_());
            return this;
        }

        @Override
        public LootPoolEntryContainer m_7512_() {
            return new LootItem(this.item, this.functions);
        }
    }
}
