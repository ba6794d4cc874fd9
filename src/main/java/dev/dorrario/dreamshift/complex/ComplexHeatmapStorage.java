/*
 * Keeps a saved, per-level map from packed chunk keys to MemoryHeatmap records and turns it into
 * scored regions. Callers fetch the storage with get(ServerLevel), read or create per-chunk
 * heatmaps, and call trimToLimit to cap the map at the configured chunk count, evicting the
 * lowest-heat chunks first. Region queries rebuild everything on each call: chunks whose
 * regionScore reaches a threshold are flood-filled into edge-connected groups, summarised, and
 * sorted by total heat. load and m_7176_ round-trip the map through NBT.
 */
package dev.dorrario.dreamshift.complex;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class ComplexHeatmapStorage extends SavedData {

    private static final String SAVE_ID = "dreamshift_complex_heatmap";
    private static final String ENTRIES_KEY = "Chunks";
    /**
     * Minimum regionScore for a chunk to join any region; a cooler chunk is never part of a
     * region, even when it lies next to hot ones.
     */
    private static final long HOT_CHUNK_THRESHOLD = 180L;

    private final Map<Long, MemoryHeatmap> byChunk = new HashMap<>();

    public static ComplexHeatmapStorage get(ServerLevel level) {
        return level.m_8895_().m_164861_(
            ComplexHeatmapStorage::load,
            ComplexHeatmapStorage::new,
            SAVE_ID);
    }

    public MemoryHeatmap get(ChunkPos chunk) {
        return this.byChunk.get(chunk.m_45588_());
    }

    public MemoryHeatmap getOrCreate(ChunkPos chunk) {
        return this.byChunk.computeIfAbsent(chunk.m_45588_(), ignored -> new MemoryHeatmap());
    }

    public void trimToLimit() {
        evictIfNeeded();
    }

    public double getHeat(ChunkPos chunk) {
        MemoryHeatmap heatmap = get(chunk);
        if (heatmap == null) {
            return 0.0D;
        }
        return normalized(heatmap.heat());
    }

    public double getPlayerAffinity(UUID playerId, ChunkPos chunk) {
        MemoryHeatmap heatmap = get(chunk);
        if (heatmap == null) {
            return 0.0D;
        }
        return normalized(heatmap.playerHeat(playerId));
    }

    public long totalHeat() {
        return this.byChunk.values().stream().mapToLong(MemoryHeatmap::heat).sum();
    }

    public int rememberedChunkCount() {
        return this.byChunk.size();
    }

    /**
     * Rebuilds regions from the whole map on every call; a limit of zero or less returns an empty
     * list before doing any work.
     */
    public List<RememberedRegion> getHottestRegions(int limit) {
        if (limit <= 0) {
            return List.of();
        }

        Set<Long> candidates = new HashSet<>();
        this.byChunk.forEach((key, heatmap) -> {
            if (heatmap.regionScore() >= HOT_CHUNK_THRESHOLD) {
                candidates.add(key);
            }
        });

        List<RememberedRegion> regions = new ArrayList<>();
        while (!candidates.isEmpty()) {
            // Each candidate leaves the set once it is queued, so every hot chunk lands in exactly
            // one region.
            long seed = candidates.iterator().next();
            candidates.remove(seed);

            // Flood-fill adjacent hot chunks into one region.
            ArrayDeque<Long> queue = new ArrayDeque<>();
            queue.add(seed);
            int minX = ChunkPos.m_45592_(seed);
            int maxX = minX;
            int minZ = ChunkPos.m_45602_(seed);
            int maxZ = minZ;
            long total = 0L;
            int count = 0;
            long representativeKey = seed;
            // Starting at Long.MIN_VALUE makes the first visited chunk the representative; a later
            // chunk replaces it only with a strictly higher score.
            long representativeScore = Long.MIN_VALUE;
            long weightedY = 0L;
            long yWeight = 0L;
            List<Long> regionChunks = new ArrayList<>();
            Map<UUID, Long> contributions = new HashMap<>();

            while (!queue.isEmpty()) {
                long key = queue.removeFirst();
                int x = ChunkPos.m_45592_(key);
                int z = ChunkPos.m_45602_(key);
                MemoryHeatmap heatmap = this.byChunk.get(key);
                if (heatmap == null) {
                    continue;
                }

                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                long score = heatmap.regionScore();
                total += score;
                count++;
                regionChunks.add(key);
                if (score > representativeScore) {
                    representativeScore = score;
                    representativeKey = key;
                }
                // Each weight is at least 1. Example: chunks at Y 40 with score 200 and at Y 100
                // with score 600 give (8000+60000)/800 = 85.
                long verticalWeight = Math.max(1L, score);
                weightedY += heatmap.representativeY() * verticalWeight;
                yWeight += verticalWeight;
                heatmap.playerContributions().forEach((playerId, contribution) ->
                    contributions.merge(playerId, contribution, Long::sum));

                // Only the four edge neighbours are followed, so chunks that touch only at a
                // corner form separate regions.
                addNeighbor(candidates, queue, x + 1, z);
                addNeighbor(candidates, queue, x - 1, z);
                addNeighbor(candidates, queue, x, z + 1);
                addNeighbor(candidates, queue, x, z - 1);
            }

            UUID dominantPlayer = contributions.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
            // Uses the average score, computed with integer division. Example: a total of 1000
            // over 4 chunks averages 250, and normalized(250) = log1p(250)/log(2500) ≈ 0.706.
            double strength = normalized(total / Math.max(1, count));
            // The factor is 0.72 plus log1p(count)/8, with the added part capped at 0.28, so it
            // reaches 1.0 at about 9 chunks. With 4 chunks the factor is about 0.921, and a
            // strength of 0.706 gives about 0.650.
            double confidence = Mth.m_14008_(strength * (0.72D + Math.min(0.28D, Math.log1p(count) / 8.0D)), 0.0D, 1.0D);
            regions.add(new RememberedRegion(
                stableRegionId(regionChunks),
                new ChunkPos(minX, minZ),
                new ChunkPos(maxX, maxZ),
                new ChunkPos(ChunkPos.m_45592_(representativeKey), ChunkPos.m_45602_(representativeKey)),
                yWeight == 0L ? 64 : (int) Math.round((double) weightedY / (double) yWeight),
                strength,
                confidence,
                total,
                count,
                dominantPlayer,
                new HashSet<>(regionChunks),
                contributions));
        }

        return regions.stream()
            .sorted(Comparator.comparingLong(RememberedRegion::totalHeat).reversed())
            .limit(limit)
            .toList();
    }

    /**
     * Ids match case-insensitively; a null or blank id returns empty without rebuilding regions.
     */
    public Optional<RememberedRegion> getRegion(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return getHottestRegions(Integer.MAX_VALUE).stream()
            .filter(region -> region.id().equalsIgnoreCase(id))
            .findFirst();
    }

    public Optional<RememberedRegion> regionContaining(ChunkPos chunk) {
        return getHottestRegions(Integer.MAX_VALUE).stream()
            .filter(region -> region.contains(chunk))
            .max(Comparator.comparingLong(RememberedRegion::totalHeat));
    }

    /**
     * Uniform mode picks a region with equal odds. Otherwise it draws over selectionWeight: with
     * weights 3 and 1 and a roll of 3.5, subtracting 3 leaves 0.5 and subtracting 1 leaves -0.5,
     * so the second region is returned.
     */
    public Optional<RememberedRegion> selectRegion(RandomSource random, UUID subjectPlayer, boolean uniform) {
        List<RememberedRegion> regions = getHottestRegions(Integer.MAX_VALUE);
        if (regions.isEmpty()) {
            return Optional.empty();
        }
        if (uniform) {
            return Optional.of(regions.get(random.m_188503_(regions.size())));
        }
        double totalWeight = regions.stream().mapToDouble(region -> region.selectionWeight(subjectPlayer)).sum();
        double roll = random.m_188500_() * totalWeight;
        for (RememberedRegion region : regions) {
            roll -= region.selectionWeight(subjectPlayer);
            if (roll <= 0.0D) {
                return Optional.of(region);
            }
        }
        return Optional.of(regions.get(regions.size() - 1));
    }

    public static ComplexHeatmapStorage load(CompoundTag tag) {
        ComplexHeatmapStorage storage = new ComplexHeatmapStorage();
        // Entries that are not CompoundTag are skipped, and a duplicate Chunk key keeps the last
        // entry read. The map is trimmed right after loading.
        ListTag entries = tag.m_128437_(ENTRIES_KEY, 10);
        for (Tag raw : entries) {
            if (!(raw instanceof CompoundTag entry)) {
                continue;
            }
            storage.byChunk.put(entry.m_128454_("Chunk"), MemoryHeatmap.load(entry.m_128469_("Memory")));
        }
        storage.evictIfNeeded();
        return storage;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        this.byChunk.forEach((chunk, memory) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Chunk", chunk);
            entry.m_128365_("Memory", memory.save());
            entries.add(entry);
        });
        tag.m_128365_(ENTRIES_KEY, entries);
        return tag;
    }

    private void evictIfNeeded() {
        // Each pass scans the whole map to find one victim, breaking heat ties by the lowest
        // lastTouchedGameTime; a limit of zero or less empties the map.
        int limit = DreamshiftConfig.get().complexMaxRememberedChunks;
        while (this.byChunk.size() > limit) {
            Long coldest = this.byChunk.entrySet().stream()
                .min(Comparator.comparingLong((Map.Entry<Long, MemoryHeatmap> entry) -> entry.getValue().heat())
                    .thenComparingLong(entry -> entry.getValue().lastTouchedGameTime()))
                .map(Map.Entry::getKey)
                .orElse(null);
            if (coldest == null) {
                return;
            }
            this.byChunk.remove(coldest);
        }
    }

    private static void addNeighbor(Set<Long> candidates, ArrayDeque<Long> queue, int x, int z) {
        long key = ChunkPos.m_45589_(x, z);
        if (candidates.remove(key)) {
            queue.addLast(key);
        }
    }

    /**
     * Sorts the list in place before hashing, so the id depends only on which chunks the region
     * holds, not on flood-fill order.
     */
    private static String stableRegionId(List<Long> chunkKeys) {
        chunkKeys.sort(Long::compare);
        long hash = 7640891576956012809L;
        for (long key : chunkKeys) {
            hash ^= key + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2);
        }
        return "r_" + Long.toUnsignedString(hash, 36);
    }

    /**
     * Negative heat counts as 0. Heat 0 maps to 0 and heat 2499 maps to log(2500)/log(2500) = 1,
     * before the result is passed to Mth.m_14008_ with bounds 0.0 and 1.0.
     */
    private static double normalized(long heat) {
        return Mth.m_14008_(Math.log1p(Math.max(0L, heat)) / Math.log(2500.0D), 0.0D, 1.0D);
    }
}
