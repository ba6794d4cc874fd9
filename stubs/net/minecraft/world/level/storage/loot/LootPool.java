// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * A pool of a loot table: when all its conditions pass, it rolls a number of times, and each roll
 * picks one entry (uniformly; weights are not modelled).
 */
public class LootPool {
    private final NumberProvider rolls;
    private final List<LootItemCondition> conditions;
    private final List<LootPoolEntryContainer> entries;

    private LootPool(NumberProvider rolls, List<LootItemCondition> conditions, List<LootPoolEntryContainer> entries) {
        this.rolls = rolls;
        this.conditions = List.copyOf(conditions);
        this.entries = List.copyOf(entries);
    }

    public static LootPool.Builder m_79043_() {
        return new LootPool.Builder();
    }

    /** Rolls the pool, handing each made stack to the consumer. */
    public void m_79053_(Consumer<ItemStack> output, LootContext context) {
        for (LootItemCondition condition : this.conditions) {
            if (!condition.test(context)) {
                return;
            }
        }
        if (this.entries.isEmpty()) {
            return;
        }
        // The count is the rolled number rounded, with no luck-scaled bonus rolls and no pool
        // functions on the stacks, unlike Minecraft, which has both.
        int count = Math.round(this.rolls.m_142688_(context));
        for (int i = 0; i < count; i++) {
            LootPoolEntryContainer entry = this.entries.get(context.m_230907_().m_188503_(this.entries.size()));
            entry.expand(output, context);
        }
    }

    public static class Builder {
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();

        public LootPool.Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public LootPool.Builder m_79080_(LootItemCondition.Builder condition) {
            this.conditions.add(condition.m_6409_());
            return this;
        }

        public LootPool.Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) {
            this.entries.add(entry.m_7512_());
            return this;
        }

        public LootPool m_79082_() {
            return new LootPool(this.rolls, this.conditions, this.entries);
        }
    }
}
