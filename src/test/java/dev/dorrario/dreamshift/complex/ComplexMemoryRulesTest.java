/*
 * Checks three pieces of the complex-memory code: the chunk heatmap's eviction and region grouping
 * under a chunk limit, the behavioural profile's tendency scores and their save/load round trip,
 * and fragment-blend reconstruction. Each test builds its input directly and calls the code under
 * test. The heatmap test writes a field on the shared config object from DreamshiftConfig.get(),
 * and the limit it sets stays there for any later code that reads the same config.
 */
package dev.dorrario.dreamshift.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorrario.dreamshift.complex.reconstruction.FamiliarGenerationRequest;
import dev.dorrario.dreamshift.complex.reconstruction.MemoryReconstructor;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ComplexMemoryRulesTest {
    /**
     * Every record uses this one id, so all activity counts toward a single player.
     */
    private static final UUID PLAYER = UUID.randomUUID();

    @Test
    void heatmapTrimsColdestChunksAndGroupsHotNeighboursIntoOneRegion() {
        // This limit must be set before trimToLimit runs, so that only three of the four chunks
        // are kept.
        DreamshiftConfig.get().complexMaxRememberedChunks = 3;
        ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
        // Two adjacent hot chunks, one distant hot chunk, and a cold one that is evicted.
        for (int i = 0; i < 12; i++) {
            storage.getOrCreate(new ChunkPos(0, 0)).recordModification(PLAYER, true, 100L, 70);
            storage.getOrCreate(new ChunkPos(1, 0)).recordModification(PLAYER, false, 100L, 70);
            storage.getOrCreate(new ChunkPos(20, 20)).recordPresence(PLAYER, 200, true, 100L, 64);
        }
        // This chunk gets a single record, against twelve rounds for each of the others, so it is
        // expected to be the coldest one and the one evicted.
        storage.getOrCreate(new ChunkPos(-9, 4)).recordPresence(PLAYER, 20, false, 100L, 64);
        storage.trimToLimit();

        assertEquals(3, storage.rememberedChunkCount());
        assertNull(storage.get(new ChunkPos(-9, 4)));

        // Asking for one region checks that the count limit is respected.
        List<RememberedRegion> regions = storage.getHottestRegions(1);
        assertEquals(1, regions.size());
        assertTrue(storage.regionContaining(new ChunkPos(1, 0)).isPresent());
        // Chunks (0,0) and (1,0) touch, so they must share one region id.
        assertEquals(storage.regionContaining(new ChunkPos(0, 0)).get().id(),
                storage.regionContaining(new ChunkPos(1, 0)).get().id());
        assertNotNull(storage.regionContaining(new ChunkPos(20, 20)).orElse(null));
    }

    @Test
    void profileTendenciesFollowRecordedActions() {
        PlayerBehavioralProfile profile = new PlayerBehavioralProfile();
        // The score is read before any action is recorded, so its expected baseline is 0.
        int idleBuilder = profile.score(PlayerBehavioralProfile.Tendency.BUILDER);
        for (int i = 0; i < 10; i++) {
            profile.recordBlockPlaced(new ResourceLocation("minecraft", "stone"));
        }
        profile.recordCombat(new ResourceLocation("minecraft", "iron_sword"));

        assertEquals(0, idleBuilder);
        assertEquals(100, profile.score(PlayerBehavioralProfile.Tendency.BUILDER));
        assertTrue(profile.score(PlayerBehavioralProfile.Tendency.PASSIVE) < 35);
        assertEquals("minecraft:stone", profile.preferredTool());
        assertTrue(profile.traits().contains("frequently builds or rearranges spaces"));

        // The scores must survive a save and load.
        PlayerBehavioralProfile reloaded = PlayerBehavioralProfile.load(profile.save());
        assertEquals(profile.scores(), reloaded.scores());
    }

    @Test
    void fragmentReconstructionStillShiftsSomeBlocksBesideWhatItLeavesOut() {
        // One block every ten along x: only a shift by two or three moves a block to x % 10 of 2
        // or 3.
        Map<BlockPos, BlockState> source = new LinkedHashMap<>();
        // 500 blocks, at x = 0, 10, …, 4990.
        for (int x = 0; x < 5_000; x += 10) {
            source.put(new BlockPos(x, 64, 0), Blocks.f_50069_.m_49966_());
        }
        // The seed and the 0.5 argument are fixed, so the same inputs are used on every run.
        Map<BlockPos, BlockState> result = MemoryReconstructor.reconstruct(source, Set.of(), 42L, 0.5D,
                FamiliarGenerationRequest.Blend.FRAGMENT);

        assertTrue(result.size() < source.size());
        assertTrue(result.keySet().stream().anyMatch(pos -> pos.m_123341_() % 10 >= 2));
    }
}
