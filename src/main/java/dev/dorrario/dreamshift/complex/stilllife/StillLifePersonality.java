/*
 * Builds a per-entity personality from a player's behavioural profile (or fixed defaults when
 * there is none) and uses it to pick intents. from derives intent weights, restlessness and
 * attention span, and create ranks the weights to find the dominant and secondary intents. choose
 * later draws intents with probability proportional to those weights. Both the ranking tie-break
 * and each draw go through the same seeded mix hash, so equal seeds give repeatable results.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

public record StillLifePersonality(
        Map<Intent, Integer> weights,
        Intent dominant,
        Intent secondary,
        double restlessness,
        double attentionSpan
) {

    public StillLifePersonality {
        // Map.copyOf gives an immutable copy that rejects null keys or values, so later changes to
        // the caller's map cannot alter the weights.
        weights = Map.copyOf(weights);
        restlessness = Mth.m_14008_(restlessness, 0.0, 1.0);
        attentionSpan = Mth.m_14008_(attentionSpan, 0.0, 1.0);
    }

    public static StillLifePersonality from(PlayerBehavioralProfile profile, long seed) {
        Map<Intent, Integer> weights = new EnumMap<>(Intent.class);
        // With no profile, the defaults total 100, so each value reads as a percentage, and
        // restlessness and attention span are fixed at 0.25 and 0.20.
        if (profile == null) {
            weights.put(Intent.PASSIVE, 40);
            weights.put(Intent.EXPLORE, 30);
            weights.put(Intent.BUILD, 10);
            weights.put(Intent.MINE, 10);
            weights.put(Intent.HUNT, 10);
            return create(weights, seed, 0.25, 0.20);
        }

        // The floor of 1 keeps every intent drawable and the weight total above zero.
        weights.put(Intent.BUILD, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.BUILDER)));
        weights.put(Intent.EXPLORE, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.EXPLORER)));
        weights.put(Intent.MINE, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.MINER)));
        weights.put(Intent.HUNT, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.HUNTER)));
        weights.put(Intent.PASSIVE, Math.max(1, profile.score(PlayerBehavioralProfile.Tendency.PASSIVE)));

        double restlessness = profile.activityRatio() * 0.30
                + profile.sprintRatio() * 0.45
                + profile.jumpFrequency() * 0.25;
        // Maturity rises toward 1 as samples grow, for example 1200 samples gives 1 - e^-1, about
        // 0.63.
        double observationMaturity = 1.0 - Math.exp(-profile.observationSamples() / 1200.0);
        double attentionSpan = 0.20 + observationMaturity * 0.40 + profile.interactionDensity() * 0.40;

        return create(weights, seed, restlessness, attentionSpan);
    }

    private static StillLifePersonality create(Map<Intent, Integer> weights, long seed,
                                               double restlessness, double attentionSpan) {
        // Ranks intents by descending weight; equal weights are ordered by a seeded hash of the
        // ordinal, and ties in that hash keep enum order.
        List<Intent> ranked = Arrays.stream(Intent.values())
                .sorted(Comparator
                        .comparingInt((Intent i) -> weights.getOrDefault(i, 0))
                        .reversed()
                        .thenComparingInt(i -> Math.floorMod(mix(seed, i.ordinal()), Intent.values().length)))
                .toList();
        return new StillLifePersonality(weights, ranked.get(0), ranked.get(1), restlessness, attentionSpan);
    }

    /**
     * Weighted draw in enum order, for example with the defaults a ticket of 75 passes BUILD,
     * EXPLORE, MINE and HUNT (65, 35, 25, 15) and lands on PASSIVE.
     */
    public Intent choose(long seed, int sequence) {
        int total = weights.values().stream().mapToInt(Integer::intValue).sum();
        int ticket = Math.floorMod(mix(seed, sequence), Math.max(1, total));
        for (Intent intent : Intent.values()) {
            ticket -= weights.getOrDefault(intent, 1);
            if (ticket < 0) return intent;
        }
        return Intent.PASSIVE;
    }

    // Deterministic hash of seed and sequence.
    private static int mix(long seed, int sequence) {
        long value = seed ^ (sequence * 0x9E3779B97F4A7C15L);
        value ^= value >>> 33;
        value *= -4417276706812531889L;
        value ^= value >>> 29;
        return (int) value;
    }

    /**
     * Declaration order sets both the draw order in choose and the ordinals fed to the tie-break
     * hash.
     */
    public enum Intent {
        BUILD, EXPLORE, MINE, HUNT, PASSIVE
    }
}
