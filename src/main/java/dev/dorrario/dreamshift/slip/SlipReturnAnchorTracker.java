/*
 * Keeps an in-memory, per-player record of the last position that passed the canCapture checks,
 * for use as a return point outside any Dreamspace dimension. Once init has registered its
 * handlers, each server post tick refreshes the record for every player who passes canCapture.
 * Quitting drops that player's entry, and server stopping clears the map. resolve prefers the live
 * position, then a recorded one in the player's current dimension, and finally a position searched
 * by DreamspaceSafety. Nothing here is written to disk.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceSafety;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SlipReturnAnchorTracker {
    /**
     * Updated from the tick handler, the quit handler and resolve; entries last only while the
     * player stays connected and the server runs.
     */
    private static final Map<UUID, RealitySlipManager.ReturnTarget> LAST_SAFE_POSITIONS = new HashMap<>();

    private SlipReturnAnchorTracker() {
    }

    /**
     * Nothing is recorded until this has registered the tick handler.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(SlipReturnAnchorTracker::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> LAST_SAFE_POSITIONS.remove(player.m_20148_()));
        LifecycleEvent.SERVER_STOPPING.register(server -> LAST_SAFE_POSITIONS.clear());
    }

    /**
     * Capturing here also refreshes the map, so a later get in the same dimension returns this
     * same target.
     */
    public static RealitySlipManager.ReturnTarget resolve(ServerPlayer player) {
        if (canCapture(player)) {
            RealitySlipManager.ReturnTarget current = RealitySlipManager.ReturnTarget.current(player);
            LAST_SAFE_POSITIONS.put(player.m_20148_(), current);
            return current;
        }

        // The lookup is tied to the player's current dimension, so a position recorded elsewhere
        // is ignored.
        Optional<RealitySlipManager.ReturnTarget> tracked = get(player.m_20148_(), player.m_284548_().m_46472_());
        if (tracked.isPresent()) {
            return tracked.get();
        }

        // As a last resort, DreamspaceSafety searches near the current position, and the raw
        // position is used if it finds nothing. The player's current rotation is kept either way.
        Vec3 safePosition = DreamspaceSafety.findSafeReturnPosition(player.m_284548_(), player, player.m_20182_())
                .orElse(player.m_20182_());
        return new RealitySlipManager.ReturnTarget(
                player.m_284548_().m_46472_().m_135782_(),
                safePosition.m_7096_(),
                safePosition.m_7098_(),
                safePosition.m_7094_(),
                player.m_146908_(),
                player.m_146909_()
        );
    }

    static Optional<RealitySlipManager.ReturnTarget> get(UUID playerId, ResourceKey<Level> dimension) {
        RealitySlipManager.ReturnTarget target = LAST_SAFE_POSITIONS.get(playerId);
        if (target == null || !target.dimension().equals(dimension.m_135782_())) {
            return Optional.empty();
        }
        return Optional.of(target);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (canCapture(player)) {
                LAST_SAFE_POSITIONS.put(
                    player.m_20148_(),
                    RealitySlipManager.ReturnTarget.current(player)
                );
            }
        }
    }

    /**
     * Every check must pass, and Dreamspace dimensions are excluded, so stored targets never point
     * into one. For the height range, feet y at 10.0 with height 1.8 gives 11.8, which must stay
     * below m_151558_. The last two checks test the player's bounding box against the level.
     */
    private static boolean canCapture(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 position = player.m_20182_();

        if (!player.m_6084_()
            || player.m_5833_()
            || DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())
            || !player.m_20096_()
            || !isFinite(position)
            || position.m_7098_() < level.m_141937_()
            || position.m_7098_() + player.m_20206_() >= level.m_151558_()
            || !level.m_6857_().m_61937_(player.m_20183_())) {
            return false;
        }

        AABB bounds = player.m_20191_();
        return level.m_45756_(player, bounds)
            && !level.m_46855_(bounds);
    }

    /**
     * Rejects NaN and infinite coordinates.
     */
    private static boolean isFinite(Vec3 position) {
        return Double.isFinite(position.m_7096_())
            && Double.isFinite(position.m_7098_())
            && Double.isFinite(position.m_7094_());
    }
}
