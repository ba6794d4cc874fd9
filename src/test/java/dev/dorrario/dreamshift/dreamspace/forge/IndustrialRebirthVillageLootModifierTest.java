/*
 * Rolls vanilla chest loot tables on the running server and counts the rolls whose items include
 * Industrial Rebirth. The Forge loot modifier must add the item to some village weaponsmith rolls
 * but not all of them, and never to the simple dungeon table.
 */
package dev.dorrario.dreamshift.dreamspace.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.RunningGame;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.Test;

class IndustrialRebirthVillageLootModifierTest extends RunningGame {
    @Test
    void someVillageChestRollsGetTheItemAndOtherTablesNever() {
        // Out of 200 rolls, a count from 1 to 99 means some rolls but fewer than half.
        assertTrue(rollsWithIndustrialRebirth("chests/village/village_weaponsmith") > 0);
        assertTrue(rollsWithIndustrialRebirth("chests/village/village_weaponsmith") < 100);
        assertEquals(0, rollsWithIndustrialRebirth("chests/simple_dungeon"));
    }

    private static int rollsWithIndustrialRebirth(String table) {
        LootTable lootTable = game.server.getLootData().getLootTable(new ResourceLocation("minecraft", table));
        // Seed 42 makes the count repeatable; the one random source is shared by all 200 rolls.
        RandomSource random = RandomSource.m_216335_(42L);
        int hits = 0;
        for (int roll = 0; roll < 200; roll++) {
            // A roll counts once, however many copies of the item it yields.
            if (lootTable.getRandomItems(new LootContext(random, null)).stream()
                    .anyMatch(DreamspaceSpecialItems::isIndustrialRebirth)) {
                hits++;
            }
        }
        return hits;
    }
}
