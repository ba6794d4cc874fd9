// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** One entry of a loot pool. */
public abstract class LootPoolEntryContainer {
    /** Makes this entry's stacks and hands them to the consumer. */
    public abstract void expand(Consumer<ItemStack> output, LootContext context);

    public abstract static class Builder<T extends LootPoolEntryContainer.Builder<T>> {
        public abstract LootPoolEntryContainer m_7512_();
    }
}
