// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;

/**
 * A loot table: its pools, in the order they were added. {@link #pools()} is a stand-in accessor
 * so a run or test can see what a builder produced.
 */
public class LootTable {
    private final List<LootPool> pools;
    private ResourceLocation lootTableId;

    private LootTable(List<LootPool> pools) {
        this.pools = List.copyOf(pools);
    }

    /** lootTable: a builder of a new table. */
    public static LootTable.Builder m_79147_() {
        return new LootTable.Builder();
    }

    /** Forge addition: set once, by whatever holds the table under that id. */
    public void setLootTableId(ResourceLocation id) {
        if (this.lootTableId != null) {
            throw new IllegalStateException("Loot table id is already set to " + this.lootTableId);
        }
        // A null id is accepted here, while Forge's setLootTableId throws on null.
        this.lootTableId = id;
    }

    /**
     * Rolls every pool in order, then lets Forge's global loot modifiers change the result
     * (ForgeHooks.modifyLoot with this table's id).
     */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (LootPool pool : this.pools) {
            pool.m_79053_(items::add, context);
        }
        return ForgeHooks.modifyLoot(this.lootTableId, items, context);
    }

    /** Stand-in only: the table's pools. */
    public List<LootPool> pools() {
        return this.pools;
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();

        /** withPool: builds the pool and adds it to the table. */
        public LootTable.Builder m_79161_(LootPool.Builder pool) {
            this.pools.add(pool.m_79082_());
            return this;
        }

        /** build */
        public LootTable m_79167_() {
            return new LootTable(this.pools);
        }
    }
}
