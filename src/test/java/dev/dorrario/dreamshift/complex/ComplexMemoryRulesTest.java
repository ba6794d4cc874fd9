package dev.dorrario.dreamshift.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class ComplexMemoryRulesTest {
    private static final UUID PLAYER = UUID.randomUUID();

    @Test
    void heatmapTrimsColdestChunksAndGroupsHotNeighboursIntoOneRegion() {
        // This is a global config value. A limit of 3 means exactly one of the four chunks below
        // must go.
        DreamshiftConfig.get().complexMaxRememberedChunks = 3;
        ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
        // Two adjacent hot chunks, one distant hot chunk, and a cold one that is evicted.
        for (int i = 0; i < 12; i++) {
            storage.getOrCreate(new ChunkPos(0, 0)).recordModification(PLAYER, true, 100L, 70);
            storage.getOrCreate(new ChunkPos(1, 0)).recordModification(PLAYER, false, 100L, 70);
            storage.getOrCreate(new ChunkPos(20, 20)).recordPresence(PLAYER, 200, true, 100L, 64);
        }
        storage.getOrCreate(new ChunkPos(-9, 4)).recordPresence(PLAYER, 20, false, 100L, 64);
        // Trimming only happens when called, so the count is checked after this call.
        storage.trimToLimit();

        assertEquals(3, storage.rememberedChunkCount());
        assertNull(storage.get(new ChunkPos(-9, 4)));

        // Only one region is asked for, though the pair of neighbours and the distant chunk would
        // make two.
        List<RememberedRegion> regions = storage.getHottestRegions(1);
        assertEquals(1, regions.size());
        assertTrue(storage.regionContaining(new ChunkPos(1, 0)).isPresent());
        assertEquals(storage.regionContaining(new ChunkPos(0, 0)).get().id(),
                storage.regionContaining(new ChunkPos(1, 0)).get().id());
        // The distant chunk also belongs to a region, in this case its own.
        assertNotNull(storage.regionContaining(new ChunkPos(20, 20)).orElse(null));
    }

    @Test
    void profileTendenciesFollowRecordedActions() {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        // Read before anything is recorded: a fresh profile scores 0.
        int idleBuilder = profile.score(PlayerBehavioralProfile.Tendency.BUILDER);
        for (int i = 0; i < 10; i++) {
            profile.recordBlockPlaced(new ResourceLocation("minecraft", "stone"));
        }
        profile.recordCombat(new ResourceLocation("minecraft", "iron_sword"));

        assertEquals(0, idleBuilder);
        // Ten placements already give the top score of 100, and the single combat record does not
        // lower it.
        assertEquals(100, profile.score(PlayerBehavioralProfile.Tendency.BUILDER));
        assertTrue(profile.score(PlayerBehavioralProfile.Tendency.PASSIVE) < 35);
        // The stone from ten placements is expected, not the sword used once.
        assertEquals("minecraft:stone", profile.preferredTool());
        assertTrue(profile.traits().contains("frequently builds or rearranges spaces"));

        PlayerBehavioralProfile reloaded = PlayerBehavioralProfile.load(profile.save());
        // The save and load round trip must keep every tendency score.
        assertEquals(profile.scores(), reloaded.scores());
    }
}
