/*
 * Holds counters for one chunk, fed by recordPresence from periodic sampling and by
 * recordModification from block edits. Each update also adds a weighted Y sample and heat for the
 * acting player. heat and regionScore combine the counters with fixed weights, and representativeY
 * returns the weighted mean height. save and load round-trip the counters through NBT, keeping
 * only the hottest player entries.
 */
package dev.dorrario.dreamshift.complex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Sparse activity heatmap attached to a chunk. Visits/presence/modifications accumulate into one
 * spatial heat; per-player contributions preserve attribution.
 *
 * Only the 8 strongest player contributions are kept, which caps memory per chunk.
 */
public final class MemoryHeatmap {
    /**
     * Enforced on every update in addPlayerHeat, and again when saving and loading.
     */
    private static final int MAX_PLAYER_AFFINITIES = 8;

    private long visits;
    private long presenceTicks;
    private long modifications;
    private long placements;
    private long lastTouchedGameTime;
    private long sampledYTotal;
    private long sampledYWeight;
    private final Map<UUID, Long> playerHeat = new HashMap<>();

    /**
     * Negative ticks add no presence, but the Y weight and heat never drop below 1. Example: 100
     * ticks with visit true adds 100/20 + 10 = 15 heat and a Y weight of 100.
     */
    public void recordPresence(UUID playerId, int ticks, boolean visit, long gameTime, int blockY) {
        presenceTicks += Math.max(0, ticks);
        if (visit) visits++;
        lastTouchedGameTime = Math.max(lastTouchedGameTime, gameTime);
        addSampledY(blockY, Math.max(1, ticks));
        addPlayerHeat(playerId, Math.max(1, ticks / 20) + (visit ? 10 : 0));
    }

    /**
     * A placement adds 18 player heat and Y weight 40, while a break adds 12 and 25.
     */
    public void recordModification(UUID playerId, boolean placement, long gameTime, int blockY) {
        modifications++;
        if (placement) placements++;
        lastTouchedGameTime = Math.max(lastTouchedGameTime, gameTime);
        addSampledY(blockY, placement ? 40 : 25);
        addPlayerHeat(playerId, placement ? 18 : 12);
    }

    /**
     * A placement also increments modifications, so it contributes 12 + 8 = 20. Example: 2 visits,
     * 400 ticks, 3 modifications and 1 placement give 24 + 20 + 36 + 8 = 88.
     */
    public long heat() {
        return visits * 12 + presenceTicks / 20 + modifications * 12 + placements * 8;
    }

    /**
     * With the same example: 40 + 40 + 45 + 18 = 143.
     */
    public long regionScore() {
        long dwell = presenceTicks / 20;
        return visits * 20 + dwell * 2 + modifications * 15 + placements * 18;
    }

    public long playerHeat(UUID playerId) {
        return playerHeat.getOrDefault(playerId, 0L);
    }

    /**
     * Returns an immutable copy, so callers cannot change the stored contributions.
     */
    public Map<UUID, Long> playerContributions() {
        return Map.copyOf(playerHeat);
    }

    /**
     * Falls back to 64 with no samples. Example: Y 10 at weight 25 and Y 70 at weight 40 give
     * 3050/65 ≈ 46.9, which rounds to 47.
     */
    public int representativeY() {
        return sampledYWeight == 0 ? 64 : (int) Math.round((double) sampledYTotal / sampledYWeight);
    }

    public long visits() { return visits; }
    public long presenceTicks() { return presenceTicks; }
    public long modifications() { return modifications; }
    public long placements() { return placements; }
    public long lastTouchedGameTime() { return lastTouchedGameTime; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Visits", visits);
        tag.m_128356_("PresenceTicks", presenceTicks);
        tag.m_128356_("Modifications", modifications);
        tag.m_128356_("Placements", placements);
        tag.m_128356_("LastTouched", lastTouchedGameTime);
        tag.m_128356_("SampledYTotal", sampledYTotal);
        tag.m_128356_("SampledYWeight", sampledYWeight);
        ListTag affinities = new ListTag();
        // Sorts descending by heat, so the hottest players are written first and at most
        // MAX_PLAYER_AFFINITIES are kept.
        playerHeat.entrySet().stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(MAX_PLAYER_AFFINITIES)
                .forEach(entry -> {
                    CompoundTag affinity = new CompoundTag();
                    affinity.m_128362_("Player", entry.getKey());
                    affinity.m_128356_("Heat", entry.getValue());
                    affinities.add(affinity);
                });
        tag.m_128365_("PlayerHeat", affinities);
        return tag;
    }

    public static MemoryHeatmap load(CompoundTag tag) {
        MemoryHeatmap heatmap = new MemoryHeatmap();
        heatmap.visits = nonNegative(tag.m_128454_("Visits"));
        heatmap.presenceTicks = nonNegative(tag.m_128454_("PresenceTicks"));
        heatmap.modifications = nonNegative(tag.m_128454_("Modifications"));
        heatmap.placements = nonNegative(tag.m_128454_("Placements"));
        heatmap.lastTouchedGameTime = nonNegative(tag.m_128454_("LastTouched"));
        // The Y total is not clamped, because block Y can be negative and so can the sum.
        heatmap.sampledYTotal = tag.m_128454_("SampledYTotal");
        heatmap.sampledYWeight = nonNegative(tag.m_128454_("SampledYWeight"));
        // Type 10 is the NBT compound type.
        ListTag affinities = tag.m_128437_("PlayerHeat", 10);
        Map<UUID, Long> loadedContributions = new HashMap<>();
        for (int index = 0; index < affinities.size(); index++) {
            CompoundTag affinity = affinities.m_128728_(index);
            if (!affinity.m_128403_("Player")) continue;
            // Duplicate player entries are summed before ranking, so their heat is merged rather
            // than overwritten.
            loadedContributions.merge(affinity.m_128342_("Player"), nonNegative(affinity.m_128454_("Heat")),
                    Long::sum);
        }
        loadedContributions.entrySet().stream()
                .sorted(Map.Entry.<UUID, Long>comparingByValue().reversed())
                .limit(MAX_PLAYER_AFFINITIES)
                .forEach(entry -> heatmap.playerHeat.put(entry.getKey(), entry.getValue()));
        return heatmap;
    }

    private void addPlayerHeat(UUID playerId, long amount) {
        playerHeat.merge(playerId, amount, Long::sum);
        // Evicts the smallest entry after merging, which can be the player just added. For
        // example, a ninth player arriving with 1 heat is removed at once if everyone else has
        // more.
        if (playerHeat.size() > MAX_PLAYER_AFFINITIES) {
            UUID coldest = playerHeat.entrySet().stream()
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (coldest != null) playerHeat.remove(coldest);
        }
    }

    private void addSampledY(int blockY, int weight) {
        int safeWeight = Math.max(1, weight);
        // The long cast keeps the product from overflowing int before it is added to the total.
        sampledYTotal += (long) blockY * safeWeight;
        sampledYWeight += safeWeight;
    }

    private static long nonNegative(long value) {
        return Math.max(0, value);
    }
}
