/*
 * Tracks which players currently pass through blocks, keyed by UUID in concurrent sets, and
 * answers the collision-bypass question for each entity. The setters fill the sets.
 * shouldBypassBlockCollisions reads the client sets on one side of the level check. On the other
 * side it combines the server drag set with SlipTransitionManager's own state.
 */
package dev.dorrario.dreamshift.slip;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class DreamshiftPhasingState {
    private static final Set<UUID> CLIENT_PHASING = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CLIENT_SCRIPTED_DRAGS = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> SERVER_SCRIPTED_DRAGS = ConcurrentHashMap.newKeySet();

    private DreamshiftPhasingState() {
    }

    public static void setClientPhasing(UUID playerId, boolean phasing) {
        if (phasing) {
            CLIENT_PHASING.add(playerId);
        } else {
            CLIENT_PHASING.remove(playerId);
        }
    }

    public static boolean isClientPhasing(UUID playerId) {
        return CLIENT_PHASING.contains(playerId);
    }

    public static void setClientScriptedDrag(UUID playerId, boolean dragging) {
        updateMembership(CLIENT_SCRIPTED_DRAGS, playerId, dragging);
    }

    public static void setServerScriptedDrag(UUID playerId, boolean dragging) {
        updateMembership(SERVER_SCRIPTED_DRAGS, playerId, dragging);
    }

    /**
     * Leaves both client sets untouched.
     */
    public static void clearServerScriptedDrags() {
        SERVER_SCRIPTED_DRAGS.clear();
    }

    /**
     * Null and non-player entities never bypass. On the client branch either phasing or a scripted
     * drag is enough. On the server branch only ServerPlayer instances are considered.
     */
    public static boolean shouldBypassBlockCollisions(Entity entity) {
        if (entity == null) {
            return false;
        }

        if (entity.m_9236_().m_5776_()) {
            if (entity instanceof Player player) {
                return CLIENT_PHASING.contains(player.m_20148_()) || CLIENT_SCRIPTED_DRAGS.contains(player.m_20148_());
            }
            return false;
        }

        if (entity instanceof ServerPlayer serverPlayer) {
            return SlipTransitionManager.isCollisionBypassActive(serverPlayer) || SERVER_SCRIPTED_DRAGS.contains(serverPlayer.m_20148_());
        }

        return false;
    }

    /**
     * Adding an id that is already present, or removing one that is absent, has no effect.
     */
    private static void updateMembership(Set<UUID> set, UUID playerId, boolean present) {
        if (present) {
            set.add(playerId);
        } else {
            set.remove(playerId);
        }
    }
}
