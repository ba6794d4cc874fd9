/*
 * Turns a player's history into a fidelity value between 0 and MAX_FIDELITY. forPlayer blends
 * three saturating curves: the player's observation samples, overworld game time, and the average
 * total heat of every level's heatmap. at mixes that personal value with the player's affinity for
 * one chunk. saturating maps any count to the range [0, 1) as 1 − e^(−value/scale).
 */
package dev.dorrario.dreamshift.complex;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * Derives memory fidelity from observation count, world age and recorded heat. Fidelity grows
 * with history and is capped below 1.0 at {@link #MAX_FIDELITY}.
 */
public final class MemoryFidelity {
    public static final double MAX_FIDELITY = 0.92;
    public static final double RESIDUAL_ERROR = 1.0 - MAX_FIDELITY;

    private MemoryFidelity() {}

    public static double forPlayer(MinecraftServer server, UUID playerId) {
        PlayerBehavioralProfile profile = ComplexProfileStorage.get(server).find(playerId).orElse(null);
        // A player with no stored profile gets 0, even if the heatmaps hold data about them.
        if (profile == null) return 0;
        // Example: 2400 samples give 1 − e^−1 ≈ 0.632, and 4800 give ≈ 0.865.
        double observation = saturating(profile.observationSamples(), 2400);
        // The scale is 24,000 × 72 = 1,728,000 ticks of overworld game time.
        double age = saturating(server.m_129783_().m_46467_(), 24_000 * 72);
        double heat = 0;
        int dimensions = 0;
        for (ServerLevel level : server.m_129785_()) {
            ComplexHeatmapStorage storage = ComplexHeatmapStorage.get(level);
            // totalHeat covers the whole level, not just this player, so the heat term reflects
            // overall world activity.
            heat += saturating(storage.totalHeat(), 75_000);
            dimensions++;
        }
        // Averages across levels, and Math.max keeps the divisor at least 1.
        heat /= Math.max(1, dimensions);
        // The weights sum to 1.0, so the blend times MAX_FIDELITY tops out at MAX_FIDELITY. For
        // example, observation 0.632 with heat and age at 0 gives 0.316 × 0.92 ≈ 0.291.
        return Mth.m_14008_((observation * 0.5 + heat * 0.3 + age * 0.2) * MAX_FIDELITY, 0, MAX_FIDELITY);
    }

    public static double at(ServerLevel level, UUID playerId, ChunkPos chunk) {
        double personal = forPlayer(level.m_7654_(), playerId);
        double local = ComplexHeatmapStorage.get(level).getPlayerAffinity(playerId, chunk);
        // Example: personal 0.5 and local 1.0 give 0.35 + 0.3 = 0.65, which is then clamped to
        // MAX_FIDELITY.
        return Mth.m_14008_(personal * 0.7 + local * 0.3, 0, MAX_FIDELITY);
    }

    private static double saturating(long value, double scale) {
        // A negative value is raised to 0, giving 0, and the scale is floored at 1 so the division
        // never uses zero.
        return 1.0 - Math.exp(-Math.max(0, value) / Math.max(1.0, scale));
    }
}
