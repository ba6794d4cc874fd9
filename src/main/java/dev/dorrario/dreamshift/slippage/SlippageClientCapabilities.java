/*
 * Tracks, by UUID, the players whose clients asked to suppress seamless slippage portals, in one
 * concurrent set that every method shares. init registers cleanup that removes a player when they
 * quit and clears the set when the server stops. When a player is added for the first time, the
 * request is logged and SlippageManager removes existing seamless portals. Suppression stays
 * active while any listed player is online.
 */
package dev.dorrario.dreamshift.slippage;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SlippageClientCapabilities {
    private static final Set<UUID> SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS = ConcurrentHashMap.newKeySet();
    private static boolean initialized;

    private SlippageClientCapabilities() {
    }

    public static void init() {
        // The plain boolean guard stops repeated init calls from registering the listeners again.
        if (initialized) {
            return;
        }
        initialized = true;

        PlayerEvent.PLAYER_QUIT.register(player -> SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.remove(player.m_20148_()));
        LifecycleEvent.SERVER_STOPPING.register(server -> SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.clear());
    }

    public static void setSuppressSeamlessSlippagePortals(ServerPlayer player, boolean suppress) {
        // add and remove report whether the set changed, so a repeated suppress request neither
        // logs again nor triggers another portal removal.
        boolean changed = suppress
                ? SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.add(player.m_20148_())
                : SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.remove(player.m_20148_());
        if (changed && suppress) {
            Dreamshift.LOGGER.info(
                    "Client {} requested legacy slippage entry; seamless Immersive Portals slippages are disabled while that client is online.",
                    player.m_36316_().getName());
            SlippageManager.removeSeamlessPortalsForLegacyClients(player.m_20194_());
        }
    }

    public static boolean shouldSuppressSeamlessSlippagePortals(MinecraftServer server) {
        // A null server or an empty set returns false without walking the player list.
        if (server == null || SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.isEmpty()) {
            return false;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.contains(player.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    public static boolean playerRequestedSeamlessSuppress(ServerPlayer player) {
        return player != null && SUPPRESS_SEAMLESS_SLIPPAGE_PORTALS.contains(player.m_20148_());
    }
}
