// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.loot.v2;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Loot table events. {@link #MODIFY} is fired for each table as it is loaded, with the table's
 * builder; whoever loads a table (a test, or a run) calls {@code MODIFY.invoker().modifyLootTable(...)}
 * and then builds the table.
 */
public final class LootTableEvents {
    public static final Event<Modify> MODIFY = EventFactory.createArrayBacked(Modify.class, listeners ->
            (resourceManager, lootManager, id, tableBuilder, source) -> {
                for (Modify listener : listeners) {
                    listener.modifyLootTable(resourceManager, lootManager, id, tableBuilder, source);
                }
            });

    private LootTableEvents() {
    }

    @FunctionalInterface
    public interface Modify {
        void modifyLootTable(ResourceManager resourceManager, LootDataManager lootManager, ResourceLocation id,
                LootTable.Builder tableBuilder, LootTableSource source);
    }
}
