package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {
    private static final double ATTACK_RANGE = 1.8;

    private static final Map<PlayerEncounterKey, EncounterSession> SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> DYSTOPIC_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> TIMEZONES_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> UNAUTHORIZED_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> HITCHHIKER_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> WHIRL_GAP_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> LOST_HOMES_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, StillLifeEscapeSession> STILL_LIFE_ESCAPE_SESSIONS = new HashMap<>();
    private static final Map<UUID, ResourceLocation> PENDING_UNAUTHORIZED_CHURCH_LECTERN = new HashMap<>();
    private static final Map<UUID, PendingDreamspaceExitDoor> PENDING_DREAMSPACE_EXIT_DOORS = new HashMap<>();
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<>();
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<>();
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE
    }

    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {}

    private static final class LostHomesPlayerState {
        private LostHomesPhase phase = LostHomesPhase.OPENING_THOUGHT;
        private int ticksRemaining;
        private boolean introMusicSuppressed;
        private boolean reachedTopFloor;
        private int stillLifeSoundStep;
        private StillLifeEntity stillLife;
        private int balconyTicks;
        private Vec3 balconyPullStart;
        private Vec3 balconyPullTarget;
        private Vec3 balconyReturnPos;
        private float balconyReturnYaw;
        private float balconyReturnPitch;
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        private LostHomesPlayerState(int openingTooltipTicks) {
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        private void discardStillLife() {
            if (stillLife != null && !stillLife.m_213877_()) {
                stillLife.m_146870_();
            }
            stillLife = null;
        }
    }

    private static final class StillLifeEscapePlayerState {
        private double lastY;
        private boolean snatching;
        private int ticksElapsed;
        private Vec3 start;
        private Vec3 yankTarget;
        private Vec3 snatchTarget;
        private Vec3 safePosition;
        private boolean originalNoGravity;

        private StillLifeEscapePlayerState(double lastY) {
            this.lastY = lastY;
        }
    }

    private static final class StillLifeEscapeSession {
        private final ResourceLocation worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(ResourceLocation worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

    private static void tickPinkLoneHouseDreamcatcher(ServerPlayer player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        // A missing or removed dreamcatcher ends the encounter with no hit applied.
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, 0.35);
        if (!isWithinAttackRange(dreamcatcher, player, ATTACK_RANGE)) {
            return;
        }

        // Caps damage at health minus 1 so the hit can never kill: at 5.0 health and 8.0 damage it
        // deals 4.0; at 1.0 health or below it deals nothing.
        float nonLethalDamage = Math.min(encounter.damage(), Math.max(0.0F, player.m_21223_() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.m_6469_(player.m_269291_().m_269333_(dreamcatcher), nonLethalDamage);
        }
        // Marks the player's motion as changed so the knockback or velocity from the hit is pushed
        // to the client before the return from dreamspace.
        player.f_19864_ = true;
        session.hitApplied = true;
        session.phase = EncounterPhase.COMPLETE;
        // Runs last, after the session is marked COMPLETE, so the orphan sweep can drop the
        // session once the dreamcatcher is gone.
        RealitySlipManager.returnFromDreamspace(player);
    }

    private static void facePlayer(DreamspaceObserverEntity observer, ServerPlayer player) {
        Vec3 delta = player.m_20182_().m_82546_(observer.m_20182_());
        // atan2(z, x) gives the heading in the XZ plane; subtracting 90 degrees turns it into the
        // entity yaw convention, where yaw 0 faces +Z. Example: a player due +Z gives atan2(1, 0)
        // = 90, so yaw is 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.m_7094_(), delta.m_7096_())) - 90.0);
        // Body, head and rotation yaw all get the same value so the observer does not show its
        // head turned away from its body.
        observer.m_146922_(yaw);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
    }

    /**
     * Drops the Y component but keeps X and Z, so distances and directions built from the result
     * ignore height.
     */
    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.m_7096_(), 0.0, vector.m_7094_());
    }

    /**
     * Per-player sessions are only removed once COMPLETE with no live managed entity; a player
     * leaving is handled by clearPlayer instead.
     */
    private static void tickOrphanedSessions() {
        java.util.Iterator<EncounterSession> iterator = SESSIONS.values().iterator();
        while (iterator.hasNext()) {
            EncounterSession session = iterator.next();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
            }
        }
    }

    /**
     * Shared sessions are keyed by dimension, so an empty dimension discards the observer and
     * drops the session even if it is not finished.
     */
    private static void tickOrphanedDystopicSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = DYSTOPIC_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
            } else if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                iterator.remove();
            }
        }
    }

    private static void tickOrphanedTimezonesSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = TIMEZONES_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
                continue;
            }
            if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                iterator.remove();
                continue;
            }
            // When the target left the dimension, a new target is only chosen while the
            // dreamcatcher is still alive; otherwise the session falls back to the observer idle
            // phase.
            if (session.currentTargetPlayerId != null && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                session.currentTargetPlayerId = null;
                if (session.dreamcatcher == null || session.dreamcatcher.m_213877_()) {
                    session.phase = EncounterPhase.TIMEZONES_OBSERVER_IDLE;
                } else {
                    // If no other player is in the dimension, the target stays null and the phase
                    // is left unchanged.
                    ServerPlayer next = firstPlayerInDimension(server, entry.getKey().dimension());
                    if (next != null) {
                        session.currentTargetPlayerId = next.m_20148_();
                        // The new target must be hit afresh, so hitApplied is reset and the
                        // dreamcatcher waits again to be looked at.
                        session.hitApplied = false;
                        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
                    }
                }
            }
        }
    }

    private static void tickOrphanedUnauthorizedSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = UNAUTHORIZED_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
                continue;
            }
            if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                // The saved no-gravity flags are dropped with the session, so they are never
                // restored for anyone afterward.
                session.spectatorOriginalNoGravity.clear();
                iterator.remove();
                continue;
            }
            if (session.currentTargetPlayerId != null && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                // Retargets to the first player still in the dimension; with none left the session
                // goes back to idle instead of staying bound to a missing player.
                ServerPlayer next = firstPlayerInDimension(server, entry.getKey().dimension());
                session.currentTargetPlayerId = next == null ? null : next.m_20148_();
                if (next == null) {
                    session.resetToIdle();
                    continue;
                }
                // The attack resumes against the new target only while the dreamcatcher is alive;
                // otherwise the session resets to idle.
                if (session.dreamcatcher != null && !session.dreamcatcher.m_213877_()) {
                    session.hitApplied = false;
                    session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
                } else {
                    session.resetToIdle();
                }
            }
        }
    }

    private static void tickOrphanedHitchhikerSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = HITCHHIKER_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            EncounterSession session = entry.getValue();
            if (session.phase == EncounterPhase.COMPLETE && !session.hasActiveManagedEntity()) {
                iterator.remove();
                continue;
            }
            if (!hasPlayerInDimension(server, entry.getKey().dimension())) {
                session.discardObserver();
                iterator.remove();
                continue;
            }
            if (session.currentTargetPlayerId != null
                    && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                ServerPlayer next = firstPlayerInDimension(server, entry.getKey().dimension());
                session.currentTargetPlayerId = next == null ? null : next.m_20148_();
                if (next == null) {
                    session.resetToIdle();
                    continue;
                }
                // During a chase, the new target is shown its distance right away, rounded up and
                // at least 1. A distance of 0.4 shows 1 and 3.2 shows 4.
                if (session.phase == EncounterPhase.HITCHHIKER_CHASE
                        && session.observer != null
                        && !session.observer.m_213877_()) {
                    double distance = session.observer.m_20182_().m_82554_(next.m_20182_());
                    session.hitchhikerDisplayedDistance = Math.max(1, (int) Math.ceil(distance));
                    sendHitchhikerDistanceOverlay(next, session.hitchhikerDisplayedDistance);
                }
            }
        }
    }

    /**
     * Whirl gap and lost homes sessions have no COMPLETE check here; they live until their
     * dimension holds no players.
     */
    private static void tickOrphanedWhirlGapSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = WHIRL_GAP_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            if (hasPlayerInDimension(server, entry.getKey().dimension())) {
                continue;
            }
            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    private static void tickOrphanedLostHomesSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, EncounterSession>> iterator = LOST_HOMES_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, EncounterSession> entry = iterator.next();
            if (hasPlayerInDimension(server, entry.getKey().dimension())) {
                continue;
            }
            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    /**
     * Unlike the other sweeps, this counts only living players who are not spectators, so a
     * dimension holding only spectators still resets the escape.
     */
    private static void tickOrphanedStillLifeEscapeSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, StillLifeEscapeSession>> iterator =
                STILL_LIFE_ESCAPE_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, StillLifeEscapeSession> entry = iterator.next();
            if (hasStillLifeEscapeParticipant(server, entry.getKey().dimension())) {
                continue;
            }
            // The reset happens before removal so that drag flags and the still life's pose are
            // restored while the session state is still reachable.
            resetStillLifeEscape(server, entry.getKey(), entry.getValue());
            iterator.remove();
        }
    }

    private static boolean hasStillLifeEscapeParticipant(MinecraftServer server, ResourceKey<Level> dimension) {
        ServerLevel level = server.m_129880_(dimension);
        return level != null && level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_());
    }

    private static void resetStillLifeEscape(
            MinecraftServer server,
            DystopicEncounterKey key,
            StillLifeEscapeSession session
    ) {
        // Set first so anything reading the session during cleanup sees it as finished.
        session.phase = StillLifeEscapePhase.COMPLETE;
        for (java.util.Map.Entry<UUID, StillLifeEscapePlayerState> entry : session.players.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) {
                // Online players get the full drag cancel and guidance clear. Offline players can
                // only have their scripted-drag flag reset by UUID.
                cancelStillLifeEscapeDrag(player, entry.getValue(), false);
                clearTaskGuidance(player);
            } else {
                DreamshiftPhasingState.setServerScriptedDrag(entry.getKey(), false);
            }
        }
        session.players.clear();
        ServerLevel level = server.m_129880_(key.dimension());
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, session.worldId);
        // The player state is already cleared above, so a missing level or world skips only the
        // pose restore.
        if (level == null || world.isEmpty()) {
            return;
        }
        DreamspaceWorld.AuthoredStillLife authored = findAuthoredStillLifeMetadata(world.get(), session.stillLifeId);
        StillLifeEntity stillLife = findAuthoredStillLife(level, session.worldId, session.stillLifeId);
        // The pose is restored only when both the live entity and its authored metadata are found.
        if (stillLife != null && authored != null) {
            resetAuthoredStillLifePose(stillLife, authored);
        }
    }

    private static DreamspaceWorld.AuthoredStillLife findAuthoredStillLifeMetadata(
            DreamspaceWorld world,
            String stillLifeId
    ) {
        // Takes the first authored entry with a matching id, or null when none matches.
        return world.authoredStillLifes().stream()
                .filter(candidate -> candidate.id().equals(stillLifeId))
                .findFirst()
                .orElse(null);
    }

    private static void resetAuthoredStillLifePose(
            StillLifeEntity stillLife,
            DreamspaceWorld.AuthoredStillLife authored
    ) {
        if (authored == null) {
            return;
        }
        // Turns off the chase and eye reveal before teleporting, so the entity returns to its
        // authored spot in a dormant state with zero velocity.
        stillLife.setScriptedChaseActive(false);
        stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.OFF);
        stillLife.m_20331_(false);
        // Sets the entity back under authored-encounter control, ready for the next escape.
        stillLife.setAuthoredEncounterControlled(true);
        stillLife.m_7678_(
                authored.position().m_7096_(),
                authored.position().m_7098_(),
                authored.position().m_7094_(),
                authored.yaw(),
                authored.pitch()
        );
        stillLife.m_5616_(authored.yaw());
        stillLife.m_5618_(authored.yaw());
        stillLife.m_20256_(Vec3.f_82478_);
    }

    /**
     * Compares with the player's current level, so a player who moved to another dimension no
     * longer counts.
     */
    private static boolean hasPlayerInDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_().equals(dimension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null target never matches any player.
     */
    private static boolean isCurrentTarget(ServerPlayer player, EncounterSession session) {
        return session.currentTargetPlayerId != null && session.currentTargetPlayerId.equals(player.m_20148_());
    }

    private static boolean targetIsInDimension(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        return player != null && player.m_284548_().m_46472_().equals(dimension);
    }

    /**
     * Returns the first match in player-list order, so the choice is deterministic only as far as
     * that order is.
     */
    private static ServerPlayer firstOtherPlayerInDimension(MinecraftServer server, ResourceKey<Level> dimension, UUID excludedPlayerId) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_20148_().equals(excludedPlayerId) && player.m_284548_().m_46472_().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    private static ServerPlayer firstPlayerInDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Clears everything that needs the live player object, then falls through to the UUID overload
     * for the map-keyed state.
     */
    private static void clearPlayer(ServerPlayer player) {
        InstantLnEncounterFlow.clearPlayer(player);
        clearTaskGuidance(player);
        clearUnscriptedGuidance(player);
        clearArrivalTooltip(player);
        clearSharedPlayerState(player);
        clearStillLifeEscapePlayer(player);
        clearPlayer(player.m_20148_());
    }

    private static void clearPlayer(UUID playerId) {
        DystopianStudioEncounterFlow.clearPlayer(playerId);
        DystopicUpbringEncounterFlow.clearPlayer(playerId);
        UnifiedOblivionEncounterFlow.clearPlayer(playerId);
        InstantLnEncounterFlow.clearPlayer(playerId);
        PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(playerId);
        PENDING_DREAMSPACE_EXIT_DOORS.remove(playerId);
        ACTIVE_TASK_GUIDANCE.remove(playerId);
        UNSCRIPTED_GUIDANCE_REMAINING.remove(playerId);
        ARRIVAL_TOOLTIPS.clear(playerId);
        // Shared whirl gap sessions stay alive; only this player's tooltip, message and focus
        // entries are removed.
        for (EncounterSession session : WHIRL_GAP_SESSIONS.values()) {
            session.whirlGapTooltipRemaining.remove(playerId);
            session.whirlGapMessagedPlayers.remove(playerId);
            if (playerId.equals(session.whirlGapFocusPlayerId)) {
                session.whirlGapFocusPlayerId = null;
            }
        }
        // Each player owns their own still life copy in lost homes, so it is discarded with their
        // state.
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.remove(playerId);
            if (state != null) {
                state.discardStillLife();
            }
        }
        for (StillLifeEscapeSession session : STILL_LIFE_ESCAPE_SESSIONS.values()) {
            session.players.remove(playerId);
            // Resetting the retarget countdown to 0 lets a new target be picked on the next tick
            // instead of waiting out the old timer.
            if (playerId.equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
        // Always cleared, even when no session referenced the player, so a stale drag flag cannot
        // outlive the player.
        DreamshiftPhasingState.setServerScriptedDrag(playerId, false);
        // Per-player sessions are discarded along with their observer, so no entity is left behind
        // without an owner.
        SESSIONS.entrySet().removeIf(entry -> {
            if (!entry.getKey().playerId().equals(playerId)) {
                return false;
            }
            entry.getValue().discardObserver();
            return true;
        });
    }

    /**
     * Restores spectator and flight flags in every shared session type before the per-player maps
     * are cleared.
     */
    private static void clearSharedPlayerState(ServerPlayer player) {
        restoreSpectatorIfNeeded(player, TIMEZONES_SESSIONS);
        restoreSpectatorIfNeeded(player, UNAUTHORIZED_SESSIONS);
        restoreSpectatorIfNeeded(player, DYSTOPIC_SESSIONS);
        restoreLostHomesPlayerFlags(player);
    }

    private static void clearLostHomesPlayer(ServerPlayer player) {
        // The flags must be restored first, because restoring reads balconyOriginalNoGravity from
        // the state that the loop below removes.
        restoreLostHomesPlayerFlags(player);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.remove(player.m_20148_());
            if (state != null) {
                state.discardStillLife();
            }
        }
    }

    private static void restoreLostHomesPlayerFlags(ServerPlayer player) {
        // The client is told to stop the drag even when no balcony pull is running, so calling
        // this more than once is harmless.
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.get(player.m_20148_());
            // A null saved value means no pull changed gravity, so nothing is restored; it is set
            // back to null so the restore runs only once.
            if (state != null && state.balconyOriginalNoGravity != null) {
                player.m_20242_(state.balconyOriginalNoGravity);
                state.balconyOriginalNoGravity = null;
                player.m_20256_(Vec3.f_82478_);
                // Resets fall distance so releasing the pull mid-air does not bring fall damage
                // from the scripted movement.
                player.m_183634_();
                player.f_19864_ = true;
            }
        }
    }

}
