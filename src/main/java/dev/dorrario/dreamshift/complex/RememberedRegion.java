/*
 * Immutable snapshot of a group of chunks with its bounds, heat, confidence and per-player
 * contribution counts, used to weight regions for selection.
 */
package dev.dorrario.dreamshift.complex;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

public record RememberedRegion(String id, ChunkPos minChunk, ChunkPos maxChunk, ChunkPos representativeChunk,
        int representativeY, double strength, double confidence, long totalHeat, int chunkCount,
        UUID dominantPlayer, Set<Long> chunks, Map<UUID, Long> contributions) {
    public RememberedRegion {
        chunks = Set.copyOf(chunks); contributions = Map.copyOf(contributions);
    }
    public boolean contains(ChunkPos chunk) { return chunks.contains(chunk.m_45588_()); }
    public Optional<UUID> dominantPlayerId() { return Optional.ofNullable(dominantPlayer); }
    public Set<UUID> contributingPlayers() { return contributions.keySet(); }
    /**
     * Weight is heat floored at 1, times a factor from 0.45 to 1 for confidence 0–1, times a bonus
     * of up to 1.75 for the subject's contribution share; e.g. heat 200, confidence 0.6 and a half
     * share give 200 × 0.78 × 1.375 = 214.5.
     */
    public double selectionWeight(UUID subjectPlayer) {
        double personal = subjectPlayer == null ? 0D : contributions.getOrDefault(subjectPlayer, 0L);
        double personalShare = totalContribution() == 0L ? 0D : personal / totalContribution();
        return Math.max(1D, totalHeat) * (0.45D + confidence * 0.55D) * (1D + personalShare * 0.75D);
    }
    public long totalContribution() { return contributions.values().stream().mapToLong(Long::longValue).sum(); }
}
