// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** What a loot roll knows: its random source and which table is being rolled. */
public class LootContext {
    private final RandomSource random;
    private ResourceLocation queriedLootTableId;

    public LootContext(RandomSource random, ResourceLocation queriedLootTableId) {
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public RandomSource m_230907_() {
        return this.random;
    }

    /** The id of the table being rolled, or null (Forge addition). */
    public ResourceLocation getQueriedLootTableId() {
        return this.queriedLootTableId;
    }

    /** Sets the queried table id when none is set yet (Forge addition, used when a table rolls). */
    public void setQueriedLootTableId(ResourceLocation queriedLootTableId) {
        if (this.queriedLootTableId == null && queriedLootTableId != null) {
            this.queriedLootTableId = queriedLootTableId;
        }
    }
}
