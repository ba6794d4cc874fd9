/*
 * Rebuilds a block map with seeded losses, sideways shifts and extra copies whose amount depends
 * on the blend and fidelity, leaving protected positions untouched. Each position's roll comes
 * only from the seed, its coordinates and a salt, so the same inputs always give the same result.
 * Shifted and copied blocks are kept inside the source's bounding box.
 */
package dev.dorrario.dreamshift.complex.reconstruction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

/** Produces a deterministic, partial, and intentionally imperfect memory-derived structure. */
public final class MemoryReconstructor {
    private MemoryReconstructor() {}

    public static Map<BlockPos, BlockState> reconstruct(Map<BlockPos, BlockState> source, Set<BlockPos> protectedPositions,
                                                        long seed, double fidelity, FamiliarGenerationRequest.Blend blend) {
        // LEGACY blends and fidelity below 0.20 skip distortion and return the source unchanged.
        if (blend == FamiliarGenerationRequest.Blend.LEGACY || fidelity < 0.20D) return Map.copyOf(source);
        int minX = source.keySet().stream().mapToInt(Vec3i::m_123341_).min().orElse(Integer.MIN_VALUE);
        int maxX = source.keySet().stream().mapToInt(Vec3i::m_123341_).max().orElse(Integer.MAX_VALUE);
        int minY = source.keySet().stream().mapToInt(Vec3i::m_123342_).min().orElse(Integer.MIN_VALUE);
        int maxY = source.keySet().stream().mapToInt(Vec3i::m_123342_).max().orElse(Integer.MAX_VALUE);
        int minZ = source.keySet().stream().mapToInt(Vec3i::m_123343_).min().orElse(Integer.MIN_VALUE);
        int maxZ = source.keySet().stream().mapToInt(Vec3i::m_123343_).max().orElse(Integer.MAX_VALUE);
        double boundedFidelity = Math.min(0.92D, Math.max(0D, fidelity));
        double styleErrorMultiplier = switch (blend) { case FRAGMENT -> 1.25D; case HYBRID -> 1D; case HEAVY -> 0.82D; default -> 1D; };
        double omission = switch (blend) { case FRAGMENT -> 0.52D; case HYBRID -> 0.24D; case HEAVY -> 0.06D; default -> 0D; };
        // Because fidelity is capped at 0.92, errorRate never drops below 0.08, and it reaches at
        // most 0.32 × 1.25 = 0.40 for FRAGMENT at zero fidelity.
        double errorRate = Math.max(1D - 0.92D, 0.32D * (1D - boundedFidelity) * styleErrorMultiplier);
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        source.forEach((pos, state) -> {
            if (protectedPositions.contains(pos)) { result.put(pos, state); return; }
            // One roll from 0 to 9999 picks each block's fate. For HYBRID at fidelity 0.5
            // (errorRate 0.16), rolls below 2400 are dropped, 2400–2719 are shifted, rolls above
            // 9680 also get a copy beside them, and rolls above 9888 a copy above when the source
            // y exceeds 65.
            int roll = Math.floorMod(mix(seed, pos, 0), 10_000);
            if (roll < omission * 10_000D) return;
            if (roll < errorRate * 3_000D) return;
            BlockPos destination = pos;
            // Shifts move the block 1 to 3 along +x or +z, with axis and distance chosen by
            // separate salts.
            if (roll < Math.max(omission * 10_000D, errorRate * 3_000D) + errorRate * 2_000D) {
                int axis = Math.floorMod(mix(seed, pos, 1), 2);
                int distance = 1 + Math.floorMod(mix(seed, pos, 2), 3);
                destination = axis == 0 ? pos.m_7918_(distance, 0, 0) : pos.m_7918_(0, 0, distance);
            }
            // A shift is undone if it would land on a protected position or leave the bounding
            // box; a later put can still overwrite a block already placed at the same spot.
            if (protectedPositions.contains(destination)) destination = pos;
            if (destination.m_123341_() < minX || destination.m_123341_() > maxX || destination.m_123342_() < minY
                    || destination.m_123342_() > maxY || destination.m_123343_() < minZ || destination.m_123343_() > maxZ) destination = pos;
            result.put(destination, state);
            if (roll > 10_000D - errorRate * 2_000D) {
                int axis = Math.floorMod(mix(seed, pos, 3), 2);
                BlockPos duplicate = axis == 0 ? destination.m_7918_(1,0,0) : destination.m_7918_(0,0,1);
                // putIfAbsent keeps copies from replacing blocks already in the result.
                if (inside(duplicate, minX,maxX,minY,maxY,minZ,maxZ) && !protectedPositions.contains(duplicate)) result.putIfAbsent(duplicate, state);
            }
            if (roll > 10_000D - errorRate * 700D && pos.m_123342_() > 65) {
                BlockPos above = destination.m_7494_();
                if (inside(above, minX,maxX,minY,maxY,minZ,maxZ) && !protectedPositions.contains(above)) result.putIfAbsent(above, state);
            }
        });
        return result;
    }

    private static int mix(long seed, BlockPos pos, int salt) {
        // Hashes the seed, pos.m_121878_() and a salt-scaled constant with multiply-xorshift
        // steps; the int may be negative, which is why callers use Math.floorMod.
        long value = seed ^ pos.m_121878_() ^ (salt * 0x9E3779B97F4A7C15L);
        value ^= value >>> 33; value *= 0xFF51AFD7ED558CCDL; value ^= value >>> 33;
        return (int)value;
    }
    private static boolean inside(BlockPos pos, int minX,int maxX,int minY,int maxY,int minZ,int maxZ) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX && pos.m_123342_() >= minY && pos.m_123342_() <= maxY &&
                pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ;
    }
}
