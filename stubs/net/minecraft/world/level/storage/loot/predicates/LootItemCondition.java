// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test a loot roll must pass. */
public interface LootItemCondition extends Predicate<LootContext> {
    interface Builder {
        LootItemCondition m_6409_();
    }
}
