package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Server-side coordinator for scripted dreamspace encounters. All state lives in static maps, is
 * driven from the server post-tick, and is cleared when the server stops.
 */
public final class DreamspaceEncounterManager {

    /**
     * Keys observer sessions, so each player gets a separate session for the same encounter.
     */
    private record PlayerEncounterKey(UUID playerId, ResourceLocation encounterId) {
    }

    /**
     * Keys sessions shared by every player in one dimension. A second player in the same dimension
     * reaches the existing session rather than starting a new one.
     */
    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    /**
     * Remembers which door a player right-clicked, so that later ticks can match it by dimension,
     * position and block type.
     */
    private record PendingDreamspaceExitDoor(ResourceKey<Level> dimension, BlockPos doorPos, Block doorBlock) {
    }

    private static final int ATTACK_HIT_DELAY_TICKS = 4;
    private static final int PINK_LONE_HOUSE_FALL_GRACE_TICKS = 20;
    private static final double PINK_LONE_HOUSE_FALL_THRESHOLD = 1.0;
    private static final double PINK_LONE_HOUSE_DREAMCATCHER_SPEED = 0.35;
    private static final double PINK_LONE_HOUSE_DREAMCATCHER_RANGE = 1.8;
    private static final double OFFICES_PULL_STOP_DISTANCE = 1.35;
    private static final double TRIGGER_DISTANCE_EPSILON = 0.125;
    private static final double LEG_SEGMENT_LENGTH = 14.0;
    private static final double LEG_TIP_GAP = 0.85;
    private static final int OFFICES_LEG_RETRACT_TICKS = 6;
    private static final int OFFICES_ANVIL_DEATH_CHANCE = 1000;
    private static final float OFFICES_ANVIL_DAMAGE_PER_DISTANCE = 10.0F;
    private static final int OFFICES_ANVIL_MAX_DAMAGE = 200;
    private static final float BLOCK_PIXEL = 0.0625F;
    private static final float LEG_BASE_WIDTH = 0.125F;
    private static final float LEG_TIP_WIDTH = 0.03125F;
    private static final double HITCHHIKER_ENDPOINT_THRESHOLD = 0.35;
    private static final int HITCHHIKER_CHASE_MIN_DISTANCE = 1;
    private static final int HITCHHIKER_COUNTDOWN_STEP_TICKS = 20;
    private static final int HITCHHIKER_MESSAGE_ESCALATION_TICKS = 400;
    private static final int TIMEZONES_GUIDANCE_FLASH_TICKS = 20;
    private static final int UNSCRIPTED_GUIDANCE_TICKS = 100;
    private static final double WHIRL_GAP_ENDPOINT_THRESHOLD = 0.1;
    private static final double LOST_HOMES_STILL_LIFE_MIN_SPAWN_DISTANCE = 16.0;
    private static final List<BlockPos> WHIRL_GAP_TRACE_OFFSETS = createWhirlGapTraceOffsets();
    private static final ResourceLocation PINK_LONE_HOUSE_ENCOUNTER_ID = new ResourceLocation("dreamshift", "pink_lone_house_observer_reveal");
    private static final String[] HITCHHIKER_FRIENDLY_MESSAGES = {"Hey.", "You headed anywhere?",
            "Could really use a ride.", "Been walking for a while.", "Road's longer than it looks."};
    private static final String[] HITCHHIKER_ESCALATION_MESSAGES = {"You saw me.", "You can stop.",
            "Why aren't you stopping?", "I've been waiting.", "Pick me up.", "Stop ignoring me.", "I said stop."};
    /**
     * Per-player observer sessions, keyed by player UUID and encounter id.
     */
    private static final Map<PlayerEncounterKey, EncounterSession> SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> DYSTOPIC_SESSIONS = new HashMap<>();
    /**
     * Sessions shared per dimension and encounter. Only the player stored as the current target
     * drives them past the idle phases.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> TIMEZONES_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> UNAUTHORIZED_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> HITCHHIKER_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> WHIRL_GAP_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> LOST_HOMES_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, StillLifeEscapeSession> STILL_LIFE_ESCAPE_SESSIONS = new HashMap<>();
    /**
     * Lectern armed on open and consumed on close. Holds the encounter id so the close handler can
     * find the same encounter again.
     */
    private static final Map<UUID, ResourceLocation> PENDING_UNAUTHORIZED_CHURCH_LECTERN = new HashMap<>();
    private static final Map<UUID, PendingDreamspaceExitDoor> PENDING_DREAMSPACE_EXIT_DOORS = new HashMap<>();
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<>();
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<>();
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    private DreamspaceEncounterManager() {
    }

    /**
     * Registers every hook this manager needs. This must be called once; calling it again would
     * register each handler twice.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceEncounterManager::tick);
        PlayerEvent.OPEN_MENU.register(DreamspaceEncounterManager::onOpenMenu);
        PlayerEvent.CLOSE_MENU.register(DreamspaceEncounterManager::onCloseMenu);
        // Always passes, so the normal door interaction still happens. The click only arms the
        // exit-door check.
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                armDreamspaceExitDoor(serverPlayer, pos);
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(DreamspaceEncounterManager::clearPlayer);
        // A dimension change drops all pending and per-player encounter state, even between
        // dreamspace dimensions. The full player clear runs only when the destination is outside
        // dreamspace.
        PlayerEvent.CHANGE_DIMENSION.register((player, oldLevel, newLevel) -> {
            PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(player.m_20148_());
            PENDING_DREAMSPACE_EXIT_DOORS.remove(player.m_20148_());
            DystopianStudioEncounterFlow.clearPlayer(player.m_20148_());
            DystopicUpbringEncounterFlow.clearPlayer(player.m_20148_());
            UnifiedOblivionEncounterFlow.clearPlayer(player.m_20148_());
            InstantLnEncounterFlow.clearPlayer(player);
            clearTaskGuidance(player);
            clearUnscriptedGuidance(player);
            clearArrivalTooltip(player);
            clearLostHomesPlayer(player);
            clearStillLifeEscapePlayer(player);
            // Moving between dreamspace dimensions keeps the remaining player state. Leaving
            // dreamspace wipes it.
            if (!DreamspaceDimensions.isDreamspaceDimension(newLevel)) {
                clearPlayer(player);
            }
        });
        LifecycleEvent.SERVER_STOPPING.register(DreamspaceEncounterManager::clear);
    }

    private static void onOpenMenu(Player player, AbstractContainerMenu menu) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (menu instanceof LecternMenu) {
            armUnauthorizedChurchLectern(serverPlayer);
        }
    }

    private static void onCloseMenu(Player player, AbstractContainerMenu menu) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (menu instanceof LecternMenu) {
            onUnauthorizedChurchBookClosed(serverPlayer);
        }
    }

    /**
     * Records the first church encounter in the loaded world that is scripted and has church data.
     * It does nothing outside dreamspace or when no world is loaded.
     */
    public static void armUnauthorizedChurchLectern(ServerPlayer serverPlayer) {
        if (!DreamspaceDimensions.isDreamspaceDimension(serverPlayer.m_284548_().m_46472_())) {
            return;
        }

        Optional<DreamspaceWorld> loadedWorld =
                DreamspaceWorldManager.getLoadedWorldForPlayer(serverPlayer);
        if (loadedWorld.isEmpty()) {
            return;
        }

        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (encounter.isUnauthorizedChurchScripted() && encounter.unauthorizedChurch().isPresent()) {
                PENDING_UNAUTHORIZED_CHURCH_LECTERN.put(serverPlayer.m_20148_(), encounter.id());
                return;
            }
        }
    }

    /**
     * Consumes the armed lectern and starts the shared church observers. The pending entry is
     * removed before any early return, so each opening triggers at most once.
     */
    public static void onUnauthorizedChurchBookClosed(ServerPlayer serverPlayer) {
        if (!DreamspaceDimensions.isDreamspaceDimension(serverPlayer.m_284548_().m_46472_())) {
            PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(serverPlayer.m_20148_());
            return;
        }

        // remove() returns null when no lectern was armed, for example when the menu was opened
        // outside dreamspace.
        ResourceLocation pendingEncounterId = PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(serverPlayer.m_20148_());
        if (pendingEncounterId == null) {
            return;
        }

        Optional<DreamspaceWorld> loadedWorld =
                DreamspaceWorldManager.getLoadedWorldForPlayer(serverPlayer);
        if (loadedWorld.isEmpty()) {
            return;
        }

        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (!encounter.id().equals(pendingEncounterId)) {
                continue;
            }
            // The encounter was found but no longer qualifies. The armed entry is already gone, so
            // nothing retries.
            if (!encounter.isUnauthorizedChurchScripted() || encounter.unauthorizedChurch().isEmpty()) {
                return;
            }

            DystopicEncounterKey key = new DystopicEncounterKey(
                    serverPlayer.m_284548_().m_46472_(),
                    encounter.id());
            EncounterSession session = UNAUTHORIZED_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
            // Only an idle or finished session restarts. Closing the book during a running
            // sequence does not retarget it or reset it.
            if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.COMPLETE) {
                session.currentTargetPlayerId = serverPlayer.m_20148_();
                session.startUnauthorizedObservers();
            }
            return;
        }
    }

    /**
     * Runs once per server tick. Pending doors are handled first, then each online player, and the
     * orphan sweeps run last so sessions ticked this pass are seen as live.
     */
    private static void tick(MinecraftServer server) {
        tickPendingDreamspaceExitDoors(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players outside dreamspace have their per-player state cleared every tick. This
            // covers exits that the dimension-change event did not see.
            if (!DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
                clearTaskGuidance(player);
                clearUnscriptedGuidance(player);
                clearArrivalTooltip(player);
                clearPlayer(player.m_20148_());
                continue;
            }

            Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
            if (loadedWorld.isEmpty()) {
                continue;
            }

            DreamspaceWorld world = loadedWorld.get();
            if (world.arrivalTooltip().isEmpty()) {
                clearArrivalTooltip(player);
            }

            // A world without encounters shows either the arrival tooltip or the generic guidance,
            // never both. Guidance is skipped when the tooltip suppresses it or the station flow
            // asks for that.
            if (world.encounters().isEmpty()) {
                clearTaskGuidance(player);
                if (DreamspaceArrivalTooltipTracker.suppressesGenericGuidance(world.arrivalTooltip())) {
                    clearUnscriptedGuidance(player);
                    tickArrivalTooltip(player, world);
                    continue;
                }
                if (JourneyAngelicStationFlow.shouldSuppressUnscriptedGuidance(player)) {
                    clearUnscriptedGuidance(player);
                    continue;
                }
                tickUnscriptedGuidance(player);
                continue;
            }

            // Any scripted encounter replaces the generic guidance.
            clearUnscriptedGuidance(player);
            // The checks are ordered, and an encounter is routed to the first type it matches.
            for (DreamspaceEncounter encounter : world.encounters()) {
                if (encounter.isObserverStalker()) {
                    tickObserverEncounter(player, encounter);
                } else if (encounter.isTimezonesScripted()) {
                    tickTimezonesEncounter(player, encounter);
                } else if (encounter.isDystopicRuinsScripted()) {
                    tickDystopicRuinsEncounter(player, encounter);
                } else if (encounter.isOfficesUndergroundScripted()) {
                    tickOfficesUndergroundEncounter(player, encounter);
                } else if (encounter.isRoute66HitchhikerScripted()) {
                    tickRoute66HitchhikerEncounter(player, encounter);
                } else if (encounter.isUnauthorizedChurchScripted()) {
                    tickUnauthorizedChurchEncounter(player, encounter);
                } else if (encounter.isWhirlGapScripted()) {
                    tickWhirlGapEncounter(player, encounter);
                } else if (encounter.isLostHomesScripted()) {
                    tickLostHomesEncounter(player, encounter);
                } else if (encounter.isDystopianStudioScripted()) {
                    DystopianStudioEncounterFlow.tick(player, encounter);
                } else if (encounter.isDystopicUpbringScripted()) {
                    DystopicUpbringEncounterFlow.tick(player, encounter);
                    updateDystopicUpbringGuidance(player, encounter);
                } else if (encounter.isUnifiedOblivionScripted()) {
                    UnifiedOblivionEncounterFlow.tick(player, encounter);
                    updateUnifiedOblivionGuidance(player, encounter);
                } else if (encounter.isStillLifeEscape()) {
                    tickStillLifeEscapeEncounter(player, loadedWorld.get(), encounter);
                } else if (encounter.isInstantLnScripted()) {
                    InstantLnEncounterFlow.tick(player, encounter);
                }
            }
            tickArrivalTooltip(player, world);
        }

        tickOrphanedSessions();
        tickOrphanedDystopicSessions(server);
        tickOrphanedTimezonesSessions(server);
        tickOrphanedUnauthorizedSessions(server);
        tickOrphanedHitchhikerSessions(server);
        tickOrphanedWhirlGapSessions(server);
        tickOrphanedLostHomesSessions(server);
        tickOrphanedStillLifeEscapeSessions(server);
        DystopianStudioEncounterFlow.tickOrphaned(server);
        DystopicUpbringEncounterFlow.tickOrphaned(server);
        UnifiedOblivionEncounterFlow.tickOrphaned(server);
        InstantLnEncounterFlow.tickOrphaned(server);
    }

    /**
     * Drives the per-player observer state machine by one step. Guidance updates after every
     * phase, including COMPLETE.
     */
    private static void tickObserverEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        PlayerEncounterKey key = new PlayerEncounterKey(player.m_20148_(), encounter.id());
        EncounterSession session = SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());

        // Phases from the shared encounters should not reach a per-player session. If one does,
        // the session is ended rather than run.
        switch (session.phase) {
            case IDLE -> tickIdle(player, encounter, session);
            case QUEUED_REVEAL -> tickQueuedReveal(player, encounter, session);
            case REVEALED_WAITING_FOR_LOOK -> tickRevealedWaitingForLook(player, encounter, session);
            case ATTACKING -> tickAttacking(player, encounter, session);
            case STEPPING_FORWARD -> stepObserver(player, encounter, session);
            case PINK_LONE_HOUSE_FALL_GRACE -> tickPinkLoneHouseFallGrace(player, encounter, session);
            case PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING -> tickPinkLoneHouseDreamcatcher(player, encounter, session);
            // Phases owned by other scripted encounters end an observer session.
            case TIMEZONES_OBSERVER_IDLE, TIMEZONES_OBSERVER_WAITING, TIMEZONES_COUNTDOWN_STARTED,
                    TIMEZONES_BREAKING_END_RODS, TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK,
                    TIMEZONES_DREAMCATCHER_ATTACKING, TIMEZONES_RETURNING_PLAYER -> session.phase = EncounterPhase.COMPLETE;
            case DYSTOPIC_OBSERVER_IDLE, DYSTOPIC_HOLDING_REBIRTH, DYSTOPIC_POTION_THROWN -> session.phase = EncounterPhase.COMPLETE;
            case OFFICES_IDLE, OFFICES_PAPER_SPAWNED, OFFICES_OBSERVER_WAITING_FOR_LOOK,
                    OFFICES_PRE_ATTACK_DELAY, OFFICES_LEGS_EXTENDING, OFFICES_LEG_RETRACTING -> session.phase = EncounterPhase.COMPLETE;
            case HITCHHIKER_ACTIVE, HITCHHIKER_COUNTDOWN, HITCHHIKER_CHASE -> session.phase = EncounterPhase.COMPLETE;
            case UNAUTHORIZED_OBSERVERS_VISIBLE, UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
                    UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY, UNAUTHORIZED_DREAMCATCHER_ATTACKING,
                    UNAUTHORIZED_ALTERNATE_BOUND -> session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
        updatePinkLoneHouseGuidance(player, encounter, session);
    }

    /**
     * Shared per-dimension session. Once it leaves the idle phases, other players only refresh
     * their guidance and do not advance the script.
     */
    private static void tickTimezonesEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.TimezonesEncounter> timezones = encounter.timezones();
        if (timezones.isEmpty()) {
            return;
        }

        DystopicEncounterKey key = new DystopicEncounterKey(
                player.m_284548_().m_46472_(),
                encounter.id());
        EncounterSession session = TIMEZONES_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        // Either idle phase lets any player in the dimension claim the session. Later phases only
        // advance for the stored target.
        if (session.phase != EncounterPhase.IDLE
                && session.phase != EncounterPhase.TIMEZONES_OBSERVER_IDLE
                && !isCurrentTarget(player, session)) {
            updateTimezonesGuidance(player, session);
            return;
        }

        switch (session.phase) {
            case IDLE, TIMEZONES_OBSERVER_IDLE ->
                    tickTimezonesObserverIdle(player, timezones.get(), session);
            case TIMEZONES_OBSERVER_WAITING ->
                    tickTimezonesObserverWaiting(player, timezones.get(), session);
            case TIMEZONES_COUNTDOWN_STARTED ->
                    tickTimezonesCountdown(player, timezones.get(), session);
            case TIMEZONES_BREAKING_END_RODS ->
                    runTimezonesTransition(player, timezones.get(), session);
            case TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK ->
                    tickTimezonesDreamcatcherWaiting(player, timezones.get(), session);
            case TIMEZONES_DREAMCATCHER_ATTACKING ->
                    tickTimezonesDreamcatcherAttacking(player, timezones.get(), session);
            // A phase that belongs to a different encounter type ends this session.
            case QUEUED_REVEAL, REVEALED_WAITING_FOR_LOOK, ATTACKING, STEPPING_FORWARD,
                    DYSTOPIC_OBSERVER_IDLE, DYSTOPIC_HOLDING_REBIRTH, DYSTOPIC_POTION_THROWN,
                    OFFICES_IDLE, OFFICES_PAPER_SPAWNED, OFFICES_OBSERVER_WAITING_FOR_LOOK,
                    OFFICES_PRE_ATTACK_DELAY, OFFICES_LEGS_EXTENDING, OFFICES_LEG_RETRACTING,
                    HITCHHIKER_ACTIVE, HITCHHIKER_COUNTDOWN, HITCHHIKER_CHASE,
                    UNAUTHORIZED_OBSERVERS_VISIBLE, UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
                    UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY, UNAUTHORIZED_DREAMCATCHER_ATTACKING,
                    UNAUTHORIZED_ALTERNATE_BOUND ->
                    session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
        updateTimezonesGuidance(player, session);
    }

    /**
     * Escape state shared per dimension and encounter, with a separate state for each
     * participating player.
     */
    private static final class StillLifeEscapeSession {
        private final ResourceLocation worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        /**
         * MIN_VALUE means no shared tick has run yet, so the first real tick always counts as new.
         */
        private long lastSharedTick = Long.MIN_VALUE;
        private boolean initialized;

        private StillLifeEscapeSession(ResourceLocation worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }
}
