/*
 * Calls the Fabric pre-launch and main entrypoints by hand, then starts a server and checks the
 * root command and the loot pools the mod adds. The loaded-mod list and the added mixin
 * configurations are process-wide, so the pre-launch test sets the list and resets it when it is
 * done. Each table is built by handing an empty builder to the MODIFY event, so its pool count is
 * only what the mod's listener added.
 */
package dev.dorrario.dreamshift.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.dreamspace.fabric.IndustrialRebirthLootPlatformImpl;
import dev.dorrario.dreamshift.example.DedicatedServerExample;

import java.util.List;

import net.fabricmc.fabric.api.loot.v2.LootTableEvents;
import net.fabricmc.fabric.api.loot.v2.LootTableSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;

/** The Fabric entrypoints, called as Fabric Loader calls them. */
class FabricStartTest {
    @Test
    void preLaunchAddsTheSodiumConfigOnlyWithARendererModLoaded() {
        new DreamshiftPreLaunch().onPreLaunch();
        // With the default mod list, pre-launch adds no mixin configuration.
        assertEquals(List.of(), Mixins.addedConfigurations());

        // Adding rubidium to the loaded mods is what makes pre-launch add the sodium
        // configuration, exactly once.
        FabricLoader.getInstance().setLoadedMods(List.of("minecraft", "fabricloader", "dreamshift", "rubidium"));
        new DreamshiftPreLaunch().onPreLaunch();
        assertEquals(List.of("dreamshift-sodium.mixins.json"), Mixins.addedConfigurations());
        FabricLoader.getInstance().resetLoadedMods();
    }

    @Test
    void initRunsOnceAndTheCommandAnswersAndVillageTablesGetTheLootPool() {
        new DreamshiftFabric().onInitialize();
        // A second call would register the mod's blocks and items again, which the registries refuse.
        new DreamshiftFabric().onInitialize();
        // Architectury routes the platform call here on Fabric.
        IndustrialRebirthLootPlatformImpl.init();
        MinecraftServer server = DedicatedServerExample.startServer();
        try {
            // runLine must return 1 for the root command.
            assertEquals(1, DedicatedServerExample.runLine(server, "/dreamshift"));

            // The vanilla village table gets one pool, the dungeon table none, and the same
            // village table from a data pack none.
            assertEquals(1, loaded("chests/village/village_armorer", LootTableSource.VANILLA).pools().size());
            assertEquals(0, loaded("chests/simple_dungeon", LootTableSource.VANILLA).pools().size());
            assertEquals(0, loaded("chests/village/village_armorer", LootTableSource.DATA_PACK).pools().size());

            LootTable village = loaded("chests/village/village_armorer", LootTableSource.VANILLA);
            // Seed 3 makes the count repeatable over the 200 rolls.
            RandomSource random = RandomSource.m_216335_(3L);
            long hits = 0;
            for (int roll = 0; roll < 200; roll++) {
                // Counts item stacks, not rolls, so a roll holding two stacks adds 2.
                hits += village.getRandomItems(new LootContext(random, null)).stream()
                        .filter(DreamspaceSpecialItems::isIndustrialRebirth).count();
            }
            assertTrue(hits > 0 && hits < 100, "rolls with the item: " + hits);
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }

    /**
     * Runs the MODIFY listeners on a fresh empty builder for the given id and source, with null
     * for the first two arguments, and builds the table from the result.
     */
    private static LootTable loaded(String path, LootTableSource source) {
        LootTable.Builder builder = LootTable.m_79147_();
        LootTableEvents.MODIFY.invoker().modifyLootTable(null, null, new ResourceLocation("minecraft", path), builder, source);
        return builder.m_79167_();
    }
}
