/*
 * Gives each online player a periodic chance of a reality slip with reason RANDOM. A per-player
 * counter goes up by one each server tick. When it reaches randomSlipRollIntervalTicks, it resets
 * and one roll is made, provided the player is eligible. Eligibility includes everything the fall
 * trigger checks, plus two more: m_20096_ must be true and m_5833_ must be false. A successful
 * roll calls SlipTransitionManager.startSlip. If that call fails, the shared NaturalSlipCooldowns
 * countdown starts. wouldTrigger reports eligibility only, ignoring both the interval and the
 * roll.
 */
package dev.dorrario.dreamshift.slip.trigger;

import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RandomSlipTrigger {
    private static final Random RANDOM = new Random();
    /**
     * Holds the number of ticks since each player's last roll, keyed by UUID.
     */
    private static final Map<UUID, Integer> ROLL_COUNTERS = new HashMap<>();

    private RandomSlipTrigger() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(RandomSlipTrigger::tick);
    }

    public static boolean wouldTrigger(ServerPlayer player) {
        return canTrigger(player, DreamshiftConfig.get());
    }

    private static void tick(MinecraftServer server) {
        DreamshiftConfig config = DreamshiftConfig.get();
        int rollInterval = config.randomSlipRollIntervalTicks;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();
            int counter = ROLL_COUNTERS.getOrDefault(playerId, 0) + 1;

            // With an interval of 100, counts 1 to 99 are stored and the 100th tick rolls. An
            // interval of 1 or less rolls on every tick.
            if (counter < rollInterval) {
                ROLL_COUNTERS.put(playerId, counter);
                continue;
            }

            // The reset happens before the eligibility check, so a player who is ineligible at
            // roll time waits a full interval before the next roll.
            ROLL_COUNTERS.put(playerId, 0);

            if (!canTrigger(player, config)) {
                continue;
            }

            // Base chance 0.05 with multiplier 2 gives 0.1 per roll. Any product above 1 is
            // capped, and 1.0 always passes because nextDouble returns values below 1.
            double chance = Math.min(1.0, config.randomSlipBaseChance * config.slipChanceMultiplier);
            if (RANDOM.nextDouble() > chance) {
                continue;
            }

            boolean started = SlipTransitionManager.startSlip(player, SlipReason.RANDOM);
            // A refused slip starts the shared cooldown, which also blocks the fall trigger until
            // it ends.
            if (!started) {
                NaturalSlipCooldowns.start(player);
            }
        }
    }

    private static boolean canTrigger(ServerPlayer player, DreamshiftConfig config) {
        return config.enableRealitySlips
                && config.enableDreamspaceTransitions
                && config.allowSlipFromRandom
                && minimumDayReached(player, config)
                && player.m_6084_()
                && player.m_20096_()
                && !player.m_5833_()
                && !RealitySlipManager.isInDreamspace(player)
                && !SlipTransitionManager.isShifting(player)
                && NaturalSlipCooldowns.getTicks(player) <= 0
                && RealitySlipManager.canSlip(player);
    }

    private static boolean minimumDayReached(ServerPlayer player, DreamshiftConfig config) {
        return (player.m_284548_().m_46468_() / 24000L) >= config.minimumDaysBeforeSlip;
    }
}
