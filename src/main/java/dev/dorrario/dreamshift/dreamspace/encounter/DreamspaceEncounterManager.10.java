package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {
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

    private static void clearStillLifeEscapePlayer(ServerPlayer player) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        // Dropping the server-side drag flag first keeps it from lingering even when the player is
        // in no escape session.
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        // A player may sit in several escape sessions, so every session is scanned rather than
        // stopping at the first match.
        for (StillLifeEscapeSession session : STILL_LIFE_ESCAPE_SESSIONS.values()) {
            StillLifeEscapePlayerState state = session.players.remove(player.m_20148_());
            if (state == null) {
                continue;
            }
            // Gravity and velocity are only touched when a snatch was in progress, since only then
            // was the saved noGravity value captured and overridden.
            if (state.snatching) {
                player.m_20242_(state.originalNoGravity);
                player.m_20256_(Vec3.f_82478_);
                // Resets accumulated fall distance so the player takes no fall damage from the
                // yank once gravity returns.
                player.m_183634_();
                // Forces the motion change to be sent to the client so the zeroed velocity takes
                // effect there too.
                player.f_19864_ = true;
            }
            // Losing the current target leaves the session without one, and a zero retarget
            // countdown lets a new target be picked on the next pass.
            if (player.m_20148_().equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
    }

    /**
     * Restores gravity for a player who was held as a spectator in any of the given sessions;
     * removing the entry makes a second call a no-op.
     */
    private static void restoreSpectatorIfNeeded(ServerPlayer player,
            Map<DystopicEncounterKey, EncounterSession> sessions) {
        for (EncounterSession session : sessions.values()) {
            Boolean originalNoGravity = session.spectatorOriginalNoGravity.remove(player.m_20148_());
            // A null value means the player was never captured in this session, so their gravity
            // is left unchanged.
            if (originalNoGravity != null) {
                player.m_20242_(originalNoGravity);
                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
                player.f_19864_ = true;
            }
        }
    }

    /**
     * Tears down all encounter state for the server; every session map drops its entities before
     * being cleared so no observers or legs stay in the world.
     */
    private static void clear(MinecraftServer server) {
        DystopianStudioEncounterFlow.clear();
        DystopicUpbringEncounterFlow.clear();
        UnifiedOblivionEncounterFlow.clear();
        // Only this flow takes the server, which it needs for its own teardown.
        InstantLnEncounterFlow.clear(server);
        SESSIONS.values().forEach(EncounterSession::discardObserver);
        SESSIONS.clear();
        DYSTOPIC_SESSIONS.values().forEach(EncounterSession::discardObserver);
        DYSTOPIC_SESSIONS.clear();
        TIMEZONES_SESSIONS.values().forEach(EncounterSession::discardObserver);
        TIMEZONES_SESSIONS.clear();
        UNAUTHORIZED_SESSIONS.values().forEach(EncounterSession::discardObserver);
        UNAUTHORIZED_SESSIONS.clear();
        HITCHHIKER_SESSIONS.values().forEach(EncounterSession::discardObserver);
        HITCHHIKER_SESSIONS.clear();
        WHIRL_GAP_SESSIONS.values().forEach(EncounterSession::discardObserver);
        WHIRL_GAP_SESSIONS.clear();
        LOST_HOMES_SESSIONS.values().forEach(EncounterSession::discardObserver);
        LOST_HOMES_SESSIONS.clear();
        // Each still-life escape is reset while the map is still filled, since the reset receives
        // both the key and the session; the map is cleared only after the loop.
        for (Map.Entry<DystopicEncounterKey, StillLifeEscapeSession> entry : STILL_LIFE_ESCAPE_SESSIONS.entrySet()) {
            resetStillLifeEscape(server, entry.getKey(), entry.getValue());
        }
        STILL_LIFE_ESCAPE_SESSIONS.clear();
        // Clears any drag flags left behind, including those of players who were in no escape
        // session.
        DreamshiftPhasingState.clearServerScriptedDrags();
        PENDING_UNAUTHORIZED_CHURCH_LECTERN.clear();
        PENDING_DREAMSPACE_EXIT_DOORS.clear();
        ACTIVE_TASK_GUIDANCE.clear();
        UNSCRIPTED_GUIDANCE_REMAINING.clear();
        ARRIVAL_TOOLTIPS.clearAll();
    }

    /**
     * One phase enum is shared by every encounter type; the prefixes show which encounter each
     * phase belongs to, and IDLE and COMPLETE are common to all.
     */
    private enum EncounterPhase {
        IDLE,
        QUEUED_REVEAL,
        REVEALED_WAITING_FOR_LOOK,
        ATTACKING,
        STEPPING_FORWARD,
        PINK_LONE_HOUSE_FALL_GRACE,
        PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING,
        TIMEZONES_OBSERVER_IDLE,
        TIMEZONES_OBSERVER_WAITING,
        TIMEZONES_COUNTDOWN_STARTED,
        TIMEZONES_BREAKING_END_RODS,
        TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK,
        TIMEZONES_DREAMCATCHER_ATTACKING,
        TIMEZONES_RETURNING_PLAYER,
        DYSTOPIC_OBSERVER_IDLE,
        DYSTOPIC_HOLDING_REBIRTH,
        DYSTOPIC_POTION_THROWN,
        OFFICES_IDLE,
        OFFICES_PAPER_SPAWNED,
        OFFICES_OBSERVER_WAITING_FOR_LOOK,
        OFFICES_PRE_ATTACK_DELAY,
        OFFICES_LEGS_EXTENDING,
        OFFICES_LEG_RETRACTING,
        HITCHHIKER_ACTIVE,
        HITCHHIKER_COUNTDOWN,
        HITCHHIKER_CHASE,
        UNAUTHORIZED_OBSERVERS_VISIBLE,
        UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
        UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY,
        UNAUTHORIZED_DREAMCATCHER_ATTACKING,
        UNAUTHORIZED_ALTERNATE_BOUND,
        COMPLETE
    }

    private enum LostHomesPhase {
        OPENING_THOUGHT,
        FINDING_SAFETY,
        SAFETY_FOUND,
        INSPECTING_LIGHT,
        BALCONY_PULL,
        COMPLETE
    }

    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE
    }

    /**
     * Sessions keyed by player run one encounter per player; the dimension-keyed sessions below
     * are shared by everyone in that dimension.
     */
    private record PlayerEncounterKey(UUID playerId, ResourceLocation encounterId) {
    }

    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    private record PendingDreamspaceExitDoor(ResourceKey<Level> dimension, BlockPos doorPos, Block doorBlock) {
    }

    /**
     * Per-player progress through the lost-homes sequence, kept inside a shared session.
     */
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
        /**
         * A boxed Boolean so that null can mean no gravity value has been saved yet.
         */
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        /**
         * A negative tooltip duration is clamped to zero, so the opening phase ends right away.
         */
        private LostHomesPlayerState(int openingTooltipTicks) {
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        /**
         * The reference is cleared even if the entity was already removed, so it is never
         * discarded twice.
         */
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

    /**
     * State for one still-life escape, shared by all players in the same dimension and encounter.
     */
    private static final class StillLifeEscapeSession {
        private final ResourceLocation worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        /**
         * Long.MIN_VALUE marks that no shared tick has run yet, so the first real game tick never
         * counts as already processed.
         */
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(ResourceLocation worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

    /**
     * Mutable state for one encounter run; which fields matter depends on the current phase.
     */
    private static final class EncounterSession {
        private EncounterPhase phase = EncounterPhase.IDLE;
        private DreamspaceObserverEntity initialObserver;
        private boolean initialObserverDespawned;
        private DreamspaceObserverEntity observer;
        private DreamspaceObserverEntity dreamcatcher;
        private final List<DreamspaceObserverEntity> unauthorizedObservers = new ArrayList<>();
        private final List<DreamspaceObserverEntity> unauthorizedAudienceObservers = new ArrayList<>();
        private final List<DreamspaceObserverEntity> lostHomesObservers = new ArrayList<>();
        private final Map<UUID, LostHomesPlayerState> lostHomesPlayers = new HashMap<>();
        private boolean lostHomesObserversSpawned;
        private final Map<UUID, Boolean> spectatorOriginalNoGravity = new HashMap<>();
        private UUID currentTargetPlayerId;
        private int revealTicksRemaining;
        private int countdownTicksRemaining;
        private int attackTicksRemaining;
        private int dreamcatcherAttackTicksElapsed;
        private int dreamcatcherHitDelayTicks;
        private int potionThrowTicksRemaining;
        private int preAttackDelayTicksRemaining;
        private int legGrowTicksElapsed;
        /**
         * Totals start at 1 and are clamped to at least 1, so progress computed as elapsed divided
         * by total never divides by zero.
         */
        private int legGrowTicksTotal = 1;
        private int legRetractTicksElapsed;
        private int legRetractTicksTotal = 1;
        private final List<List<DreamspaceCeilingLegEntity>> legChains = new ArrayList<>();
        private final List<Vec3> legAnchors = new ArrayList<>();
        private boolean hitApplied;
        private Vec3 stepStart = Vec3.f_82478_;
        private Vec3 stepTarget = Vec3.f_82478_;
        private Vec3 playerPullStart = Vec3.f_82478_;
        private Vec3 playerPullTarget = Vec3.f_82478_;
        private int stepTicksElapsed;
        private int stepTicksTotal = 1;
        private int encounterTicksElapsed;
        private int lastMessageTick;
        private int messageIndex;
        private int hitchhikerCountdownStepSent;
        private boolean hitchhikerWalkingToB;
        private int chaseTicksElapsed;
        private int hitchhikerChaseStartDistance;
        /**
         * Integer.MAX_VALUE marks that no distance has been shown yet, so the first real distance
         * always counts as a change.
         */
        private int hitchhikerDisplayedDistance = Integer.MAX_VALUE;
        private boolean originalPlayerNoGravity;
        private int alternateTicksRemaining;
        private long guidanceFlashUntilTick;
        private final Map<UUID, Integer> whirlGapTooltipRemaining = new HashMap<>();
        private final Set<UUID> whirlGapMessagedPlayers = new HashSet<>();
        private int whirlGapPatrolIndex;
        private int whirlGapPauseTicksRemaining;
        private UUID whirlGapFocusPlayerId;
        private long lastWhirlGapPatrolTick = Long.MIN_VALUE;

        /**
         * Every start method clamps negative tick counts to zero, so a bad delay makes the phase
         * finish immediately instead of never.
         */
        private void queueReveal(int revealDelayTicks) {
            this.phase = EncounterPhase.QUEUED_REVEAL;
            this.revealTicksRemaining = Math.max(0, revealDelayTicks);
        }

        private void startAttack(int hitDelayTicks) {
            this.phase = EncounterPhase.ATTACKING;
            this.attackTicksRemaining = Math.max(0, hitDelayTicks);
            this.hitApplied = false;
        }

        private void startTimezonesCountdown(int countdownTicks) {
            this.phase = EncounterPhase.TIMEZONES_COUNTDOWN_STARTED;
            this.countdownTicksRemaining = Math.max(0, countdownTicks);
        }

        private void startPinkLoneHouseFallGrace() {
            this.phase = EncounterPhase.PINK_LONE_HOUSE_FALL_GRACE;
            // A fixed grace of 20 ticks, which is one second at the normal 20 ticks per second.
            this.countdownTicksRemaining = 20;
        }

        private void startDreamcatcherAttack(int hitDelayTicks) {
            this.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_ATTACKING;
            this.dreamcatcherAttackTicksElapsed = 0;
            this.dreamcatcherHitDelayTicks = Math.max(0, hitDelayTicks);
            this.hitApplied = false;
        }

        private void startDystopicPotionDelay(int potionThrowDelayTicks) {
            this.phase = EncounterPhase.DYSTOPIC_HOLDING_REBIRTH;
            this.potionThrowTicksRemaining = Math.max(0, potionThrowDelayTicks);
        }

        private void startOfficesPreAttackDelay(int preAttackDelayTicks) {
            this.phase = EncounterPhase.OFFICES_PRE_ATTACK_DELAY;
            this.preAttackDelayTicksRemaining = Math.max(0, preAttackDelayTicks);
        }

        private void startOfficesLegExtension(int legGrowTicks) {
            this.phase = EncounterPhase.OFFICES_LEGS_EXTENDING;
            this.legGrowTicksElapsed = 0;
            this.legGrowTicksTotal = Math.max(1, legGrowTicks);
        }

        /**
         * The pull endpoints are stored as given, with no null check.
         */
        private void startOfficesLegRetraction(int legRetractTicks, Vec3 playerPullStart, Vec3 playerPullTarget) {
            this.phase = EncounterPhase.OFFICES_LEG_RETRACTING;
            this.legRetractTicksElapsed = 0;
            this.legRetractTicksTotal = Math.max(1, legRetractTicks);
            this.playerPullStart = playerPullStart;
            this.playerPullTarget = playerPullTarget;
        }

        private void startHitchhikerCountdown(int countdownTicks) {
            this.phase = EncounterPhase.HITCHHIKER_COUNTDOWN;
            this.countdownTicksRemaining = Math.max(0, countdownTicks);
            this.hitchhikerCountdownStepSent = 0;
        }

        private void startUnauthorizedObservers() {
            this.phase = EncounterPhase.UNAUTHORIZED_OBSERVERS_VISIBLE;
        }

        private void startUnauthorizedDreamcatcherLookDelay(int lookDelayTicks) {
            this.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY;
            this.countdownTicksRemaining = Math.max(0, lookDelayTicks);
        }

        private void startUnauthorizedDreamcatcherAttack() {
            this.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
            this.hitApplied = false;
        }

        private void startUnauthorizedAlternate(boolean originalPlayerNoGravity, int durationTicks) {
            this.phase = EncounterPhase.UNAUTHORIZED_ALTERNATE_BOUND;
            this.originalPlayerNoGravity = originalPlayerNoGravity;
            this.alternateTicksRemaining = Math.max(0, durationTicks);
            this.encounterTicksElapsed = 0;
        }

        /**
         * Needs a live observer, since the step starts from the observer's current position.
         */
        private void startStep(int stepTicksTotal, Vec3 stepTarget) {
            this.phase = EncounterPhase.STEPPING_FORWARD;
            this.stepStart = observer.m_20182_();
            this.stepTarget = stepTarget;
            this.stepTicksElapsed = 0;
            this.stepTicksTotal = Math.max(1, stepTicksTotal);
        }

        /**
         * Returns the session to a state that can run again. Observers and leg entities are
         * discarded before the phase is reset, so the cleared references never point to entities
         * still in the world.
         */
        private void resetToIdle() {
            discardObserver();
            this.phase = EncounterPhase.IDLE;
            this.currentTargetPlayerId = null;
            this.hitApplied = false;
            this.countdownTicksRemaining = 0;
            this.attackTicksRemaining = 0;
            this.dreamcatcherAttackTicksElapsed = 0;
            this.encounterTicksElapsed = 0;
            this.guidanceFlashUntilTick = 0L;
            this.whirlGapTooltipRemaining.clear();
            this.whirlGapMessagedPlayers.clear();
            this.whirlGapPatrolIndex = 0;
            this.whirlGapPauseTicksRemaining = 0;
            this.whirlGapFocusPlayerId = null;
            this.lastWhirlGapPatrolTick = Long.MIN_VALUE;
            this.lostHomesObserversSpawned = false;
            // Still-life entities are discarded before the player map is cleared; clearing first
            // would lose the references and leave the entities in the world.
            this.lostHomesPlayers.values().forEach(LostHomesPlayerState::discardStillLife);
            this.lostHomesPlayers.clear();
            this.spectatorOriginalNoGravity.clear();
        }

        /**
         * Removes every entity this session spawned, in any phase. Phase and timers stay as they
         * are, so resetToIdle is needed to start over.
         */
        private void discardObserver() {
            discardInitialObserver();
            discardMainObserver();
            discardDreamcatcher();
            discardLegs();
            discardUnauthorizedObservers();
            discardUnauthorizedAudienceObservers();
            discardLostHomesEntities();
            // Gravity values are dropped here without being applied to the players, so call
            // restoreSpectatorIfNeeded first for anyone who must get their gravity back.
            this.spectatorOriginalNoGravity.clear();
        }

        private void discardMainObserver() {
            if (observer != null && !observer.m_213877_()) {
                observer.m_146870_();
            }
            observer = null;
        }

        private void discardDreamcatcher() {
            if (dreamcatcher != null && !dreamcatcher.m_213877_()) {
                dreamcatcher.m_146870_();
            }
            dreamcatcher = null;
        }

        private void discardInitialObserver() {
            if (initialObserver != null && !initialObserver.m_213877_()) {
                initialObserver.m_146870_();
            }
            initialObserver = null;
        }

        /**
         * Null entries are skipped, so a list with gaps is discarded safely.
         */
        private void discardUnauthorizedObservers() {
            for (DreamspaceObserverEntity observer : unauthorizedObservers) {
                if (observer != null && !observer.m_213877_()) {
                    observer.m_146870_();
                }
            }
            unauthorizedObservers.clear();
        }

        private void discardUnauthorizedAudienceObservers() {
            for (DreamspaceObserverEntity observer : unauthorizedAudienceObservers) {
                if (observer != null && !observer.m_213877_()) {
                    observer.m_146870_();
                }
            }
            unauthorizedAudienceObservers.clear();
        }

        private void discardLostHomesEntities() {
            for (DreamspaceObserverEntity observer : lostHomesObservers) {
                if (observer != null && !observer.m_213877_()) {
                    observer.m_146870_();
                }
            }
            lostHomesObservers.clear();
            lostHomesObserversSpawned = false;
            lostHomesPlayers.values().forEach(LostHomesPlayerState::discardStillLife);
            lostHomesPlayers.clear();
        }

        private void discardLegs() {
            for (List<DreamspaceCeilingLegEntity> chain : legChains) {
                // A keep count of zero removes every segment of the chain.
                DreamspaceEncounterManager.discardSurplusLegSegments(chain, 0);
            }
            legChains.clear();
            legAnchors.clear();
        }

        /**
         * True while any entity spawned by this session is still in the world, including each leg
         * segment and each player's still-life.
         */
        private boolean hasActiveManagedEntity() {
            return (initialObserver != null && !initialObserver.m_213877_())
                    || (observer != null && !observer.m_213877_())
                    || (dreamcatcher != null && !dreamcatcher.m_213877_())
                    || legChains.stream().flatMap(Collection::stream).anyMatch(leg -> leg != null && !leg.m_213877_())
                    || unauthorizedObservers.stream().anyMatch(obs -> obs != null && !obs.m_213877_())
                    || unauthorizedAudienceObservers.stream().anyMatch(obs -> obs != null && !obs.m_213877_())
                    || lostHomesObservers.stream().anyMatch(obs -> obs != null && !obs.m_213877_())
                    || lostHomesPlayers.values().stream()
                            .anyMatch(state -> state.stillLife != null && !state.stillLife.m_213877_());
        }
    }

}
