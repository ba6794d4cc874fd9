/*
 * Server-side scheduler that wraps a player's transfer in a client transition effect.
 * startDelayedTransfer sends the start and phasing packets, then stores a PendingTransfer keyed by
 * player UUID. Each SERVER_POST tick counts it down, runs the TransferAction, and on success
 * queues a mask end in PENDING_ENDS, which the second pass of the same tick sends. A thrown
 * exception, a false result or an expired watchdog all go through failPendingTransfer, which turns
 * phasing off, ends the mask and runs the optional restore action. Quit only purges a player's
 * entries; death and server stop also tell the client to end the effect.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class DreamshiftTransitionMaskManager {
    /**
     * With zero, a scheduled end fires on the first pass after scheduling, because 0 - 1 = -1 is
     * already at or below zero.
     */
    private static final int ARRIVAL_GRACE_TICKS = 0;
    private static final int GLITCH_PRE_TRANSFER_DELAY_TICKS = 8;
    /**
     * Floor for the watchdog; a pending transfer not performed within this many ticks is failed.
     */
    private static final int MAX_PENDING_TRANSFER_TICKS = 100;
    /**
     * Player UUID to ticks left before mask_end is sent; put replaces any countdown already stored
     * for the player.
     */
    private static final Map<UUID, Integer> PENDING_ENDS = new HashMap<>();
    /**
     * Holds at most one transfer per player, since each new put replaces the previous one.
     */
    private static final Map<UUID, PendingTransfer> PENDING_TRANSFERS = new HashMap<>();

    /**
     * Guards against registering the event handlers a second time.
     */
    private static boolean initialized;

    private DreamshiftTransitionMaskManager() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        TickEvent.SERVER_POST.register(DreamshiftTransitionMaskManager::tick);
        // Quit only drops state and sends no packets, because the player is leaving.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            PENDING_ENDS.remove(player.m_20148_());
            PENDING_TRANSFERS.remove(player.m_20148_());
        });
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                // Death ends the effect at once and drops any pending transfer without running its
                // transfer or failure action.
                endNow(player);
            }
            return EventResult.pass();
        });
        LifecycleEvent.SERVER_STOPPING.register(DreamshiftTransitionMaskManager::clear);
    }

    public static void start(ServerPlayer player) {
        // Clears a scheduled end so that it cannot close this new mask on a later tick.
        PENDING_ENDS.remove(player.m_20148_());
        DreamshiftNetwork.sendTransitionMaskStart(player);
        logDebug("Server sent Dreamshift transition mask_start to {}.", player.m_36316_().getName());
    }

    public static boolean startDelayedTransfer(
            ServerPlayer player,
            TransferAction transferAction,
            TransferFailureAction failureAction,
            String debugName
    ) {
        return startDelayedTransfer(player, transferAction, failureAction, debugName, DreamshiftTransitionVisual.MASK);
    }

    public static boolean startDelayedTransfer(
            ServerPlayer player,
            TransferAction transferAction,
            TransferFailureAction failureAction,
            String debugName,
            DreamshiftTransitionVisual visual
    ) {
        // A null player or action yields false with nothing sent or stored; failureAction may be
        // null and is then skipped on failure.
        if (player == null || transferAction == null) {
            return false;
        }

        UUID playerId = player.m_20148_();
        // Any earlier pending transfer for this player is discarded without running its transfer
        // or failure action.
        PENDING_ENDS.remove(playerId);
        PENDING_TRANSFERS.remove(playerId);
        DreamshiftNetwork.sendTransitionStart(player, visual);
        DreamshiftNetwork.sendPhasing(player, true);

        int configuredDelayTicks = DreamshiftConfig.get().preTransferMaskDelayTicks;
        // For example, a configured delay of 3 becomes 8 for GLITCH and stays 3 for MASK.
        int delayTicks = visual == DreamshiftTransitionVisual.GLITCH
                ? Math.max(configuredDelayTicks, GLITCH_PRE_TRANSFER_DELAY_TICKS)
                : configuredDelayTicks;
        // The watchdog is at least 20 ticks longer than the delay: a delay of 8 gives max(100, 28)
        // = 100, and a delay of 150 gives 170, so the delay always finishes before the watchdog
        // expires.
        int watchdogTicks = Math.max(MAX_PENDING_TRANSFER_TICKS, delayTicks + ARRIVAL_GRACE_TICKS + 20);
        PENDING_TRANSFERS.put(playerId, new PendingTransfer(delayTicks, watchdogTicks, transferAction, failureAction, debugName));
        logDebug(
                "Server sent Dreamshift {} transition_start to {} and will wait {} tick(s) before {}.",
                visual,
                player.m_36316_().getName(),
                delayTicks,
                debugName
        );
        return true;
    }

    public static void scheduleEndAfterArrival(ServerPlayer player) {
        // Overwrites any countdown already scheduled for the player.
        PENDING_ENDS.put(player.m_20148_(), ARRIVAL_GRACE_TICKS);
        logDebug(
                "Server scheduled Dreamshift transition mask_end for {} after {} arrival grace tick(s).",
                player.m_36316_().getName(),
                ARRIVAL_GRACE_TICKS
        );
    }

    public static void endNow(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        boolean removedPendingTransfer = PENDING_TRANSFERS.remove(playerId) != null;
        PENDING_ENDS.remove(playerId);
        // Phasing-off is sent only when a transfer was still pending, but mask_end is always sent.
        if (removedPendingTransfer) {
            DreamshiftNetwork.sendPhasing(player, false);
        }
        DreamshiftNetwork.sendTransitionMaskEnd(player);
        logDebug("Server sent Dreamshift transition mask_end to {}.", player.m_36316_().getName());
    }

    public static boolean isTransferPending(ServerPlayer player) {
        return PENDING_TRANSFERS.containsKey(player.m_20148_());
    }

    /**
     * Returns true for NEVER, false for ALWAYS, and for AUTO whatever
     * PortalCompatManager.isSeamlessPortalsAvailable() reports.
     */
    public static boolean shouldBypassForSlippagePortal() {
        return switch (DreamshiftConfig.get().legacyTransitionMaskMode()) {
            case NEVER -> true;
            case ALWAYS -> false;
            case AUTO -> PortalCompatManager.isSeamlessPortalsAvailable();
        };
    }

    private static void tick(MinecraftServer server) {
        // Transfers run first, so the end that a successful transfer schedules with zero grace is
        // sent by tickPendingEnds in the same tick.
        tickPendingTransfers(server);
        tickPendingEnds(server);
    }

    private static void tickPendingTransfers(MinecraftServer server) {
        if (PENDING_TRANSFERS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, PendingTransfer>> iterator = PENDING_TRANSFERS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingTransfer> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // An offline player's entry is dropped silently, and neither action runs.
            if (player == null) {
                iterator.remove();
                continue;
            }

            PendingTransfer pendingTransfer = entry.getValue();
            // The watchdog is decremented and checked before the delay, so an expired entry never
            // reaches stabilization or the action.
            int watchdogTicksRemaining = pendingTransfer.watchdogTicksRemaining() - 1;
            if (watchdogTicksRemaining <= 0) {
                iterator.remove();
                failPendingTransfer(player, pendingTransfer, "pending transfer watchdog expired", null);
                continue;
            }
            // Applied on every waiting tick, including the tick on which the action runs.
            stabilizePendingTransferPlayer(player);

            int delayTicksRemaining = pendingTransfer.delayTicksRemaining();
            // Trace with delay 3: tick 1 stores 2, tick 2 stores 1, tick 3 reaches 0 and falls
            // through to perform; a delay of 0 or less goes to the else branch and performs on the
            // first tick.
            if (delayTicksRemaining > 0) {
                delayTicksRemaining--;
                pendingTransfer = pendingTransfer.withCounters(delayTicksRemaining, watchdogTicksRemaining);
                if (delayTicksRemaining > 0) {
                    entry.setValue(pendingTransfer);
                    continue;
                }
            } else {
                pendingTransfer = pendingTransfer.withCounters(delayTicksRemaining, watchdogTicksRemaining);
            }

            // The entry is removed before the action runs, so isTransferPending is false during
            // the action and during failure handling.
            iterator.remove();
            performPendingTransfer(player, pendingTransfer);
        }
    }

    private static void tickPendingEnds(MinecraftServer server) {
        if (PENDING_ENDS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = PENDING_ENDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                iterator.remove();
                continue;
            }

            int ticksRemaining = entry.getValue() - 1;
            if (ticksRemaining <= 0) {
                DreamshiftNetwork.sendTransitionMaskEnd(player);
                logDebug("Server sent Dreamshift transition mask_end to {} after arrival grace.", player.m_36316_().getName());
                iterator.remove();
            } else {
                entry.setValue(ticksRemaining);
            }
        }
    }

    /**
     * Only RuntimeException is caught, and that path turns phasing off itself; otherwise phasing
     * is turned off first and then an end is scheduled or the failure path runs.
     */
    private static void performPendingTransfer(ServerPlayer player, PendingTransfer pendingTransfer) {
        logDebug("Server performing {} for {} after pre-transfer mask delay.", pendingTransfer.debugName(), player.m_36316_().getName());
        boolean transferred;
        try {
            transferred = pendingTransfer.transferAction().perform(player);
        } catch (RuntimeException exception) {
            failPendingTransfer(player, pendingTransfer, "transfer threw", exception);
            return;
        }

        DreamshiftNetwork.sendPhasing(player, false);
        if (transferred) {
            scheduleEndAfterArrival(player);
        } else {
            failPendingTransfer(player, pendingTransfer, "transfer returned false", null);
        }
    }

    /**
     * The reason string goes into the warning, with the exception's stack trace appended when one
     * is given.
     */
    private static void failPendingTransfer(
            ServerPlayer player,
            PendingTransfer pendingTransfer,
            String reason,
            RuntimeException exception
    ) {
        DreamshiftNetwork.sendPhasing(player, false);
        // The scheduled end is dropped because mask_end is sent immediately below.
        PENDING_ENDS.remove(player.m_20148_());
        DreamshiftNetwork.sendTransitionMaskEnd(player);
        if (exception == null) {
            Dreamshift.LOGGER.warn("Dreamshift {} failed for {}: {}.", pendingTransfer.debugName(), player.m_36316_().getName(), reason);
        } else {
            Dreamshift.LOGGER.warn("Dreamshift {} failed for {}: {}.", pendingTransfer.debugName(), player.m_36316_().getName(), reason, exception);
        }
        if (pendingTransfer.failureAction() != null) {
            // Exceptions from the restore action are logged and swallowed, so the tick loop goes
            // on with the other players.
            try {
                pendingTransfer.failureAction().restore(player);
            } catch (RuntimeException restoreException) {
                Dreamshift.LOGGER.warn("Dreamshift failed to restore {} after {} failure.", player.m_36316_().getName(), pendingTransfer.debugName(), restoreException);
            }
        }
    }

    /**
     * Called once per waiting tick, and only after the watchdog check passes, so a player whose
     * transfer was performed or abandoned is no longer touched.
     */
    private static void stabilizePendingTransferPlayer(ServerPlayer player) {
        player.m_6853_(false);
        player.m_183634_();
        player.m_20301_(player.m_6062_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    private static void clear(MinecraftServer server) {
        // The two key sets are merged so that a player present in both maps gets the packets only
        // once.
        Set<UUID> playerIds = new HashSet<>(PENDING_ENDS.keySet());
        playerIds.addAll(PENDING_TRANSFERS.keySet());
        for (UUID playerId : playerIds) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                continue;
            }
            // Phasing-off is sent to every online player in either map, including players who only
            // had a pending end.
            DreamshiftNetwork.sendPhasing(player, false);
            DreamshiftNetwork.sendTransitionMaskEnd(player);
        }
        PENDING_ENDS.clear();
        PENDING_TRANSFERS.clear();
    }

    private static void logDebug(String message, Object... args) {
        // Output requires both the config flag and the logger's debug level.
        if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
            Dreamshift.LOGGER.debug(message, args);
        }
    }

    @FunctionalInterface
    public interface TransferAction {
        boolean perform(ServerPlayer player);
    }

    @FunctionalInterface
    public interface TransferFailureAction {
        /**
         * Runs after a failed transfer; any RuntimeException it throws is logged and swallowed.
         */
        void restore(ServerPlayer player);
    }

    /**
     * The record is immutable, so the counters advance by storing the copy that withCounters
     * returns.
     */
    private record PendingTransfer(
            int delayTicksRemaining,
            int watchdogTicksRemaining,
            TransferAction transferAction,
            TransferFailureAction failureAction,
            String debugName
    ) {
        private PendingTransfer withCounters(int nextDelayTicksRemaining, int nextWatchdogTicksRemaining) {
            return new PendingTransfer(
                    nextDelayTicksRemaining,
                    nextWatchdogTicksRemaining,
                    transferAction,
                    failureAction,
                    debugName
            );
        }
    }
}
