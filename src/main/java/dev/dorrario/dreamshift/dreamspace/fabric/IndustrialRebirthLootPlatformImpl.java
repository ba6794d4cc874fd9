/*
 * Adds an Industrial Rebirth pool to village chest tables through a loot-table modify listener;
 * each call to init() registers one more listener.
 */
package dev.dorrario.dreamshift.dreamspace.fabric;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.IndustrialRebirthLoot;

import net.fabricmc.fabric.api.loot.v2.LootTableEvents;

/**
 * Fabric implementation of the IndustrialRebirth village-table injection.
 *
 * <p>Uses Fabric API's {@link LootTableEvents.Modify} and only touches built-in village chest tables.</p>
 */
public final class IndustrialRebirthLootPlatformImpl {

    private IndustrialRebirthLootPlatformImpl() {}

    public static void init() {
        LootTableEvents.MODIFY.register((resourceManager, lootManager, id, tableBuilder, source) -> {
            // Only tables whose source is built-in are changed, so a table from another source is
            // left alone even if its id matches a village chest table.
            if (source.isBuiltin() && IndustrialRebirthLoot.isVillageChestTable(id)) {
                // The config is read on every table event, and it only gates the log line; the
                // pool is added either way.
                if (DreamshiftConfig.get().enableDebugLogging) {
                    Dreamshift.LOGGER.debug("Adding Industrial Rebirth loot pool to village table {} (builtin={})", id, source.isBuiltin());
                }
                tableBuilder.m_79161_(IndustrialRebirthLoot.createIndustrialRebirthLootPoolBuilder());
            }
        });
    }
}
