/*
 * Starts a reality slip with reason VOID_FALL when a player drops to a configured depth below
 * their level's m_141937_ value. A handler registered for the post-tick server event runs once per
 * server tick and checks each player in the server's m_6846_().m_11314_() list. For each player it
 * first applies void-fall protection, then tests eligibility and depth, then calls
 * SlipTransitionManager.startSlip. If that call fails, it starts the NaturalSlipCooldowns
 * countdown. RandomSlipTrigger reads the same countdown, so a failed attempt here also holds back
 * random slips.
 */
package dev.dorrario.dreamshift.slip.trigger;

import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class FallSlipTrigger {
    private FallSlipTrigger() {
    }

    public static void init() {
        // Registering on SERVER_POST makes tick run after every server tick, not only when a
        // player moves.
        TickEvent.SERVER_POST.register(FallSlipTrigger::tick);
    }

    /**
     * Applies the same two conditions the tick loop uses, but has no side effects, so callers can
     * preview the result without starting a slip or a cooldown.
     */
    public static boolean wouldTrigger(ServerPlayer player) {
        return canTrigger(player) && isPastVoidSlipY(player);
    }

    public static int getCooldownTicks(ServerPlayer player) {
        return NaturalSlipCooldowns.getTicks(player);
    }

    public static void startCooldown(ServerPlayer player) {
        NaturalSlipCooldowns.start(player);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            DreamshiftConfig config = DreamshiftConfig.get();
            // This runs before the eligibility check on purpose: a player already mid-slip fails
            // canTrigger because isShifting is true, so protection placed after the check would
            // never reach them.
            protectVoidFallTransition(player, config);

            if (!canTrigger(player) || !isPastVoidSlipY(player)) {
                continue;
            }

            boolean started = SlipTransitionManager.startSlip(player, SlipReason.VOID_FALL);
            // Without this cooldown, a player who stays below the threshold after a refused slip
            // would retry startSlip on every tick.
            if (!started) {
                startCooldown(player);
            }
        }
    }

    private static boolean canTrigger(ServerPlayer player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        // Every clause must hold. A cooldown counts as over once getTicks returns 0 or less, which
        // includes a player with no cooldown entry.
        return config.enableRealitySlips
                && config.enableDreamspaceTransitions
                && config.allowSlipFromVoid
                && minimumDayReached(player, config)
                && player.m_6084_()
                && !RealitySlipManager.isInDreamspace(player)
                && !SlipTransitionManager.isShifting(player)
                && getCooldownTicks(player) <= 0
                && RealitySlipManager.canSlip(player);
    }

    private static boolean minimumDayReached(ServerPlayer player, DreamshiftConfig config) {
        // Integer division truncates. With the level's m_46468_ value at 50000, this gives 2, so
        // minimumDaysBeforeSlip 2 passes and 3 fails.
        return (player.m_284548_().m_46468_() / 24000L) >= config.minimumDaysBeforeSlip;
    }

    private static boolean isPastVoidSlipY(ServerPlayer player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        // The limit is inclusive and moves with the margin. If m_141937_ returns -64 and
        // voidSlipYMargin is 10, the player triggers at -74 or lower.
        return player.m_20186_() <= player.m_284548_().m_141937_() - config.voidSlipYMargin;
    }

    // Halts downward motion and clears fall distance while a void-fall slip is in progress.
    private static void protectVoidFallTransition(ServerPlayer player, DreamshiftConfig config) {
        if (!config.preventVoidDeathDuringSlip || !player.m_6084_()) {
            return;
        }

        // Protection only applies while the active slip was started by a void fall and the player
        // is still at or below the trigger depth.
        if (SlipTransitionManager.getSlipReason(player) != SlipReason.VOID_FALL || !isPastVoidSlipY(player)) {
            return;
        }

        Vec3 movement = player.m_20184_();
        // Only a negative vertical component is replaced. Horizontal motion and any upward motion
        // are kept.
        if (movement.f_82480_ < 0.0) {
            player.m_20334_(movement.f_82479_, 0.0, movement.f_82481_);
        }
        // This call runs on every protected tick, whichever way the player is moving.
        player.m_183634_();
    }
}
