/*
 * Runs the scripted dreamspace encounters on the server. Each post-tick walks the online players,
 * looks up the dreamspace world loaded for each one, and hands each of that world's encounters to
 * a tick routine for its type; that routine moves a session through its phases and spawns or
 * discards observer, dreamcatcher, Still Life and leg entities as it goes. Sessions are keyed by
 * player plus encounter, or by dimension plus encounter; the shared kinds pass their target to
 * another player when the current one leaves. Menu, right-click, quit and dimension-change events
 * arm the lectern and exit-door triggers and drop per-player state. After the player loop, sweeps
 * remove sessions that have finished or whose dimension has emptied.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.dreamspace.FloatingBarnHouseExtensionFlow;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredStillLifeManager;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side coordinator for scripted dreamspace encounters. All state lives in static maps, is
 * driven from the server post-tick, and is cleared when the server stops.
 *
 * Drives scripted observer encounters one server tick at a time; each tick method advances an
 * EncounterSession through EncounterPhase and drops to COMPLETE whenever an entity it depends on
 * cannot be spawned or has been removed.
 */
public final class DreamspaceEncounterManager {

    /**
     * Keys observer sessions, so each player gets a separate session for the same encounter.
     *
     * Sessions keyed by player run one encounter per player; the dimension-keyed sessions below
     * are shared by everyone in that dimension.
     */
    private record PlayerEncounterKey(UUID playerId, ResourceLocation encounterId) {
    }

    /**
     * Key for the sessions one dimension shares. Despite the name, it keys the timezones, church,
     * hitchhiker, whirl gap, Lost Homes and Still Life escape maps as well as the dystopic-ruins
     * map.
     */
    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    /**
     * An armed exit door: the dimension it was armed in, the lower-half position and the door
     * block type. The tick handler checks all three again before it fires, so the exit only
     * happens for the same door, in the same dimension, once that door is found open.
     */
    private record PendingDreamspaceExitDoor(ResourceKey<Level> dimension, BlockPos doorPos, Block doorBlock) {
    }

    private static final int ATTACK_HIT_DELAY_TICKS = 4;
    private static final double ATTACK_RANGE = 1.8;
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
    /**
     * Built once when the class loads: the 25 offsets of a 5x5 horizontal square, nearest first.
     * findDreamspaceDoorTracePosition uses them to search around the point where the reality-trace
     * door should appear after any door exit.
     */
    private static final List<BlockPos> WHIRL_GAP_TRACE_OFFSETS = createWhirlGapTraceOffsets();
    /**
     * The one observer encounter id that gets the fall-grace and dreamcatcher ending after the
     * step and the two-step task guidance. Every other observer-stalker encounter completes as
     * soon as its step finishes.
     */
    private static final ResourceLocation PINK_LONE_HOUSE_ENCOUNTER_ID = new ResourceLocation("dreamshift", "pink_lone_house_observer_reveal");
    /**
     * Cycled through by the session's messageIndex while the hitchhiker patrols.
     * sendHitchhikerChatMessage decides from elapsed ticks whether these lines, the escalation
     * lines, or alternate entries of both are picked.
     */
    private static final String[] HITCHHIKER_FRIENDLY_MESSAGES = {"Hey.", "You headed anywhere?",
            "Could really use a ride.", "Been walking for a while.", "Road's longer than it looks."};
    /**
     * Lines used in the later part of the hitchhiker patrol. They are indexed modulo their own
     * length with the same messageIndex the friendly lines use, so the two arrays advance
     * together.
     */
    private static final String[] HITCHHIKER_ESCALATION_MESSAGES = {"You saw me.", "You can stop.",
            "Why aren't you stopping?", "I've been waiting.", "Pick me up.", "Stop ignoring me.", "I said stop."};
    /**
     * Per-player sessions for observer-stalker and offices-underground encounters. Each key
     * carries the encounter id, so one player can hold a session for each encounter at once.
     * Entries leave through clearPlayer, or through the sweep once they are COMPLETE and own no
     * live entity.
     */
    private static final Map<PlayerEncounterKey, EncounterSession> SESSIONS = new HashMap<>();
    /**
     * Dystopic-ruins sessions, one per dimension and encounter. Every player there ticks the same
     * session, and the orphan sweep discards its observer once nobody is left in the dimension.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> DYSTOPIC_SESSIONS = new HashMap<>();
    /**
     * Timezones sessions, shared by dimension. The player who claims the clock-in becomes
     * currentTargetPlayerId, and only that player's ticks advance the phases past the idle ones.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> TIMEZONES_SESSIONS = new HashMap<>();
    /**
     * Church sessions, shared by dimension. They start only from a lectern close, and the sweep
     * passes their target on or resets them when the target leaves.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> UNAUTHORIZED_SESSIONS = new HashMap<>();
    /**
     * Hitchhiker sessions, shared by dimension. The first player to tick becomes the target, and
     * the other players' ticks skip the session entirely.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> HITCHHIKER_SESSIONS = new HashMap<>();
    /**
     * Whirl gap sessions hold one patrolling neighbour per dimension, plus per-player tooltip and
     * notice bookkeeping inside the session.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> WHIRL_GAP_SESSIONS = new HashMap<>();
    /**
     * Lost Homes sessions share the observer group across the dimension, but each player has a
     * separate LostHomesPlayerState with their own phase and their own chasing Still Life.
     */
    private static final Map<DystopicEncounterKey, EncounterSession> LOST_HOMES_SESSIONS = new HashMap<>();
    /**
     * Still Life escape sessions. They use their own session type because they drive an authored
     * entity that already exists in the world instead of spawning one.
     */
    private static final Map<DystopicEncounterKey, StillLifeEscapeSession> STILL_LIFE_ESCAPE_SESSIONS = new HashMap<>();
    /**
     * Player id mapped to the church encounter id. It is written when a lectern menu opens and
     * consumed when it closes, and only the close starts the observers.
     */
    private static final Map<UUID, ResourceLocation> PENDING_UNAUTHORIZED_CHURCH_LECTERN = new HashMap<>();
    /**
     * At most one armed door per player; a later right-click on a qualifying door replaces the
     * earlier entry. Every entry is resolved, fired or dropped, on the next pending-door pass.
     */
    private static final Map<UUID, PendingDreamspaceExitDoor> PENDING_DREAMSPACE_EXIT_DOORS = new HashMap<>();
    /**
     * Countdown for the generic wake-up hint. A missing entry means the hint has not started and
     * defaults to 100 ticks; -1 means it has been shown and blanked, so nothing more is sent.
     */
    private static final Map<UUID, Integer> UNSCRIPTED_GUIDANCE_REMAINING = new HashMap<>();
    /**
     * Last task text shown to each player. clearTaskGuidance only sends a blank bar when an entry
     * existed, and an expiring arrival tooltip puts this text back on the bar.
     */
    private static final Map<UUID, String> ACTIVE_TASK_GUIDANCE = new HashMap<>();
    /**
     * Holds each player's arrival-tooltip state. Which world counts, and how long the text lasts,
     * is decided by the tracker, not here.
     */
    private static final DreamspaceArrivalTooltipTracker ARRIVAL_TOOLTIPS = new DreamspaceArrivalTooltipTracker();

    /**
     * Static-only holder; nothing creates instances.
     */
    private DreamspaceEncounterManager() {
    }

    /**
     * Wires every entry point: the post-tick drives all sessions, lectern open and close arm and
     * fire the church script, block right-clicks arm exit doors, quit and dimension change drop
     * per-player state, and server stopping tears everything down.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceEncounterManager::tick);
        PlayerEvent.OPEN_MENU.register(DreamspaceEncounterManager::onOpenMenu);
        PlayerEvent.CLOSE_MENU.register(DreamspaceEncounterManager::onCloseMenu);
        // Returns pass, so the click is handled normally. The exit itself fires later, when the
        // pending-door pass sees the armed door open.
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                armDreamspaceExitDoor(serverPlayer, pos);
            }
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(DreamspaceEncounterManager::clearPlayer);
        // Every dimension change drops pending triggers, flow state, guidance and Lost Homes and
        // Still Life state, even a move between two dreamspace dimensions. The full per-player
        // clear runs only when the new dimension is not a dreamspace one.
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
            if (!DreamspaceDimensions.isDreamspaceDimension(newLevel)) {
                clearPlayer(player);
            }
        });
        LifecycleEvent.SERVER_STOPPING.register(DreamspaceEncounterManager::clear);
    }

    /**
     * Ignores client-side players and every menu except a lectern's. Any lectern in the world can
     * arm the church script.
     */
    private static void onOpenMenu(Player player, AbstractContainerMenu menu) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (menu instanceof LecternMenu) {
            armUnauthorizedChurchLectern(serverPlayer);
        }
    }

    /**
     * Mirrors onOpenMenu, so the church script fires on the lectern's close, not its open.
     */
    private static void onCloseMenu(Player player, AbstractContainerMenu menu) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (menu instanceof LecternMenu) {
            onUnauthorizedChurchBookClosed(serverPlayer);
        }
    }

    /**
     * Records the first church encounter in the player's loaded world that has church data. The
     * lectern's position is not checked, and a world without such an encounter records nothing, so
     * the later close does nothing either.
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
     * Consumes the pending entry before any other check, so each lectern close fires at most once.
     * Closing outside a dreamspace dimension only drops the entry.
     */
    public static void onUnauthorizedChurchBookClosed(ServerPlayer serverPlayer) {
        if (!DreamspaceDimensions.isDreamspaceDimension(serverPlayer.m_284548_().m_46472_())) {
            PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(serverPlayer.m_20148_());
            return;
        }

        ResourceLocation pendingEncounterId = PENDING_UNAUTHORIZED_CHURCH_LECTERN.remove(serverPlayer.m_20148_());
        if (pendingEncounterId == null) {
            return;
        }

        Optional<DreamspaceWorld> loadedWorld =
                DreamspaceWorldManager.getLoadedWorldForPlayer(serverPlayer);
        if (loadedWorld.isEmpty()) {
            return;
        }

        // The stored id is looked up again because the loaded world's encounter list may differ
        // from the one seen when the lectern was opened.
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (!encounter.id().equals(pendingEncounterId)) {
                continue;
            }
            if (!encounter.isUnauthorizedChurchScripted() || encounter.unauthorizedChurch().isEmpty()) {
                return;
            }

            DystopicEncounterKey key = new DystopicEncounterKey(
                    serverPlayer.m_284548_().m_46472_(),
                    encounter.id());
            EncounterSession session = UNAUTHORIZED_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
            // The script only restarts from IDLE or COMPLETE, so a lectern closed mid-encounter
            // leaves the running script and its target alone. From COMPLETE, the closing player
            // becomes the new target.
            if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.COMPLETE) {
                session.currentTargetPlayerId = serverPlayer.m_20148_();
                session.startUnauthorizedObservers();
            }
            return;
        }
    }

    /**
     * One server post-tick. Pending exit doors resolve first, then each player's encounters
     * advance, then the orphan sweeps run, so sessions touched this tick are judged on their
     * newest phase.
     */
    private static void tick(MinecraftServer server) {
        tickPendingDreamspaceExitDoors(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players outside dreamspace lose their action-bar guidance and their id-keyed state
            // every tick. The id-only clearPlayer leaves gravity flags alone; the dimension-change
            // path restores those.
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
            // A world without an arrival tooltip clears any tooltip left over from a previous
            // world.
            if (world.arrivalTooltip().isEmpty()) {
                clearArrivalTooltip(player);
            }

            // A world with no encounters shows the generic wake-up hint, unless its arrival
            // tooltip says it suppresses generic guidance or the angelic-station flow asks for
            // suppression.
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

            // Any scripted world cancels the generic hint before dispatching.
            clearUnscriptedGuidance(player);
            // The first matching predicate wins, so an encounter that satisfies several checks is
            // handled only by the earliest branch below.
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
            // Runs after the encounters, so a live arrival tooltip overwrites any task text sent
            // this tick. On expiry the tracker result puts the stored task text back.
            tickArrivalTooltip(player, world);
        }

        // Sweeps run after the player loop so that sessions a player just finished, or whose
        // dimension just emptied, are collected in the same tick.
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
     * Per-player observer stalker. IDLE waits for the trigger, QUEUED_REVEAL counts down, the
     * observer then waits to be looked at, swings, hits and steps forward. Phases from other
     * scripts mark the session COMPLETE, and once the sweep removes a COMPLETE session the
     * player's next tick starts a fresh IDLE one.
     */
    private static void tickObserverEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        PlayerEncounterKey key = new PlayerEncounterKey(player.m_20148_(), encounter.id());
        EncounterSession session = SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());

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
        // Runs after the phase step so the action bar matches the phase just entered.
        updatePinkLoneHouseGuidance(player, encounter, session);
    }

    /**
     * Shared per dimension. While the session is IDLE or TIMEZONES_OBSERVER_IDLE, any player's
     * tick may claim it; after that, only the target advances it and everyone else only gets the
     * guidance text.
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
        if (session.phase != EncounterPhase.IDLE
                && session.phase != EncounterPhase.TIMEZONES_OBSERVER_IDLE
                && !isCurrentTarget(player, session)) {
            // Non-targets still see the shared guidance, including the "did you see that?" flash
            // after the transition.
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
     * Shared per dimension with no target, so any player's tick can notice the dropped item and
     * advance the session. DYSTOPIC_POTION_THROWN falls into the default branch and stays there.
     */
    private static void tickDystopicRuinsEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.DystopicRuinsEncounter> dystopicRuins = encounter.dystopicRuins();
        if (dystopicRuins.isEmpty()) {
            return;
        }

        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        EncounterSession session = DYSTOPIC_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        switch (session.phase) {
            case IDLE, DYSTOPIC_OBSERVER_IDLE -> tickDystopicObserverIdle(player, dystopicRuins.get(), session);
            case DYSTOPIC_HOLDING_REBIRTH -> tickDystopicHoldingRebirth(player, dystopicRuins.get(), session);
            case QUEUED_REVEAL,
                    REVEALED_WAITING_FOR_LOOK,
                    ATTACKING,
                    STEPPING_FORWARD,
                    TIMEZONES_OBSERVER_IDLE,
                    TIMEZONES_OBSERVER_WAITING,
                    TIMEZONES_COUNTDOWN_STARTED,
                    TIMEZONES_BREAKING_END_RODS,
                    TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK,
                    TIMEZONES_DREAMCATCHER_ATTACKING,
                    TIMEZONES_RETURNING_PLAYER,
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
                    UNAUTHORIZED_ALTERNATE_BOUND -> session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }

        // Guidance is computed separately for each player from what they carry, even though the
        // session is shared.
        updateDystopicRuinsGuidance(player, session);
    }

    /**
     * Offices sessions are per player and live in the same map as observer-stalker sessions; the
     * encounter id in the key keeps the two apart.
     */
    private static void tickOfficesUndergroundEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.OfficesUndergroundEncounter> officesUnderground = encounter.officesUnderground();
        if (officesUnderground.isEmpty()) {
            return;
        }

        PlayerEncounterKey key = new PlayerEncounterKey(player.m_20148_(), encounter.id());
        EncounterSession session = SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        switch (session.phase) {
            case IDLE, OFFICES_IDLE -> tickOfficesIdle(player, officesUnderground.get(), session);
            case OFFICES_PAPER_SPAWNED -> tickOfficesPaperSpawned(player, officesUnderground.get(), session);
            case OFFICES_OBSERVER_WAITING_FOR_LOOK -> tickOfficesObserverWaiting(player, officesUnderground.get(), session);
            case OFFICES_PRE_ATTACK_DELAY -> tickOfficesPreAttackDelay(player, officesUnderground.get(), session);
            case OFFICES_LEGS_EXTENDING -> tickOfficesLegsExtending(player, officesUnderground.get(), session);
            case OFFICES_LEG_RETRACTING -> tickOfficesLegRetracting(player, officesUnderground.get(), session);
            case QUEUED_REVEAL,
                    REVEALED_WAITING_FOR_LOOK,
                    ATTACKING,
                    STEPPING_FORWARD,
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
                    HITCHHIKER_ACTIVE,
                    HITCHHIKER_COUNTDOWN,
                    HITCHHIKER_CHASE,
                    UNAUTHORIZED_OBSERVERS_VISIBLE,
                    UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
                    UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY,
                    UNAUTHORIZED_DREAMCATCHER_ATTACKING,
                    UNAUTHORIZED_ALTERNATE_BOUND -> session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
    }

    /**
     * The first player to tick an untargeted session becomes the target. Any other player returns
     * at once, with no guidance and no movement, until the sweep or a capture hands the target
     * over.
     */
    private static void tickRoute66HitchhikerEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.Route66HitchhikerEncounter> hitchhikerEncounter = encounter.route66Hitchhiker();
        if (hitchhikerEncounter.isEmpty()) {
            return;
        }

        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        EncounterSession session = HITCHHIKER_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        if (session.currentTargetPlayerId == null) {
            session.currentTargetPlayerId = player.m_20148_();
        } else if (!isCurrentTarget(player, session)) {
            return;
        }

        switch (session.phase) {
            case IDLE, HITCHHIKER_ACTIVE -> tickHitchhikerActive(player, hitchhikerEncounter.get(), session);
            case HITCHHIKER_COUNTDOWN -> tickHitchhikerCountdown(player, hitchhikerEncounter.get(), session);
            case HITCHHIKER_CHASE -> tickHitchhikerChase(player, hitchhikerEncounter.get(), session);
            case QUEUED_REVEAL,
                    REVEALED_WAITING_FOR_LOOK,
                    ATTACKING,
                    STEPPING_FORWARD,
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
                    UNAUTHORIZED_OBSERVERS_VISIBLE,
                    UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK,
                    UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY,
                    UNAUTHORIZED_DREAMCATCHER_ATTACKING,
                    UNAUTHORIZED_ALTERNATE_BOUND -> session.phase = EncounterPhase.COMPLETE;
            default -> {
            }
        }
    }

    /**
     * Patrol phase. It keeps the hitchhiker alive, walks it between the two points, and sends a
     * chat line every messageIntervalTicks. With an interval of 100, lines go out at 100, 200, 300
     * and so on, because lastMessageTick starts at 0. At escalationTicks it vanishes, says "Fine."
     * and starts the countdown.
     */
    private static void tickHitchhikerActive(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        session.phase = EncounterPhase.HITCHHIKER_ACTIVE;
        DreamspaceObserverEntity hitchhiker = ensureHitchhiker(player.m_284548_(), hitchhikerEncounter, session);
        if (hitchhiker == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        tickHitchhikerPatrol(hitchhiker, hitchhikerEncounter, session);
        // Patrol movement can collide and drift vertically, so Y is pinned to point A's height
        // after every step.
        snapHitchhikerToRoad(hitchhiker, hitchhikerEncounter.pointA().m_7098_());

        session.encounterTicksElapsed++;
        if (session.encounterTicksElapsed >= hitchhikerEncounter.messageIntervalTicks()
                && session.encounterTicksElapsed - session.lastMessageTick >= hitchhikerEncounter.messageIntervalTicks()) {
            sendHitchhikerChatMessage(player, session);
            session.lastMessageTick = session.encounterTicksElapsed;
        }

        if (session.encounterTicksElapsed >= hitchhikerEncounter.escalationTicks()) {
            session.discardMainObserver();
            player.m_213846_(Component.m_237113_("Fine."));
            session.startHitchhikerCountdown(hitchhikerEncounter.countdownTicks());
        }
    }

    /**
     * Counts down from countdownTicks and sends "5" to "1" on whole 20-tick steps. With 120 ticks,
     * "5" is sent at elapsed 20 and "1" at 100, and the chase begins at 120. With fewer than 100
     * ticks the lower numbers are never reached, and 0 ticks goes straight to the chase.
     */
    private static void tickHitchhikerCountdown(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }

        int elapsed = hitchhikerEncounter.countdownTicks() - session.countdownTicksRemaining;
        int stepIndex = elapsed / 20;
        // hitchhikerCountdownStepSent, reset to 0 by startHitchhikerCountdown, keeps each number
        // from being sent twice.
        if (stepIndex > session.hitchhikerCountdownStepSent && stepIndex >= 1 && stepIndex <= 5) {
            session.hitchhikerCountdownStepSent = stepIndex;
            player.m_213846_(Component.m_237113_(String.valueOf(6 - stepIndex)));
        }

        if (session.countdownTicksRemaining > 0) {
            return;
        }

        beginHitchhikerChase(player, hitchhikerEncounter, session);
    }

    /**
     * Chase phase. The hitchhiker closes in, and the shown distance counts down until it reaches
     * 1, which counts as a capture.
     */
    private static void tickHitchhikerChase(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        DreamspaceObserverEntity hitchhiker = session.observer;
        if (hitchhiker == null || hitchhiker.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.chaseTicksElapsed++;
        moveHitchhikerTowardPlayer(hitchhiker, player, hitchhikerEncounter.chaseSpeed());
        snapHitchhikerToRoad(hitchhiker, hitchhikerEncounter.pointA().m_7098_());

        double distance = hitchhiker.m_20182_().m_82554_(player.m_20182_());
        // The displayed distance never goes up and drops by at least one every 8 chase ticks.
        int actualDisplay = Math.max(1, (int) Math.ceil(distance));
        // Example: a start distance of 12 after 16 chase ticks gives a floor of 10; an actual
        // distance of 11.3 rounds up to 12, so 10 is shown. If the player sprints away, the number
        // still does not rise.
        int timeFloor = Math.max(1, session.hitchhikerChaseStartDistance - session.chaseTicksElapsed / 8);
        int nextDisplay = Math.min(actualDisplay, timeFloor);
        nextDisplay = Math.min(nextDisplay, session.hitchhikerDisplayedDistance);
        if (nextDisplay != session.hitchhikerDisplayedDistance) {
            session.hitchhikerDisplayedDistance = nextDisplay;
            sendHitchhikerDistanceOverlay(player, nextDisplay);
        }
        // On capture the observer is removed, the player is rerouted or woken, and the session
        // moves on to another player. The level is captured first because the return moves the
        // player out of it.
        if (session.hitchhikerDisplayedDistance <= 1) {
            ServerLevel originalLevel = player.m_284548_();
            session.discardMainObserver();
            if (!tryHitchhikerCaptureReroute(player, hitchhikerEncounter)) {
                RealitySlipManager.returnFromDreamspace(player);
            }
            continueHitchhikerForRemainingPlayers(player, originalLevel, hitchhikerEncounter, session);
        }
    }

    /**
     * Returns true only when a reroute world is set, the chance is positive, the player's random
     * roll falls below it, and the glitched dive starts. With chance 0.25 a roll of 0.1 reroutes
     * and 0.3 does not. A failed dive is logged, and the caller wakes the player instead.
     */
    private static boolean tryHitchhikerCaptureReroute(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter
    ) {
        Optional<ResourceLocation> targetWorld = hitchhikerEncounter.captureRerouteWorld();
        if (targetWorld.isEmpty()
                || hitchhikerEncounter.captureRerouteChance() <= 0.0D
                || player.m_217043_().m_188500_() >= hitchhikerEncounter.captureRerouteChance()) {
            return false;
        }
        if (DreamspaceChainManager.diveIntoWorldGlitched(player, SlipReason.STRUCTURE_TRIGGER, targetWorld.get())) {
            Dreamshift.LOGGER.info("Route 66 capture rerouted {} into {}.", player.m_36316_().getName(), targetWorld.get());
            return true;
        }
        Dreamshift.LOGGER.warn(
                "Route 66 capture selected reroute {} for {}, but the transfer could not start; waking the player instead.",
                targetWorld.get(),
                player.m_36316_().getName()
        );
        return false;
    }

    /**
     * Hands the shared session to the first other player still in the capture dimension, with a
     * fresh chase behind them. When nobody is left, the target is cleared and the session
     * completes, and the sweep removes it.
     */
    private static void continueHitchhikerForRemainingPlayers(
            ServerPlayer caughtPlayer,
            ServerLevel originalLevel,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        MinecraftServer server = caughtPlayer.m_20194_();
        ServerPlayer nextPlayer = server == null
                ? null
                : firstOtherPlayerInDimension(server, originalLevel.m_46472_(), caughtPlayer.m_20148_());
        if (nextPlayer == null) {
            session.currentTargetPlayerId = null;
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.currentTargetPlayerId = nextPlayer.m_20148_();
        beginHitchhikerChase(nextPlayer, hitchhikerEncounter, session);
    }

    /**
     * Returns the live hitchhiker or spawns a new one at point A, heading for B. A null result
     * means the level refused the spawn, and the caller completes the session.
     */
    private static DreamspaceObserverEntity ensureHitchhiker(
            ServerLevel level,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        session.observer = spawnHitchhiker(
                level,
                hitchhikerEncounter.pointA(),
                hitchhikerEncounter.pointAYaw(),
                hitchhikerEncounter.pointAPitch()
        );
        session.hitchhikerWalkingToB = true;
        return session.observer;
    }

    /**
     * Same setup as spawnScriptedEntity, but with the hitchhiker appearance and a fixed name. It
     * returns null when the level does not accept the entity.
     */
    private static DreamspaceObserverEntity spawnHitchhiker(ServerLevel level, Vec3 pos, float yaw, float pitch) {
        DreamspaceObserverEntity hitchhiker = new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        hitchhiker.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), yaw, pitch);
        hitchhiker.m_5616_(yaw);
        hitchhiker.m_5618_(yaw);
        hitchhiker.m_146926_(pitch);
        hitchhiker.m_20242_(true);
        hitchhiker.m_20225_(true);
        hitchhiker.setAppearance(DreamspaceObserverEntity.Appearance.HITCHHIKER);
        hitchhiker.m_6593_(Component.m_237113_("Hitchhiker"));
        return level.m_7967_(hitchhiker) ? hitchhiker : null;
    }

    /**
     * Walks toward the current endpoint on the horizontal plane. Within 0.35 blocks it flips
     * direction, takes the endpoint's configured yaw and stands still for that tick. The step is
     * capped at the remaining distance, so it does not overshoot.
     */
    private static void tickHitchhikerPatrol(
            DreamspaceObserverEntity hitchhiker,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        Vec3 target = session.hitchhikerWalkingToB ? hitchhikerEncounter.pointB() : hitchhikerEncounter.pointA();
        float endpointYaw = session.hitchhikerWalkingToB
                ? hitchhikerEncounter.pointBYaw()
                : hitchhikerEncounter.pointAYaw();

        Vec3 position = hitchhiker.m_20182_();
        Vec3 toTarget = target.m_82546_(position);
        Vec3 horizontalDelta = horizontal(toTarget);
        double distance = horizontalDelta.m_82553_();
        if (distance <= 0.35D) {
            session.hitchhikerWalkingToB = !session.hitchhikerWalkingToB;
            hitchhiker.m_146922_(endpointYaw);
            hitchhiker.m_5616_(endpointYaw);
            hitchhiker.m_5618_(endpointYaw);
            hitchhiker.m_20256_(Vec3.f_82478_);
            return;
        }

        Vec3 step = horizontalDelta.m_82541_().m_82490_(Math.min(hitchhikerEncounter.walkSpeed(), distance));
        hitchhiker.m_20256_(new Vec3(step.m_7096_(), hitchhiker.m_20184_().m_7098_(), step.m_7094_()));
        hitchhiker.m_6478_(MoverType.SELF, step);

        // Yaw from atan2(-x, z): a step toward +Z gives 0 and a step toward +X gives -90, matching
        // the movement direction.
        float travelYaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        hitchhiker.m_146922_(travelYaw);
        hitchhiker.m_5616_(travelYaw);
        hitchhiker.m_5618_(travelYaw);
    }

    /**
     * Progress is elapsed ticks over 400, clamped to 1. At 100 ticks (0.25) the line is friendly;
     * at 200 (0.5) even indexes are friendly and odd ones escalate; from 280 ticks (0.7) onward
     * only escalation lines are used.
     */
    private static void sendHitchhikerChatMessage(ServerPlayer player, EncounterSession session) {
        float progress = Mth.m_14036_(session.encounterTicksElapsed / 400.0F, 0.0F, 1.0F);
        String message;
        if (progress < 0.35F) {
            message = HITCHHIKER_FRIENDLY_MESSAGES[session.messageIndex % HITCHHIKER_FRIENDLY_MESSAGES.length];
        } else if (progress < 0.70F) {
            if (session.messageIndex % 2 == 0) {
                message = HITCHHIKER_FRIENDLY_MESSAGES[session.messageIndex % HITCHHIKER_FRIENDLY_MESSAGES.length];
            } else {
                message = HITCHHIKER_ESCALATION_MESSAGES[session.messageIndex % HITCHHIKER_ESCALATION_MESSAGES.length];
            }
        } else {
            message = HITCHHIKER_ESCALATION_MESSAGES[session.messageIndex % HITCHHIKER_ESCALATION_MESSAGES.length];
        }
        session.messageIndex++;
        player.m_213846_(Component.m_237113_(message));
    }

    /**
     * Spawns the chaser chaseStartDistance behind the player's horizontal look, at road height. A
     * look straight up or down has no horizontal part, so +Z is used as the look and the
     * hitchhiker appears on the -Z side.
     */
    private static void beginHitchhikerChase(ServerPlayer player, DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter, EncounterSession session) {
        ServerLevel level = player.m_284548_();
        Vec3 look = horizontal(player.m_20154_());
        if (look.m_82556_() <= 0.0001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }

        Vec3 behind = look.m_82541_().m_82490_(-hitchhikerEncounter.chaseStartDistance());
        Vec3 spawnPos = player.m_20182_().m_82549_(behind);
        spawnPos = new Vec3(spawnPos.m_7096_(), hitchhikerEncounter.pointA().m_7098_(), spawnPos.m_7094_());

        float yaw = (float) Math.toDegrees(Math.atan2(player.m_20185_() - spawnPos.f_82479_, player.m_20189_() - spawnPos.f_82481_));
        session.observer = spawnHitchhiker(level, spawnPos, yaw, 0.0F);
        if (session.observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.HITCHHIKER_CHASE;
        session.chaseTicksElapsed = 0;
        // Rounded up so the first shown number is whole and not smaller than the real gap; 7.5
        // shows as 8.
        session.hitchhikerChaseStartDistance = (int) Math.ceil(hitchhikerEncounter.chaseStartDistance());
        session.hitchhikerDisplayedDistance = session.hitchhikerChaseStartDistance;
        sendHitchhikerDistanceOverlay(player, session.hitchhikerDisplayedDistance);
    }

    /**
     * Moves horizontally toward the player at chaseSpeed, or at the player's own horizontal speed
     * plus 0.06 if that is faster, so it keeps gaining. It stops 0.75 short. Example: chaseSpeed
     * 0.2 and a player moving 0.28 give 0.34, but at a distance of 1.0 the step is only 0.25.
     */
    private static void moveHitchhikerTowardPlayer(DreamspaceObserverEntity hitchhiker, ServerPlayer player, double chaseSpeed) {
        Vec3 delta = player.m_20182_().m_82546_(hitchhiker.m_20182_());
        Vec3 horizontalDelta = horizontal(delta);
        double distance = horizontalDelta.m_82553_();
        if (distance <= 0.001) {
            hitchhiker.m_20256_(Vec3.f_82478_);
            return;
        }

        double playerSpeed = horizontal(player.m_20184_()).m_82553_();
        double speed = Math.max(chaseSpeed, playerSpeed + 0.06);
        // Stopping at 0.75 still lets the shown distance reach 1, because any gap up to 1 rounds
        // up to 1.
        double stepDistance = Math.min(speed, Math.max(0.0, distance - 0.75));
        if (stepDistance <= 0.0) {
            hitchhiker.m_20256_(Vec3.f_82478_);
            return;
        }

        Vec3 step = horizontalDelta.m_82541_().m_82490_(stepDistance);
        hitchhiker.m_20256_(new Vec3(step.m_7096_(), hitchhiker.m_20184_().m_7098_(), step.m_7094_()));
        hitchhiker.m_6478_(MoverType.SELF, step);

        float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        hitchhiker.m_146922_(yaw);
        hitchhiker.m_5616_(yaw);
        hitchhiker.m_5618_(yaw);
    }

    /**
     * Singular for exactly one block, plural for every other value.
     */
    private static void sendHitchhikerDistanceOverlay(ServerPlayer player, int distance) {
        String text = distance == 1 ? "1 block away" : distance + " blocks away";
        sendActionBar(player, text);
    }

    /**
     * Shared neighbour per dimension. Per-player tooltip and notice handling runs on every
     * player's tick, while the patrol step is limited to one per game tick. If the neighbour
     * cannot be spawned, guidance is cleared and the spawn is retried on the next tick.
     */
    private static void tickWhirlGapEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.WhirlGapEncounter> whirlGap = encounter.whirlGap();
        if (whirlGap.isEmpty()) {
            clearTaskGuidance(player);
            return;
        }

        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        EncounterSession session = WHIRL_GAP_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        DreamspaceObserverEntity neighbor = ensureWhirlGapNeighbor(player.m_284548_(), whirlGap.get(), session);
        if (neighbor == null) {
            clearTaskGuidance(player);
            return;
        }

        tickWhirlGapGuidance(player, whirlGap.get(), session);
        noticeWhirlGapPlayer(player, neighbor, whirlGap.get(), session);

        // The patrol advances once per game tick, however many players are in the encounter.
        long gameTime = player.m_284548_().m_46467_();
        if (session.lastWhirlGapPatrolTick == gameTime) {
            return;
        }
        session.lastWhirlGapPatrolTick = gameTime;
        tickWhirlGapNeighborPatrol(player.m_20194_(), player.m_284548_().m_46472_(), neighbor, whirlGap.get(), session);
    }

    /**
     * Requires at least two patrol points, since it reads index 1 to face the first leg. A respawn
     * after removal starts again at point 0, heading for point 1.
     */
    private static DreamspaceObserverEntity ensureWhirlGapNeighbor(ServerLevel level, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        List<Vec3> patrolPoints = whirlGap.patrolPoints();
        Vec3 spawnPos = patrolPoints.get(0);
        Vec3 nextPos = patrolPoints.get(1);
        float yaw = yawToward(spawnPos, nextPos);
        session.observer = spawnScriptedEntity(level, spawnPos, yaw, 0.0F, DreamspaceObserverEntity.Appearance.WHIRL_GAP, "Neighbor");
        session.whirlGapPatrolIndex = 1;
        return session.observer;
    }

    /**
     * Each player's tooltip starts at tooltipTicks and is shown every tick until it reaches 0. It
     * is then cleared once and parked at -1 so it stays quiet; with 60 ticks the bar is blanked on
     * the 61st tick.
     */
    private static void tickWhirlGapGuidance(ServerPlayer player, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        int ticksRemaining = session.whirlGapTooltipRemaining.computeIfAbsent(player.m_20148_(), ignored -> whirlGap.tooltipTicks());
        if (ticksRemaining > 0) {
            showTaskGuidance(player, "Is that water at the bottom?");
            session.whirlGapTooltipRemaining.put(player.m_20148_(), ticksRemaining - 1);
        } else if (ticksRemaining == 0) {
            clearTaskGuidance(player);
            session.whirlGapTooltipRemaining.put(player.m_20148_(), -1);
        }
    }

    /**
     * Greets each player once per session, within messageRadius of the neighbour. The pause
     * becomes the larger of the current pause and noticePauseTicks, so a second greeting never
     * shortens it, and the focus moves to the newest player.
     */
    private static void noticeWhirlGapPlayer(ServerPlayer player, DreamspaceObserverEntity neighbor, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        if (session.whirlGapMessagedPlayers.contains(player.m_20148_())) {
            return;
        }

        double messageRadiusSqr = whirlGap.messageRadius() * whirlGap.messageRadius();
        if (player.m_20182_().m_82557_(neighbor.m_20182_()) > messageRadiusSqr) {
            return;
        }

        session.whirlGapMessagedPlayers.add(player.m_20148_());
        session.whirlGapFocusPlayerId = player.m_20148_();
        session.whirlGapPauseTicksRemaining = Math.max(session.whirlGapPauseTicksRemaining, whirlGap.noticePauseTicks());
        neighbor.m_20256_(Vec3.f_82478_);
        facePlayer(neighbor, player);
        player.m_213846_(Component.m_237113_("We don\u2019t ever get visitors here."));
    }

    /**
     * While paused, the neighbour stands still and keeps facing the focused player if they are
     * still in this dimension; the focus is dropped when the pause runs out. Otherwise it moves in
     * 3D toward the current patrol point, wrapping the index, and on reaching a point within 0.1
     * it waits one tick before heading to the next.
     */
    private static void tickWhirlGapNeighborPatrol(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceObserverEntity neighbor, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        if (session.whirlGapPauseTicksRemaining > 0) {
            session.whirlGapPauseTicksRemaining--;
            neighbor.m_20256_(Vec3.f_82478_);
            if (session.whirlGapFocusPlayerId != null) {
                ServerPlayer focus = server.m_6846_().m_11259_(session.whirlGapFocusPlayerId);
                if (focus != null && focus.m_284548_().m_46472_().equals(dimension)) {
                    facePlayer(neighbor, focus);
                }
            }
            if (session.whirlGapPauseTicksRemaining == 0) {
                session.whirlGapFocusPlayerId = null;
            }
            return;
        }

        List<Vec3> patrolPoints = whirlGap.patrolPoints();
        int pointIndex = Math.floorMod(session.whirlGapPatrolIndex, patrolPoints.size());
        Vec3 target = patrolPoints.get(pointIndex);
        Vec3 delta = target.m_82546_(neighbor.m_20182_());
        double distance = delta.m_82553_();
        if (distance <= 0.1) {
            session.whirlGapPatrolIndex = (pointIndex + 1) % patrolPoints.size();
            neighbor.m_20256_(Vec3.f_82478_);
            return;
        }

        Vec3 step = delta.m_82541_().m_82490_(Math.min(whirlGap.walkSpeed(), distance));
        neighbor.m_20256_(step);
        neighbor.m_6478_(MoverType.SELF, step);
        float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        neighbor.m_146922_(yaw);
        neighbor.m_5616_(yaw);
        neighbor.m_5618_(yaw);
    }

    /**
     * Each player runs through their own Lost Homes phases. Reaching the top floor latches,
     * removes that player's Still Life and spawns the shared observer group once. The personal
     * Still Life chases only after the safety task has been completed and before the top floor is
     * reached.
     */
    private static void tickLostHomesEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.LostHomesEncounter> lostHomes = encounter.lostHomes();
        if (lostHomes.isEmpty()) {
            clearTaskGuidance(player);
            return;
        }

        DreamspaceEncounter.LostHomesEncounter script = lostHomes.get();
        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        EncounterSession session = LOST_HOMES_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        LostHomesPlayerState state = session.lostHomesPlayers.computeIfAbsent(player.m_20148_(), ignored -> new LostHomesPlayerState(script.openingTooltipTicks()));

        if (!state.reachedTopFloor && isInsideBounds(player.m_20183_(), script.topFloorBounds())) {
            state.reachedTopFloor = true;
            state.discardStillLife();
            ensureLostHomesObservers(player.m_284548_(), script, session);
        }
        tickLostHomesObservers(player.m_284548_(), session);

        // The switch covers every LostHomesPhase, so each call advances exactly one handler.
        switch (state.phase) {
            case OPENING_THOUGHT -> tickLostHomesOpeningThought(player, script, state);
            case FINDING_SAFETY -> tickLostHomesFindSafety(player, script, state);
            case SAFETY_FOUND -> tickLostHomesSafetyFound(player, script, state);
            case INSPECTING_LIGHT -> tickLostHomesInspectLight(player, script, state);
            case BALCONY_PULL -> tickLostHomesBalconyPull(player, script, state);
            case COMPLETE -> tickLostHomesComplete(player, state);
        }
        if (state.phase != LostHomesPhase.OPENING_THOUGHT && state.phase != LostHomesPhase.FINDING_SAFETY && !state.reachedTopFloor) {
            tickLostHomesStillLife(player, script, state);
        }
    }

    /**
     * Mutes scripted music once, shows the opening thought for openingTooltipTicks, and then moves
     * to the safety task on the same tick it starts the suspense track.
     */
    private static void tickLostHomesOpeningThought(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        if (!state.introMusicSuppressed) {
            DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
            state.introMusicSuppressed = true;
        }
        if (state.ticksRemaining > 0) {
            showTaskGuidance(player, "What\u2019s that light coming from.");
            state.ticksRemaining--;
            return;
        }

        state.phase = LostHomesPhase.FINDING_SAFETY;
        showTaskGuidance(player, "0/1 Find safety.");
        DreamspaceMusicManager.playScriptedTrack(player, lostHomes.suspenseSound());
    }

    /**
     * Waits until the player is inside the apartment with every exterior door closed. It then
     * starts the completion countdown and plays the first of the two Still Life sounds.
     */
    private static void tickLostHomesFindSafety(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        showTaskGuidance(player, "0/1 Find safety.");
        if (!isLostHomesSheltered(player, lostHomes)) {
            return;
        }

        state.phase = LostHomesPhase.SAFETY_FOUND;
        state.ticksRemaining = lostHomes.safetyCompletionTicks();
        showTaskGuidance(player, "1/1 Find safety.");
        DreamspaceMusicManager.setScriptedMusicSuppressed(player, true);
        playLostHomesStillLifeSound(player.m_284548_(), lostHomes, 0);
        state.stillLifeSoundStep = 1;
    }

    /**
     * The second sound plays once 10 ticks have passed. With 40 completion ticks, it plays when 30
     * remain. With fewer than 10, the threshold is 0, so it plays on the same tick the phase ends.
     */
    private static void tickLostHomesSafetyFound(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        showTaskGuidance(player, "1/1 Find safety.");
        if (state.stillLifeSoundStep == 1 && state.ticksRemaining <= Math.max(0, lostHomes.safetyCompletionTicks() - 10)) {
            playLostHomesStillLifeSound(player.m_284548_(), lostHomes, 1);
            state.stillLifeSoundStep = 2;
        }
        if (state.ticksRemaining > 0) {
            state.ticksRemaining--;
            return;
        }

        state.phase = LostHomesPhase.INSPECTING_LIGHT;
        showTaskGuidance(player, "0/1 Inspect light source");
    }

    /**
     * balconyTicks counts consecutive ticks on the balcony and resets on leaving. After the grace
     * period, a yaw outside the safe range starts the pull, and the position, angles and
     * no-gravity flag are saved first so they can be restored.
     */
    private static void tickLostHomesInspectLight(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        showTaskGuidance(player, "0/1 Inspect light source");
        boolean insideBalcony = isInsideBounds(player.m_20183_(), lostHomes.balconyBounds());
        if (!insideBalcony) {
            state.balconyTicks = 0;
            return;
        }

        state.balconyTicks++;
        if (state.balconyTicks <= lostHomes.balconyGraceTicks()) {
            return;
        }

        float yaw = Mth.m_14177_(player.m_146908_());
        if (yaw >= lostHomes.balconySafeYawMin() && yaw <= lostHomes.balconySafeYawMax()) {
            return;
        }

        state.phase = LostHomesPhase.BALCONY_PULL;
        state.balconyPullStart = player.m_20182_();
        state.balconyPullTarget = state.balconyPullStart.m_82549_(lostHomes.balconyPullOffset());
        state.balconyReturnPos = player.m_20182_();
        state.balconyReturnYaw = player.m_146908_();
        state.balconyReturnPitch = player.m_146909_();
        state.balconyOriginalNoGravity = player.m_20068_();
        state.balconyPullTicksElapsed = 0;
        // The scripted-drag mark and the drag-start packet are sent together;
        // stopLostHomesBalconyDrag undoes both.
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), true);
        DreamshiftNetwork.sendLostHomesDragStart(player, state.balconyPullStart, state.balconyPullTarget, lostHomes.balconyPullTicks());
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Holds the player still for balconyPullTicks, then ends the drag and tries to wake them. If
     * the return fails, the player is put back where the pull began and must pass the balcony
     * grace again.
     */
    private static void tickLostHomesBalconyPull(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        showTaskGuidance(player, "0/1 Inspect light source");
        state.balconyPullTicksElapsed++;
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        if (state.balconyPullTicksElapsed < lostHomes.balconyPullTicks()) {
            return;
        }

        stopLostHomesBalconyDrag(player, state);
        if (!returnLostHomesPlayerToOrigin(player, "balcony drag")) {
            state.phase = LostHomesPhase.INSPECTING_LIGHT;
            state.balconyTicks = 0;
            restoreLostHomesBalconyPosition(player, state);
        }
    }

    /**
     * Shows the completion line while ticksRemaining lasts, then clears guidance.
     */
    private static void tickLostHomesComplete(ServerPlayer player, LostHomesPlayerState state) {
        if (state.ticksRemaining > 0) {
            showTaskGuidance(player, "1/1 Inspect light source");
            state.ticksRemaining--;
            return;
        }

        clearTaskGuidance(player);
    }

    /**
     * Sheltered means the block position is inside the apartment bounds and every listed exterior
     * door is a door block whose open property is false. A position holding no door counts as
     * unsheltered; an empty door list leaves only the bounds test.
     */
    private static boolean isLostHomesSheltered(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes) {
        if (!isInsideBounds(player.m_20183_(), lostHomes.apartmentBounds())) {
            return false;
        }

        for (BlockPos doorPos : lostHomes.exteriorDoorPositions()) {
            BlockState state = player.m_284548_().m_8055_(doorPos);
            if (!(state.m_60734_() instanceof DoorBlock) || !state.m_61138_(DoorBlock.f_52727_)) {
                return false;
            }
            if (state.m_61143_(DoorBlock.f_52727_)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inclusive on all three axes; bounds with min above max on any axis contain nothing.
     */
    private static boolean isInsideBounds(BlockPos pos, DreamspaceEncounter.BlockBounds bounds) {
        return pos.m_123341_() >= bounds.min().m_123341_() && pos.m_123341_() <= bounds.max().m_123341_()
                && pos.m_123342_() >= bounds.min().m_123342_() && pos.m_123342_() <= bounds.max().m_123342_()
                && pos.m_123343_() >= bounds.min().m_123343_() && pos.m_123343_() <= bounds.max().m_123343_();
    }

    /**
     * The spawned flag is set before spawning, so failed spawns are not retried for this session;
     * a group where every spawn failed is only logged.
     */
    private static void ensureLostHomesObservers(ServerLevel level, DreamspaceEncounter.LostHomesEncounter lostHomes, EncounterSession session) {
        if (session.lostHomesObserversSpawned) {
            return;
        }
        session.lostHomesObserversSpawned = true;

        for (DreamspaceEncounter.ObserverSpawn spawn : lostHomes.observerSpawns()) {
            DreamspaceObserverEntity observer = spawnScriptedEntity(level, spawn.pos(), spawn.yaw(), spawn.pitch(), DreamspaceObserverEntity.Appearance.LOST_HOMES, null);
            if (observer != null) {
                session.lostHomesObservers.add(observer);
            }
        }
        if (session.lostHomesObservers.isEmpty()) {
            Dreamshift.LOGGER.warn("Lost Homes observer group could not be spawned in {}.", level.m_46472_().m_135782_());
        }
    }

    /**
     * Drops removed observers from the list, turns each remaining one toward the eyes of the
     * nearest player in the level, and pins it in place every tick.
     */
    private static void tickLostHomesObservers(ServerLevel level, EncounterSession session) {
        if (!session.lostHomesObserversSpawned) {
            return;
        }

        Iterator<DreamspaceObserverEntity> iterator = session.lostHomesObservers.iterator();
        while (iterator.hasNext()) {
            DreamspaceObserverEntity observer = iterator.next();
            if (observer == null || observer.m_213877_()) {
                iterator.remove();
                continue;
            }

            ServerPlayer target = nearestPlayer(level, observer.m_20182_());
            if (target != null) {
                facePosition(observer, target.m_146892_());
            }
            observer.m_20256_(Vec3.f_82478_);
            observer.m_20242_(true);
            observer.f_19864_ = true;
        }
    }

    /**
     * Compares squared distances, so ties keep the player listed first; returns null for an empty
     * level.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 pos) {
        ServerPlayer nearest = null;
        double nearestDistanceSqr = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            double distanceSqr = player.m_20182_().m_82557_(pos);
            if (distanceSqr < nearestDistanceSqr) {
                nearest = player;
                nearestDistanceSqr = distanceSqr;
            }
        }
        return nearest;
    }

    /**
     * Wraps the index with floorMod, so the position list must not be empty. Pitch rises 0.08 per
     * index: index 0 plays at 0.78 and index 1 at 0.86.
     */
    private static void playLostHomesStillLifeSound(ServerLevel level, DreamspaceEncounter.LostHomesEncounter lostHomes, int soundIndex) {
        Vec3 pos = lostHomes.stillLifeSoundPositions().get(Math.floorMod(soundIndex, lostHomes.stillLifeSoundPositions().size()));
        level.m_6263_(null, pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), ModSoundEvents.STILL_LIFE_AMBIENT.get(), SoundSource.HOSTILE, 0.9F, 0.78F + soundIndex * 0.08F);
    }

    /**
     * Respawns the player's Still Life whenever it is missing. Contact within
     * stillLifeContactRange removes it and wakes the player; if that return fails, a new one
     * spawns on the next tick at least 16 blocks away.
     */
    private static void tickLostHomesStillLife(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        if (state.stillLife == null || state.stillLife.m_213877_()) {
            state.stillLife = spawnLostHomesStillLife(player.m_284548_(), resolveLostHomesStillLifeSpawnPos(player, lostHomes));
            if (state.stillLife == null) {
                return;
            }
        }

        StillLifeEntity stillLife = state.stillLife;
        double contactRangeSqr = lostHomes.stillLifeContactRange() * lostHomes.stillLifeContactRange();
        if (stillLife.m_20182_().m_82557_(player.m_20182_()) <= contactRangeSqr) {
            state.discardStillLife();
            returnLostHomesPlayerToOrigin(player, "Still Life contact");
            return;
        }

        Vec3 delta = horizontal(player.m_20182_().m_82546_(stillLife.m_20182_()));
        double distance = delta.m_82553_();
        if (distance <= 0.001D) {
            return;
        }

        // Horizontal step capped at the remaining distance; vertical motion is kept as it was.
        Vec3 step = delta.m_82541_().m_82490_(Math.min(lostHomes.stillLifeChaseSpeed(), distance));
        stillLife.m_20256_(new Vec3(step.m_7096_(), stillLife.m_20184_().m_7098_(), step.m_7094_()));
        stillLife.m_6478_(net.minecraft.world.entity.MoverType.SELF, step);
        float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        stillLife.m_146922_(yaw);
        stillLife.m_5616_(yaw);
        stillLife.m_5618_(yaw);
    }

    // Keeps the spawn point at least 16 blocks away horizontally from the player.
    private static Vec3 resolveLostHomesStillLifeSpawnPos(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes) {
        Vec3 configuredPos = lostHomes.stillLifeSpawnPos();
        Vec3 horizontalOffset = horizontal(configuredPos.m_82546_(player.m_20182_()));
        double distance = horizontalOffset.m_82553_();
        if (distance >= 16.0D) {
            return configuredPos;
        }

        // Falls back to directly behind the player's horizontal look and, if that is also zero, to
        // -X. Example: a configured point 10 blocks east of the player is pushed out to 16 blocks
        // east, at the configured Y.
        Vec3 direction = distance > 0.001D
                ? horizontalOffset.m_82541_()
                : horizontal(player.m_20154_()).m_82490_(-1.0D);
        if (direction.m_82556_() <= 0.001D) {
            direction = new Vec3(-1.0D, 0.0D, 0.0D);
        } else {
            direction = direction.m_82541_();
        }

        Vec3 adjusted = player.m_20182_().m_82549_(direction.m_82490_(16.0D));
        return new Vec3(adjusted.m_7096_(), configuredPos.m_7098_(), adjusted.m_7094_());
    }

    /**
     * Builds the Still Life with a bundled skin, facing 90, marked as scripted, with its initial
     * facing fixed. It returns null when the entity type cannot create one or the level rejects
     * it.
     */
    private static StillLifeEntity spawnLostHomesStillLife(ServerLevel level, Vec3 pos) {
        StillLifeEntity stillLife = ModEntityTypes.STILL_LIFE.get().m_20615_(level);
        if (stillLife == null) {
            return null;
        }

        stillLife.configureBundledSkin(
                "Forgoted",
                Dreamshift.id("textures/entity/forgoted.png"),
                StillLifeEntity.SkinModel.CLASSIC,
                112944618509503L
        );
        stillLife.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), 90.0F, 0.0F);
        stillLife.m_5616_(90.0F);
        stillLife.m_5618_(90.0F);
        stillLife.setFixedInitialFacing(true);
        stillLife.setScriptedEncounterEntity(true);
        stillLife.m_20331_(true);
        return level.m_7967_(stillLife) ? stillLife : null;
    }

    /**
     * Holds the player still before the return and logs when no return happened, so callers can
     * fall back on the result.
     */
    private static boolean returnLostHomesPlayerToOrigin(ServerPlayer player, String reason) {
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn("Lost Homes failed to return {} after {}; stored origin may be missing.", player.m_36316_().getName(), reason);
        }
        return returned;
    }

    /**
     * Undoes what the pull set: the client drag, the scripted-drag mark and the saved no-gravity
     * flag. Nulling the saved flag stops restoreLostHomesPlayerFlags from applying it a second
     * time.
     */
    private static void stopLostHomesBalconyDrag(ServerPlayer player, LostHomesPlayerState state) {
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        if (state.balconyOriginalNoGravity != null) {
            player.m_20242_(state.balconyOriginalNoGravity);
            state.balconyOriginalNoGravity = null;
        }
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Puts the player back at the pre-pull spot with the saved angles; without a saved spot it
     * only stops them.
     */
    private static void restoreLostHomesBalconyPosition(ServerPlayer player, LostHomesPlayerState state) {
        if (state.balconyReturnPos != null) {
            player.m_8999_(player.m_284548_(), state.balconyReturnPos.m_7096_(), state.balconyReturnPos.m_7098_(), state.balconyReturnPos.m_7094_(), state.balconyReturnYaw, state.balconyReturnPitch);
        }
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Per-player half of the Still Life escape. The shared entity logic runs once per game tick;
     * then each player who is chasing gets guidance and is either dragged or checked for climbing
     * the escape ladder.
     */
    private static void tickStillLifeEscapeEncounter(ServerPlayer player, DreamspaceWorld world, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.StillLifeEscapeEncounter> configured = encounter.stillLifeEscape();
        if (configured.isEmpty()) {
            clearTaskGuidance(player);
            return;
        }

        DreamspaceEncounter.StillLifeEscapeEncounter script = configured.get();
        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        StillLifeEscapeSession session = STILL_LIFE_ESCAPE_SESSIONS.computeIfAbsent(key,
                ignored -> new StillLifeEscapeSession(world.id(), script.stillLifeId()));

        // The shared session logic runs once per game tick, whichever player ticks first.
        long gameTime = player.m_284548_().m_46467_();
        if (session.lastSharedTick != gameTime) {
            session.lastSharedTick = gameTime;
            tickStillLifeEscapeShared(player.m_284548_(), world, script, session);
        }
        if (session.phase != StillLifeEscapePhase.CHASING) {
            clearTaskGuidance(player);
            return;
        }

        showTaskGuidance(player, script.taskText());
        // State is created lazily with the current Y, so the first climbing check compares against
        // this tick's height.
        StillLifeEscapePlayerState state = session.players.computeIfAbsent(player.m_20148_(),
                ignored -> new StillLifeEscapePlayerState(player.m_20186_()));
        // Players who fail the participation checks lose their drag and state without being moved
        // back.
        if (!player.m_6084_() || player.m_5833_()) {
            cancelStillLifeEscapeDrag(player, state, false);
            session.players.remove(player.m_20148_());
            clearTaskGuidance(player);
            return;
        }

        if (state.snatching) {
            tickStillLifeEscapeDrag(player, script, session, state);
            return;
        }

        if (isAscendingEscapeLadder(player, script.escapeLadderBounds(), state.lastY)) {
            startStillLifeEscapeDrag(player, script, session, state);
        }
        // Updated after the check so the next tick measures the rise since this one.
        state.lastY = player.m_20186_();
    }

    /**
     * Reapplies the script's eyes and rumble settings every tick, and resets the pose once on
     * first use. It then steps DORMANT, RUMBLING and CHASING by candidate distances, moves the
     * entity toward its target, and wakes anyone it touches.
     */
    private static void tickStillLifeEscapeShared(ServerLevel level, DreamspaceWorld world, DreamspaceEncounter.StillLifeEscapeEncounter script, StillLifeEscapeSession session) {
        StillLifeEntity stillLife = findAuthoredStillLife(level, world.id(), script.stillLifeId());
        if (stillLife == null) {
            return;
        }

        stillLife.setAuthoredEncounterControlled(true);
        stillLife.setEmissiveEyesTexture(script.eyesTexture());
        stillLife.setEscapeRumbleSound(script.rumbleSound());
        stillLife.setEscapeRumbleRadius(script.rumbleRadius());
        if (!session.initialized) {
            session.initialized = true;
            session.phase = StillLifeEscapePhase.DORMANT;
            resetAuthoredStillLifePose(stillLife, findAuthoredStillLifeMetadata(world, script.stillLifeId()));
        }

        List<ServerPlayer> candidates = level.m_6907_().stream()
                .filter(LivingEntity::m_6084_)
                .filter(candidate -> !candidate.m_5833_())
                .toList();

        // Rumbling needs a candidate within rumbleRadius; transforming also needs one within
        // transformationRadius and, when required, in the entity's line of sight. Leaving rumble
        // range drops the session back to DORMANT with the eyes off.
        if (session.phase == StillLifeEscapePhase.DORMANT || session.phase == StillLifeEscapePhase.RUMBLING) {
            boolean inRumbleRange = candidates.stream()
                    .anyMatch(candidate -> candidate.m_20182_().m_82557_(stillLife.m_20182_()) <= script.rumbleRadius() * script.rumbleRadius());
            if (!inRumbleRange) {
                session.phase = StillLifeEscapePhase.DORMANT;
                stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.OFF);
                return;
            }

            session.phase = StillLifeEscapePhase.RUMBLING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.RUMBLING);
            ServerPlayer revealingPlayer = candidates.stream()
                    .filter(candidate -> candidate.m_20182_()
                            .m_82557_(stillLife.m_20182_()) <= script.transformationRadius() * script.transformationRadius())
                    .filter(candidate -> !script.requireLineOfSight() || stillLife.m_142582_(candidate))
                    .findFirst()
                    .orElse(null);
            if (revealingPlayer == null) {
                return;
            }

            session.phase = StillLifeEscapePhase.CHASING;
            stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
            stillLife.setScriptedChaseActive(true);
            stillLife.m_20331_(true);
            BuiltInRegistries.f_256894_.m_6612_(script.transformationSound())
                    .ifPresent(sound -> level.m_6263_(null, stillLife.m_20185_(), stillLife.m_20186_(), stillLife.m_20189_(), sound, SoundSource.HOSTILE, 1.0F, 1.0F));
            for (ServerPlayer participant : candidates) {
                showTaskGuidance(participant, script.taskText());
            }
        }

        if (session.phase != StillLifeEscapePhase.CHASING) {
            return;
        }

        stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.GLOWING);
        stillLife.setScriptedChaseActive(true);
        stillLife.m_20331_(true);
        // Post-decrement: starting from 20, the value checked reaches 0 on the 21st tick, so a
        // valid target is kept for 21 ticks. A target that becomes invalid is replaced at once.
        if (session.retargetTicksRemaining-- <= 0 || !isValidStillLifeEscapeTarget(level, session)) {
            ServerPlayer nearest = nearestStillLifeEscapeTarget(level, stillLife.m_20182_(), session);
            session.targetPlayerId = nearest == null ? null : nearest.m_20148_();
            session.retargetTicksRemaining = 20;
        }

        ServerPlayer target = session.targetPlayerId == null ? null
                : level.m_7654_().m_6846_().m_11259_(session.targetPlayerId);
        if (target != null) {
            Vec3 delta = horizontal(target.m_20182_().m_82546_(stillLife.m_20182_()));
            double distance = delta.m_82553_();
            if (distance > 0.001D) {
                Vec3 step = delta.m_82541_().m_82490_(Math.min(script.chaseSpeed(), distance));
                stillLife.m_20256_(new Vec3(step.m_7096_(), stillLife.m_20184_().m_7098_(), step.m_7094_()));
                stillLife.m_6478_(net.minecraft.world.entity.MoverType.SELF, step);
                float yaw = (float) Math.toDegrees(Math.atan2(-step.m_7096_(), step.m_7094_()));
                stillLife.m_146922_(yaw);
                stillLife.m_5616_(yaw);
                stillLife.m_5618_(yaw);
            }
        }

        // Players mid-snatch are skipped; their drag handles contact. A successful return drops
        // the player's state and, if they were the target, forces a retarget on the next tick.
        double contactRangeSqr = script.contactRange() * script.contactRange();
        for (ServerPlayer candidate : List.copyOf(candidates)) {
            StillLifeEscapePlayerState state = session.players.get(candidate.m_20148_());
            if (state != null && state.snatching) {
                continue;
            }
            if (candidate.m_20182_().m_82557_(stillLife.m_20182_()) > contactRangeSqr) {
                continue;
            }
            if (!returnStillLifeEscapePlayer(candidate, "BonzeP contact")) {
                continue;
            }
            clearTaskGuidance(candidate);
            session.players.remove(candidate.m_20148_());
            if (candidate.m_20148_().equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
    }

    /**
     * Looks the entity up by the id DreamspaceAuthoredStillLifeManager derives from the world and
     * Still Life ids; returns null if it is absent or is not a StillLifeEntity.
     */
    private static StillLifeEntity findAuthoredStillLife(ServerLevel level, ResourceLocation worldId, String stillLifeId) {
        Entity entity = level.m_8791_(DreamspaceAuthoredStillLifeManager.entityId(worldId, stillLifeId));
        return entity instanceof StillLifeEntity stillLife ? stillLife : null;
    }

    /**
     * A target stays valid while it is online, in this same level instance, passes the
     * participation checks and is not mid-snatch.
     */
    private static boolean isValidStillLifeEscapeTarget(ServerLevel level, StillLifeEscapeSession session) {
        if (session.targetPlayerId == null) {
            return false;
        }
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(session.targetPlayerId);
        StillLifeEscapePlayerState state = session.players.get(session.targetPlayerId);
        return target != null
                && target.m_284548_() == level
                && target.m_6084_()
                && !target.m_5833_()
                && (state == null || !state.snatching);
    }

    /**
     * Nearest participant by squared distance, skipping anyone mid-snatch; returns null when
     * nobody qualifies.
     */
    private static ServerPlayer nearestStillLifeEscapeTarget(ServerLevel level, Vec3 position, StillLifeEscapeSession session) {
        return level.m_6907_().stream()
                .filter(LivingEntity::m_6084_)
                .filter(candidate -> !candidate.m_5833_())
                .filter(candidate -> {
                    StillLifeEscapePlayerState state = session.players.get(candidate.m_20148_());
                    return state == null || !state.snatching;
                })
                .min(Comparator.comparingDouble(candidate -> candidate.m_20182_().m_82557_(position)))
                .orElse(null);
    }

    /**
     * Checks the feet, above, below and the four horizontal neighbours, in that order, for the
     * checked block type inside the bounds. It then needs the extra player test and either upward
     * motion above 0.01 or a rise of more than 0.01 since the last tick.
     */
    private static boolean isAscendingEscapeLadder(ServerPlayer player, DreamspaceEncounter.BlockBounds bounds, double previousY) {
        BlockPos feet = player.m_20183_();
        BlockPos ladderPos = null;
        for (BlockPos candidate : List.of(feet, feet.m_7494_(), feet.m_7495_(), feet.m_122012_(), feet.m_122019_(), feet.m_122029_(), feet.m_122024_())) {
            if (isInsideBounds(candidate, bounds) && player.m_284548_().m_8055_(candidate).m_60713_(Blocks.f_50155_)) {
                ladderPos = candidate;
                break;
            }
        }
        if (ladderPos == null || !player.m_6147_()) {
            return false;
        }
        return player.m_20184_().m_7098_() > 0.01D || player.m_20186_() > previousY + 0.01D;
    }

    /**
     * Saves the start, the yank and snatch targets as offsets from it, the safe position and the
     * no-gravity flag. The client is told the whole path, with -1 as the entity id when the Still
     * Life cannot be found.
     */
    private static void startStillLifeEscapeDrag(ServerPlayer player, DreamspaceEncounter.StillLifeEscapeEncounter script, StillLifeEscapeSession session, StillLifeEscapePlayerState state) {
        state.snatching = true;
        state.ticksElapsed = 0;
        state.start = player.m_20182_();
        state.yankTarget = state.start.m_82549_(script.initialYankVector());
        state.snatchTarget = state.start.m_82549_(script.snatchVector());
        state.safePosition = player.m_20182_();
        state.originalNoGravity = player.m_20068_();
        StillLifeEntity stillLife = findAuthoredStillLife(player.m_284548_(), session.worldId, session.stillLifeId);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), true);
        DreamshiftNetwork.sendBonzeLadderSnatchStart(player, state.start, state.yankTarget, script.gripTicks(), script.yankTicks(), state.snatchTarget, script.snatchTicks(), stillLife == null ? -1 : stillLife.m_19879_(), script.contactRange());
        player.m_20242_(true);
        applyStillLifeEscapeDragPosition(player, state.start);
    }

    /** Remembers a closed exit door the player clicked so that opening it later returns them. */
    private static void armDreamspaceExitDoor(ServerPlayer player, BlockPos clickedPos) {
        if (!DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
            return;
        }

        // Only the two door block types accepted here can arm an exit.
        BlockState clickedState = player.m_284548_().m_8055_(clickedPos);
        if (!clickedState.m_60713_(Blocks.f_50672_) && !clickedState.m_60713_(Blocks.f_220853_)) {
            return;
        }

        // Clicking either half resolves to the lower half, so the pending entry always names the
        // lower door block.
        BlockPos lowerPos =
            clickedState.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                ? clickedPos.m_7495_()
                : clickedPos;
        BlockState lowerState = player.m_284548_().m_8055_(lowerPos);
        // Only a closed door with a matching lower half arms; the pending pass then waits for that
        // door to be open.
        if (lowerState.m_60734_() != clickedState.m_60734_()
            || lowerState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
            || lowerState.m_61143_(DoorBlock.f_52727_)) {
            return;
        }

        Optional<DreamspaceWorld> loadedWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (loadedWorld.isEmpty()) {
            return;
        }
        // The second door type arms anywhere in the world whose id equals MOSAIC_METERS_ID, with
        // no encounter needed.
        if (
            lowerState.m_60713_(Blocks.f_220853_)
                && FloatingBarnHouseExtensionFlow.MOSAIC_METERS_ID.equals(loadedWorld.get().id())
        ) {
            PENDING_DREAMSPACE_EXIT_DOORS.put(
                player.m_20148_(),
                new PendingDreamspaceExitDoor(
                    player.m_284548_().m_46472_(),
                    lowerPos,
                    Blocks.f_220853_
                )
            );
            return;
        }
        if (!lowerState.m_60713_(Blocks.f_50672_)) {
            return;
        }
        // The first door type arms only at the door position of a whirl gap encounter in this
        // world.
        for (DreamspaceEncounter encounter : loadedWorld.get().encounters()) {
            if (
                !encounter.isWhirlGapScripted()
                    || encounter.whirlGap().isEmpty()
                    || !encounter.whirlGap().get().doorPos().equals(lowerPos)
            ) {
                continue;
            }

            PENDING_DREAMSPACE_EXIT_DOORS.put(
                player.m_20148_(),
                new PendingDreamspaceExitDoor(
                    player.m_284548_().m_46472_(),
                    lowerPos,
                    Blocks.f_50672_
                )
            );
            return;
        }
    }

    /**
     * Resolves every pending door on each pass. Entries are dropped when the player is offline,
     * has changed dimension or is outside dreamspace, or when the door is gone, is no longer a
     * lower half, or is still closed; an open door fires the exit.
     */
    private static void tickPendingDreamspaceExitDoors(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PendingDreamspaceExitDoor>> iterator =
            PENDING_DREAMSPACE_EXIT_DOORS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingDreamspaceExitDoor> entry = iterator.next();
            PendingDreamspaceExitDoor pending = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null
                || !player.m_284548_().m_46472_().equals(pending.dimension())
                || !DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
                iterator.remove();
                continue;
            }

            BlockState lowerState = player.m_284548_().m_8055_(pending.doorPos());
            if (
                !lowerState.m_60713_(pending.doorBlock())
                    || lowerState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER
                    || !lowerState.m_61143_(DoorBlock.f_52727_)
            ) {
                iterator.remove();
                continue;
            }

            // The entry is removed before the exit runs, so any removal for this player during the
            // return finds nothing to change in the map being iterated.
            iterator.remove();
            completeDreamspaceDoorExit(player, pending, lowerState);
        }
    }

    /**
     * Needs the upper half as well, then wakes the player and places an open copy of the door near
     * the same offset from where they land. Example: a door 2 blocks east of the player's block
     * becomes a trace 2 blocks east of the landing block, or the nearest free spot in the 5x5
     * search.
     */
    private static void completeDreamspaceDoorExit(
        ServerPlayer player,
        PendingDreamspaceExitDoor pending,
        BlockState lowerState
    ) {
        BlockState upperState = player.m_284548_().m_8055_(pending.doorPos().m_7494_());
        if (!upperState.m_60713_(pending.doorBlock())
            || upperState.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.UPPER) {
            Dreamshift.LOGGER.warn(
                "Dreamspace exit door {} is missing its upper half; leaving {} in Dreamspace.",
                pending.doorPos(),
                player.m_36316_().getName()
            );
            return;
        }

        // The offset is taken before the return, because afterwards the player's position is in
        // the other world.
        BlockPos dreamPlayerPos = player.m_20183_();
        BlockPos relativeDoorPos =
            new BlockPos(
                pending.doorPos().m_123341_() - dreamPlayerPos.m_123341_(),
                pending.doorPos().m_123342_() - dreamPlayerPos.m_123342_(),
                pending.doorPos().m_123343_() - dreamPlayerPos.m_123343_()
            );

        if (!RealitySlipManager.returnFromDreamspace(player)) {
            Dreamshift.LOGGER.warn(
                "Dreamspace door exit failed for {}; no reality trace was placed.",
                player.m_36316_().getName()
            );
            return;
        }

        ServerLevel returnLevel = player.m_284548_();
        BlockPos exactTracePos = player.m_20183_().m_121955_(relativeDoorPos);
        Optional<BlockPos> tracePos = findDreamspaceDoorTracePosition(returnLevel, exactTracePos);
        if (tracePos.isEmpty()) {
            Dreamshift.LOGGER.info(
                "Dreamspace door returned {} but found no safe reality-trace position near {}.",
                player.m_36316_().getName(),
                exactTracePos
            );
            return;
        }

        if (!placeDreamspaceDoorTrace(
            returnLevel,
            tracePos.get(),
            lowerState,
            upperState
        )) {
            Dreamshift.LOGGER.warn(
                "Dreamspace door returned {} but failed to place the reality-trace door at {}.",
                player.m_36316_().getName(),
                tracePos.get()
            );
        }
    }

    /**
     * Tries the offsets nearest first. A spot qualifies when neither cell holds a block entity,
     * both cells pass the replaceable tests, and the block below passes the upward-face support
     * check. The chosen position is copied to an immutable one.
     */
    private static Optional<BlockPos> findDreamspaceDoorTracePosition(
        ServerLevel level,
        BlockPos exactPos
    ) {
        for (BlockPos offset : WHIRL_GAP_TRACE_OFFSETS) {
            BlockPos lowerPos = exactPos.m_121955_(offset);
            BlockPos upperPos = lowerPos.m_7494_();
            if (level.m_7702_(lowerPos) != null || level.m_7702_(upperPos) != null) {
                continue;
            }

            BlockState lowerState = level.m_8055_(lowerPos);
            BlockState upperState = level.m_8055_(upperPos);
            if (!isReplaceableForDreamspaceDoorTrace(lowerState)
                || !isReplaceableForDreamspaceDoorTrace(upperState)) {
                continue;
            }

            BlockPos supportPos = lowerPos.m_7495_();
            if (!level.m_8055_(supportPos).m_60783_(level, supportPos, Direction.UP)) {
                continue;
            }

            return Optional.of(lowerPos.m_7949_());
        }
        return Optional.empty();
    }

    /**
     * Either of the two state tests is enough.
     */
    private static boolean isReplaceableForDreamspaceDoorTrace(BlockState state) {
        return state.m_60795_() || state.m_247087_();
    }

    /**
     * Only the pink lone house id gets text. The first step is shown until the observer appears,
     * the second while it waits to be looked at, and any later phase clears the bar.
     */
    private static void updatePinkLoneHouseGuidance(
        ServerPlayer player,
        DreamspaceEncounter encounter,
        EncounterSession session
    ) {
        if (!PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
            return;
        }

        switch (session.phase) {
            case IDLE, QUEUED_REVEAL ->
                showTaskGuidance(player, "0/2 Carefully examine backyard");
            case REVEALED_WAITING_FOR_LOOK ->
                showTaskGuidance(player, "1/2 Slowly turn around");
            default -> clearTaskGuidance(player);
        }
    }

    /**
     * The 20-tick flash set by the transition overrides the phase text for every player in the
     * dimension, not only the target.
     */
    private static void updateTimezonesGuidance(ServerPlayer player, EncounterSession session) {
        if (player.m_284548_().m_46467_() < session.guidanceFlashUntilTick) {
            showTaskGuidance(player, "did you see that?");
            return;
        }
        switch (session.phase) {
            case IDLE, TIMEZONES_OBSERVER_IDLE ->
                showTaskGuidance(player, "0/2 Collect your Employee Card");
            case TIMEZONES_OBSERVER_WAITING, TIMEZONES_COUNTDOWN_STARTED ->
                showTaskGuidance(player, "1/2 Check in at the front desk");
            default -> clearTaskGuidance(player);
        }
    }

    /**
     * Step 0 before a lectern close, step 1 while the observers stand; every later phase shows
     * nothing.
     */
    private static void updateUnauthorizedChurchGuidance(ServerPlayer player, EncounterSession session) {
        switch (session.phase) {
            case IDLE -> showTaskGuidance(player, "0/2 Begin your sermon");
            case UNAUTHORIZED_OBSERVERS_VISIBLE ->
                showTaskGuidance(player, "1/2 Gather your audience");
            default -> clearTaskGuidance(player);
        }
    }

    /**
     * Before the exchange, a player holding the item is told to complete it, others are silent if
     * anyone in the level holds one, and otherwise are told to come back. After the throw, only
     * players carrying the potion get the sip prompt.
     */
    private static void updateDystopicRuinsGuidance(ServerPlayer player, EncounterSession session) {
        if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.DYSTOPIC_OBSERVER_IDLE) {
            if (DreamspaceSpecialItems.hasIndustrialRebirth(player.m_150109_())) {
                showTaskGuidance(player, "0/1 Complete the exchange");
            } else if (anyPlayerHasIndustrialRebirth(player.m_284548_())) {
                clearTaskGuidance(player);
            } else {
                showTaskGuidance(player, "Come back later");
            }
        } else if (session.phase == EncounterPhase.DYSTOPIC_POTION_THROWN && hasStaleLightPotion(player)) {
            showTaskGuidance(player, "0/1 Take a sip");
        } else {
            clearTaskGuidance(player);
        }
    }

    private static void updateDystopicUpbringGuidance(ServerPlayer player, DreamspaceEncounter encounter) {
        if (DystopicUpbringEncounterFlow.shouldShowRoseGuidance(player, encounter)) {
            showTaskGuidance(player, "Stay with the rose.");
        } else {
            clearTaskGuidance(player);
        }
    }

    private static void updateUnifiedOblivionGuidance(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<String> guidance = UnifiedOblivionEncounterFlow.guidanceFor(player, encounter);
        if (guidance.isPresent()) {
            showTaskGuidance(player, guidance.get());
        } else {
            clearTaskGuidance(player);
        }
    }

    private static boolean anyPlayerHasIndustrialRebirth(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            if (DreamspaceSpecialItems.hasIndustrialRebirth(player.m_150109_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every inventory container slot, not only the hotbar.
     */
    private static boolean hasStaleLightPotion(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (DreamspaceSpecialItems.isStaleLightPotion(player.m_150109_().m_8020_(slot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the hint every tick while the count is positive, blanks it once at 0 and parks at -1.
     * An entry removed by clearUnscriptedGuidance restarts at 100 ticks.
     */
    private static void tickUnscriptedGuidance(ServerPlayer player) {
        int ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.getOrDefault(player.m_20148_(), 100);
        if (ticksRemaining > 0) {
            sendActionBar(player, "Take fall damage to wake up");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.m_20148_(), ticksRemaining - 1);
        } else if (ticksRemaining == 0) {
            sendActionBar(player, "");
            UNSCRIPTED_GUIDANCE_REMAINING.put(player.m_20148_(), -1);
        }
    }

    /**
     * Blanks the bar only for entries that were still counting or about to blank; a parked -1
     * sends nothing.
     */
    private static void clearUnscriptedGuidance(ServerPlayer player) {
        Integer ticksRemaining = UNSCRIPTED_GUIDANCE_REMAINING.remove(player.m_20148_());
        if (ticksRemaining != null && ticksRemaining >= 0) {
            sendActionBar(player, "");
        }
    }

    /**
     * The tracker decides per player and world whether the tooltip shows. On the tick it expires,
     * the stored task text, or a blank, goes back on the bar.
     */
    private static void tickArrivalTooltip(ServerPlayer player, DreamspaceWorld world) {
        Optional<String> tooltip = world.arrivalTooltip();
        if (tooltip.isEmpty()) {
            return;
        }
        DreamspaceArrivalTooltipTracker.TickResult result = ARRIVAL_TOOLTIPS.tick(
            player.m_20148_(),
            world.id(),
            tooltip.get(),
            world.arrivalTooltipTicks()
        );
        if (result.text().isPresent()) {
            sendActionBar(player, result.text().get());
        } else if (result.justExpired()) {
            sendActionBar(player, ACTIVE_TASK_GUIDANCE.getOrDefault(player.m_20148_(), ""));
        }
    }

    private static void clearArrivalTooltip(ServerPlayer player) {
        if (ARRIVAL_TOOLTIPS.clear(player.m_20148_())) {
            sendActionBar(player, "");
        }
    }

    /**
     * Stores the text and resends it on every call, so callers may invoke this each tick.
     */
    private static void showTaskGuidance(ServerPlayer player, String text) {
        ACTIVE_TASK_GUIDANCE.put(player.m_20148_(), text);
        sendActionBar(player, text);
    }

    private static void clearTaskGuidance(ServerPlayer player) {
        if (ACTIVE_TASK_GUIDANCE.remove(player.m_20148_()) != null) {
            sendActionBar(player, "");
        }
    }

    /**
     * Sends a system chat packet with the overlay flag set, so the text appears on the action bar,
     * after DreamspaceTooltipText strips one pair of outer parentheses.
     */
    private static void sendActionBar(ServerPlayer player, String text) {
        player.f_8906_.m_9829_(new ClientboundSystemChatPacket(Component.m_237113_(DreamspaceTooltipText.unwrapOuterParentheses(text)), true));
    }

    /**
     * Sorted by squared horizontal distance, with ties broken by z and then x. The list starts
     * (0,0,0), then (0,0,-1), (-1,0,0), (1,0,0), (0,0,1).
     */
    private static List<BlockPos> createWhirlGapTraceOffsets() {
        List<BlockPos> offsets = new ArrayList<>();
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                offsets.add(new BlockPos(x, 0, z));
            }
        }

        offsets.sort(
            Comparator
                .comparingInt((BlockPos offset) -> offset.m_123341_() * offset.m_123341_()
                    + offset.m_123343_() * offset.m_123343_())
                .thenComparingInt(Vec3i::m_123343_)
                .thenComparingInt(Vec3i::m_123341_)
        );
        return List.copyOf(offsets);
    }

    /** Advances one player's drag and ends it early once the path touches the Still Life. */
    private static void tickStillLifeEscapeDrag(
        ServerPlayer player,
        DreamspaceEncounter.StillLifeEscapeEncounter script,
        StillLifeEscapeSession session,
        StillLifeEscapePlayerState state
    ) {
        state.ticksElapsed++;
        Vec3 position;
        // Grip phase. Progress is ticks over yankTicks, eased and clamped, so with grip 10 and
        // yank 5 the player reaches the yank target by tick 5 and is held there until tick 10.
        if (state.ticksElapsed <= script.gripTicks()) {
            double progress = Mth.m_14008_(
                (double) state.ticksElapsed / script.yankTicks(),
                0.0,
                1.0
            );
            position = state.start.m_165921_(state.yankTarget, smoothStep(progress));
        } else {
            double progress = Mth.m_14008_(
                (double) (state.ticksElapsed - script.gripTicks()) / script.snatchTicks(),
                0.0,
                1.0
            );
            // Speeds up toward the end: progress 0.5 gives 0.3375 and 1.0 gives exactly 1, so the
            // snatch ends on the target.
            double accelerated = 0.35 * progress + 0.65 * progress * progress;
            position = state.yankTarget.m_165921_(state.snatchTarget, accelerated);
        }

        StillLifeEntity stillLife = findAuthoredStillLife(
            player.m_284548_(),
            session.worldId,
            session.stillLifeId
        );
        // Checks the segment between the current and next positions; on first contact the player
        // is placed at the touching point and the drag ends early.
        if (stillLife != null) {
            double contactProgress = StillLifeEscapeFlow.firstContactProgress(
                player.m_20182_(),
                position,
                stillLife.m_20182_(),
                script.contactRange()
            );
            if (!Double.isNaN(contactProgress)) {
                Vec3 touchedPosition = player.m_20182_().m_165921_(position, contactProgress);
                applyStillLifeEscapeDragPosition(player, touchedPosition);
                finishStillLifeEscapeDrag(player, state, "BonzeP drag contact");
                return;
            }
        }

        applyStillLifeEscapeDragPosition(player, position);
        // Finishes after gripTicks plus snatchTicks.
        if (state.ticksElapsed < script.gripTicks() + script.snatchTicks()) {
            return;
        }
        finishStillLifeEscapeDrag(player, state, "BonzeP ladder snatch");
    }

    /**
     * If the return fails, the player is put back at the safe position and may climb again, with
     * lastY reset so the next climbing check starts from here.
     */
    private static void finishStillLifeEscapeDrag(
        ServerPlayer player,
        StillLifeEscapePlayerState state,
        String reason
    ) {
        stopStillLifeEscapeDrag(player, state);
        if (returnStillLifeEscapePlayer(player, reason)) {
            return;
        }
        restoreStillLifeEscapePosition(player, state);
        state.snatching = false;
        state.lastY = player.m_20186_();
    }

    /**
     * Moves the player to the given point and stops them; used on every drag tick.
     */
    private static void applyStillLifeEscapeDragPosition(ServerPlayer player, Vec3 position) {
        player.m_6034_(position.m_7096_(), position.m_7098_(), position.m_7094_());
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Clears the client drag and the scripted-drag mark, and restores the saved no-gravity flag.
     */
    private static void stopStillLifeEscapeDrag(
        ServerPlayer player,
        StillLifeEscapePlayerState state
    ) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        player.m_20242_(state.originalNoGravity);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Does nothing unless a snatch is running; restorePosition also moves living players back to
     * the safe spot.
     */
    private static void cancelStillLifeEscapeDrag(
        ServerPlayer player,
        StillLifeEscapePlayerState state,
        boolean restorePosition
    ) {
        if (!state.snatching) {
            return;
        }
        stopStillLifeEscapeDrag(player, state);
        if (restorePosition && player.m_6084_()) {
            restoreStillLifeEscapePosition(player, state);
        }
        state.snatching = false;
    }

    /**
     * Keeps the player's current angles; without a saved position it does nothing.
     */
    private static void restoreStillLifeEscapePosition(
        ServerPlayer player,
        StillLifeEscapePlayerState state
    ) {
        if (state.safePosition == null) {
            return;
        }
        player.m_8999_(
            player.m_284548_(),
            state.safePosition.m_7096_(),
            state.safePosition.m_7098_(),
            state.safePosition.m_7094_(),
            player.m_146908_(),
            player.m_146909_()
        );
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Stops the player before the return and logs when nothing was returned, so the caller can
     * keep the player in the encounter.
     */
    private static boolean returnStillLifeEscapePlayer(ServerPlayer player, String reason) {
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        boolean returned = RealitySlipManager.returnFromDreamspace(player);
        if (!returned) {
            Dreamshift.LOGGER.warn(
                "Still Life escape failed to return {} after {}; stored origin may be missing.",
                player.m_36316_().getName(),
                reason
            );
        }
        return returned;
    }

    // Places an open, unpowered copy of the dream door; if the upper half fails, both halves are restored.
    private static boolean placeDreamspaceDoorTrace(
            ServerLevel level,
            BlockPos lowerPos,
            BlockState dreamLowerState,
            BlockState dreamUpperState
    ) {
        // The old states are read before any write, so a failed upper placement can put both cells
        // back.
        BlockPos upperPos = lowerPos.m_7494_();
        BlockState oldLowerState = level.m_8055_(lowerPos);
        BlockState oldUpperState = level.m_8055_(upperPos);
        BlockState traceLowerState = dreamLowerState.m_61124_(DoorBlock.f_52727_, true)
                .m_61124_(DoorBlock.f_52729_, false);
        BlockState traceUpperState = dreamUpperState.m_61124_(DoorBlock.f_52727_, true)
                .m_61124_(DoorBlock.f_52729_, false);
        if (!level.m_7731_(lowerPos, traceLowerState, 3)) {
            return false;
        }
        if (!level.m_7731_(upperPos, traceUpperState, 3)) {
            level.m_7731_(lowerPos, oldLowerState, 3);
            level.m_7731_(upperPos, oldUpperState, 3);
            return false;
        }

        // Particles centred on the doorway, one block above the lower half.
        level.m_8767_(
                ParticleTypes.f_123803_,
                lowerPos.m_123341_() + 0.5,
                lowerPos.m_123342_() + 1.0,
                lowerPos.m_123343_() + 0.5,
                12,
                0.35,
                0.75,
                0.35,
                0.0
        );
        return true;
    }

    /**
     * Moves the hitchhiker only when it is more than 0.01 off the road height, so small float
     * differences do not cause a reposition.
     */
    private static void snapHitchhikerToRoad(DreamspaceObserverEntity hitchhiker, double roadY) {
        Vec3 position = hitchhiker.m_20182_();
        if (Math.abs(position.f_82480_ - roadY) > 0.01) {
            hitchhiker.m_6034_(position.f_82479_, roadY, position.f_82481_);
        }
    }

    /**
     * Before a lectern close, and after the script ends, ticks only refresh guidance. While it
     * runs, only the target advances it.
     */
    private static void tickUnauthorizedChurchEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.UnauthorizedChurchEncounter> maybeUnauthorizedChurch = encounter.unauthorizedChurch();
        if (maybeUnauthorizedChurch.isEmpty()) {
            return;
        }

        DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch = maybeUnauthorizedChurch.get();
        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        EncounterSession session = UNAUTHORIZED_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        if (session.phase == EncounterPhase.IDLE || session.phase == EncounterPhase.COMPLETE) {
            updateUnauthorizedChurchGuidance(player, session);
            return;
        }
        if (!isCurrentTarget(player, session)) {
            updateUnauthorizedChurchGuidance(player, session);
            return;
        }

        switch (session.phase) {
            // Phases belonging to other encounters end this session.
            case QUEUED_REVEAL:
            case REVEALED_WAITING_FOR_LOOK:
            case ATTACKING:
            case STEPPING_FORWARD:
            case TIMEZONES_OBSERVER_IDLE:
            case TIMEZONES_OBSERVER_WAITING:
            case TIMEZONES_COUNTDOWN_STARTED:
            case TIMEZONES_BREAKING_END_RODS:
            case TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK:
            case TIMEZONES_DREAMCATCHER_ATTACKING:
            case TIMEZONES_RETURNING_PLAYER:
            case DYSTOPIC_OBSERVER_IDLE:
            case DYSTOPIC_HOLDING_REBIRTH:
            case DYSTOPIC_POTION_THROWN:
            case OFFICES_IDLE:
            case OFFICES_PAPER_SPAWNED:
            case OFFICES_OBSERVER_WAITING_FOR_LOOK:
            case OFFICES_PRE_ATTACK_DELAY:
            case OFFICES_LEGS_EXTENDING:
            case OFFICES_LEG_RETRACTING:
            case HITCHHIKER_ACTIVE:
            case HITCHHIKER_COUNTDOWN:
            case HITCHHIKER_CHASE:
                session.phase = EncounterPhase.COMPLETE;
                break;
            case UNAUTHORIZED_OBSERVERS_VISIBLE:
                tickUnauthorizedObserversVisible(player, unauthorizedChurch, session);
                break;
            case UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK:
                tickUnauthorizedDreamcatcherWaiting(player, unauthorizedChurch, session);
                break;
            case UNAUTHORIZED_DREAMCATCHER_LOOK_DELAY:
                tickUnauthorizedDreamcatcherLookDelay(player, unauthorizedChurch, session);
                break;
            case UNAUTHORIZED_DREAMCATCHER_ATTACKING:
                tickUnauthorizedDreamcatcherAttacking(player, unauthorizedChurch, session);
                break;
            case UNAUTHORIZED_ALTERNATE_BOUND:
                tickUnauthorizedAlternateBound(player, unauthorizedChurch, session);
                break;
            default:
                break;
        }
        updateUnauthorizedChurchGuidance(player, session);
    }

    /**
     * Fills in any missing observers, completing the session if one cannot spawn. The dreamcatcher
     * appears only once the player is outside the hold region and no observer is in their sight,
     * and then the observers are removed.
     */
    private static void tickUnauthorizedObserversVisible(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        if (!ensureUnauthorizedObservers(player.m_284548_(), unauthorizedChurch, session)) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        if (isInsideUnauthorizedObserverHoldRegion(player, unauthorizedChurch)) {
            return;
        }
        if (anyUnauthorizedObserverInSight(player, unauthorizedChurch, session)) {
            return;
        }

        session.discardUnauthorizedObservers();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                player.m_284548_(),
                unauthorizedChurch.dreamcatcherPos(),
                unauthorizedChurch.dreamcatcherYaw(),
                unauthorizedChurch.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.UNAUTHORIZED_CHURCH_DREAMCATCHER,
                "Dreamcatcher"
        );
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_WAITING_FOR_LOOK;
    }

    /**
     * Inclusive test on the player's exact position against the configured corners.
     */
    private static boolean isInsideUnauthorizedObserverHoldRegion(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch
    ) {
        Vec3 min = unauthorizedChurch.observerHoldRegionMin();
        Vec3 max = unauthorizedChurch.observerHoldRegionMax();
        Vec3 pos = player.m_20182_();
        return pos.m_7096_() >= min.m_7096_() && pos.m_7096_() <= max.m_7096_()
                && pos.m_7098_() >= min.m_7098_() && pos.m_7098_() <= max.m_7098_()
                && pos.m_7094_() >= min.m_7094_() && pos.m_7094_() <= max.m_7094_();
    }

    /**
     * Waits until the dreamcatcher is in the player's sight, then turns it toward the player and
     * starts the look delay.
     */
    private static void tickUnauthorizedDreamcatcherWaiting(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        if (!isInPlayerSight(player, dreamcatcher, unauthorizedChurch.dreamcatcherSightDotThreshold())) {
            return;
        }

        facePlayer(dreamcatcher, player);
        session.startUnauthorizedDreamcatcherLookDelay(unauthorizedChurch.dreamcatcherLookDelayTicks());
    }

    /**
     * Keeps facing the player while the delay runs, then starts the attack; a delay of 0 attacks
     * on the first tick.
     */
    private static void tickUnauthorizedDreamcatcherLookDelay(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(dreamcatcher, player);
        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }
        if (session.countdownTicksRemaining > 0) {
            return;
        }

        session.startUnauthorizedDreamcatcherAttack();
    }

    /**
     * Charges every tick until within dreamcatcherAttackRange, then swings and resolves the hit
     * once; hitApplied stops later ticks from hitting again.
     */
    private static void tickUnauthorizedDreamcatcherAttacking(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }
        if (session.hitApplied) {
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, unauthorizedChurch.dreamcatcherChargeSpeed());
        if (!isWithinAttackRange(dreamcatcher, player, unauthorizedChurch.dreamcatcherAttackRange())) {
            return;
        }

        dreamcatcher.m_21011_(InteractionHand.MAIN_HAND, true);
        performUnauthorizedDreamcatcherHit(player, dreamcatcher, unauthorizedChurch, session);
    }

    /**
     * The list size doubles as the next spawn index, so a failed spawn leaves the list short and
     * the caller completes the session. Entries are not pruned here, so removed observers are not
     * respawned.
     */
    private static boolean ensureUnauthorizedObservers(
            ServerLevel level,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        while (session.unauthorizedObservers.size() < unauthorizedChurch.observerSpawns().size()) {
            DreamspaceEncounter.ObserverSpawn spawn = unauthorizedChurch.observerSpawns().get(session.unauthorizedObservers.size());
            DreamspaceObserverEntity observer = spawnScriptedEntity(
                    level,
                    spawn.pos(),
                    spawn.yaw(),
                    spawn.pitch(),
                    DreamspaceObserverEntity.Appearance.WHITE,
                    null
            );
            if (observer == null) {
                return false;
            }
            session.unauthorizedObservers.add(observer);
        }
        return true;
    }

    /**
     * Removed or null observers are skipped; any one in sight is enough to hold the dreamcatcher
     * back.
     */
    private static boolean anyUnauthorizedObserverInSight(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        for (DreamspaceObserverEntity observer : session.unauthorizedObservers) {
            if (observer != null
                    && !observer.m_213877_()
                    && isInPlayerSight(player, observer, unauthorizedChurch.observerSightDotThreshold())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Damage is applied only when positive. A roll below returnChance wakes the player and moves
     * the script to the next player; otherwise the alternate sermon binds the player in place.
     */
    private static void performUnauthorizedDreamcatcherHit(
            ServerPlayer player,
            DreamspaceObserverEntity dreamcatcher,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        if (unauthorizedChurch.dreamcatcherDamage() > 0) {
            player.m_6469_(
                    player.m_269291_().m_269333_(dreamcatcher),
                    unauthorizedChurch.dreamcatcherDamage()
            );
        }
        player.f_19864_ = true;
        session.hitApplied = true;

        if (player.m_217043_().m_188500_() < unauthorizedChurch.returnChance()) {
            // This phase only lasts during the return; continueUnauthorizedForRemainingPlayers
            // replaces it in every branch.
            session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
            ServerLevel originalLevel = player.m_284548_();
            RealitySlipManager.returnFromDreamspace(player);
            continueUnauthorizedForRemainingPlayers(player, originalLevel, unauthorizedChurch, session);
            return;
        }

        beginUnauthorizedAlternate(player, dreamcatcher, unauthorizedChurch, session);
    }

    /**
     * Clears the observers, records every other player in the level as a spectator, saves the
     * player's no-gravity flag and the duration, pins the player, moves the dreamcatcher to its
     * alternate spot, fills the audience and seats the spectators.
     */
    private static void beginUnauthorizedAlternate(
            ServerPlayer player,
            DreamspaceObserverEntity dreamcatcher,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        session.discardUnauthorizedObservers();
        captureUnauthorizedSpectators(player, unauthorizedChurch, session);
        session.startUnauthorizedAlternate(
                player.m_20068_(),
                unauthorizedChurch.alternateDurationTicks()
        );
        bindUnauthorizedPlayer(
                player,
                unauthorizedChurch,
                unauthorizedChurch.alternatePlayerYaw(),
                unauthorizedChurch.alternatePlayerPitch()
        );
        dreamcatcher.m_7678_(
                unauthorizedChurch.alternateDreamcatcherPos().m_7096_(),
                unauthorizedChurch.alternateDreamcatcherPos().m_7098_(),
                unauthorizedChurch.alternateDreamcatcherPos().m_7094_(),
                unauthorizedChurch.alternateDreamcatcherYaw(),
                unauthorizedChurch.alternateDreamcatcherPitch()
        );
        dreamcatcher.m_5616_(unauthorizedChurch.alternateDreamcatcherYaw());
        dreamcatcher.m_5618_(unauthorizedChurch.alternateDreamcatcherYaw());
        dreamcatcher.m_146926_(unauthorizedChurch.alternateDreamcatcherPitch());
        dreamcatcher.m_20256_(Vec3.f_82478_);
        facePlayer(dreamcatcher, player);
        ensureUnauthorizedAudienceObservers(player.m_284548_(), unauthorizedChurch, session);
        bindUnauthorizedSpectators(player, unauthorizedChurch, session);
    }

    /**
     * Pins the player and spectators again every tick and animates the audience until
     * alternateTicksRemaining runs out. Then everyone's movement is restored, spectators still in
     * dreamspace are woken, the entities are removed and the player is woken last.
     */
    private static void tickUnauthorizedAlternateBound(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        // If the dreamcatcher was removed early, movement is restored and the session completes
        // without waking anyone.
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            restoreUnauthorizedPlayerMovement(player, session);
            for (UUID spectatorId : List.copyOf(session.spectatorOriginalNoGravity.keySet())) {
                ServerPlayer spectator = player.m_20194_().m_6846_().m_11259_(spectatorId);
                if (spectator != null) {
                    restoreSpectatorIfNeeded(spectator, UNAUTHORIZED_SESSIONS);
                }
            }
            session.spectatorOriginalNoGravity.clear();
            session.discardUnauthorizedAudienceObservers();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        bindUnauthorizedPlayer(
                player,
                unauthorizedChurch,
                player.m_146908_(),
                player.m_146909_()
        );
        bindUnauthorizedSpectators(player, unauthorizedChurch, session);
        facePlayer(dreamcatcher, player);
        ensureUnauthorizedAudienceObservers(player.m_284548_(), unauthorizedChurch, session);
        animateUnauthorizedAudience(player, dreamcatcher, unauthorizedChurch, session);
        if (session.alternateTicksRemaining > 0) {
            session.alternateTicksRemaining--;
        }
        if (session.alternateTicksRemaining > 0) {
            return;
        }

        restoreUnauthorizedPlayerMovement(player, session);
        restoreAndReturnUnauthorizedSpectators(player, session);
        session.discardUnauthorizedAudienceObservers();
        session.discardDreamcatcher();
        session.currentTargetPlayerId = null;
        session.phase = EncounterPhase.COMPLETE;
        RealitySlipManager.returnFromDreamspace(player);
    }

    /**
     * Passes the attack to the first other player in the original dimension with a new
     * dreamcatcher at the default spot. It goes straight to ATTACKING, skipping the look steps.
     */
    private static void continueUnauthorizedForRemainingPlayers(
            ServerPlayer caughtPlayer,
            ServerLevel originalLevel,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        ServerPlayer nextPlayer = firstOtherPlayerInDimension(
                caughtPlayer.m_20194_(),
                originalLevel.m_46472_(),
                caughtPlayer.m_20148_()
        );
        if (nextPlayer == null) {
            session.currentTargetPlayerId = null;
            session.discardDreamcatcher();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.discardDreamcatcher();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                originalLevel,
                unauthorizedChurch.dreamcatcherPos(),
                unauthorizedChurch.dreamcatcherYaw(),
                unauthorizedChurch.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.UNAUTHORIZED_CHURCH_DREAMCATCHER,
                "Dreamcatcher"
        );
        if (dreamcatcher == null) {
            session.currentTargetPlayerId = null;
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.currentTargetPlayerId = nextPlayer.m_20148_();
        session.hitApplied = false;
        session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
    }

    /**
     * Moves the player to the alternate position with the given angles and turns on no-gravity.
     * Repeated every tick, this keeps them in place.
     */
    private static void bindUnauthorizedPlayer(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            float yaw,
            float pitch
    ) {
        player.m_8999_(
                player.m_284548_(),
                unauthorizedChurch.alternatePlayerPos().m_7096_(),
                unauthorizedChurch.alternatePlayerPos().m_7098_(),
                unauthorizedChurch.alternatePlayerPos().m_7094_(),
                yaw,
                pitch
        );
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Uses the no-gravity value saved by startUnauthorizedAlternate, not the value at call time.
     */
    private static void restoreUnauthorizedPlayerMovement(ServerPlayer player, EncounterSession session) {
        player.m_20242_(session.originalPlayerNoGravity);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

    /**
     * Every other player in the trapped player's level counts, wherever they stand; the map is
     * cleared first so spectators from an earlier run do not remain.
     */
    private static void captureUnauthorizedSpectators(
            ServerPlayer trappedPlayer,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        session.spectatorOriginalNoGravity.clear();
        for (ServerPlayer spectator : trappedPlayer.m_284548_().m_6907_()) {
            if (spectator.m_20148_().equals(trappedPlayer.m_20148_())) {
                continue;
            }
            session.spectatorOriginalNoGravity.put(spectator.m_20148_(), spectator.m_20068_());
        }
        bindUnauthorizedSpectators(trappedPlayer, unauthorizedChurch, session);
    }

    /**
     * Drops spectators who are offline or in another dimension. Only seated spectators advance the
     * index, so the seats fill without gaps, each facing the trapped player with level pitch.
     */
    private static void bindUnauthorizedSpectators(
            ServerPlayer trappedPlayer,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        int index = 0;
        for (UUID spectatorId : List.copyOf(session.spectatorOriginalNoGravity.keySet())) {
            ServerPlayer spectator = trappedPlayer.m_20194_().m_6846_().m_11259_(spectatorId);
            if (spectator == null
                    || !spectator.m_284548_().m_46472_().equals(trappedPlayer.m_284548_().m_46472_())) {
                session.spectatorOriginalNoGravity.remove(spectatorId);
                continue;
            }

            Vec3 pos = unauthorizedSpectatorPos(unauthorizedChurch, index);
            float yaw = yawToward(pos, trappedPlayer.m_20182_());
            spectator.m_8999_(
                    spectator.m_284548_(),
                    pos.m_7096_(),
                    pos.m_7098_(),
                    pos.m_7094_(),
                    yaw,
                    0.0F
            );
            spectator.m_20242_(true);
            spectator.m_20256_(Vec3.f_82478_);
            spectator.m_183634_();
            spectator.f_19864_ = true;
            index++;
        }
    }

    /**
     * Wraps with floorMod, so spectators beyond the seat count share seats. Without audience
     * seats, everyone stands at the alternate dreamcatcher position.
     */
    private static Vec3 unauthorizedSpectatorPos(DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch, int index) {
        if (!unauthorizedChurch.audienceObserverSpawns().isEmpty()) {
            DreamspaceEncounter.ObserverSpawn spawn = unauthorizedChurch.audienceObserverSpawns()
                    .get(Math.floorMod(index, unauthorizedChurch.audienceObserverSpawns().size()));
            return spawn.pos();
        }
        return unauthorizedChurch.alternateDreamcatcherPos();
    }

    /**
     * Restores each online spectator's saved no-gravity flag and wakes those still in dreamspace;
     * offline ones are skipped, and the map is then cleared.
     */
    private static void restoreAndReturnUnauthorizedSpectators(ServerPlayer trappedPlayer, EncounterSession session) {
        for (Map.Entry<UUID, Boolean> entry
                : List.copyOf(session.spectatorOriginalNoGravity.entrySet())) {
            ServerPlayer spectator = trappedPlayer.m_20194_().m_6846_().m_11259_(entry.getKey());
            if (spectator == null) {
                continue;
            }

            spectator.m_20242_(entry.getValue());
            spectator.m_20256_(Vec3.f_82478_);
            spectator.m_183634_();
            spectator.f_19864_ = true;
            if (RealitySlipManager.isInDreamspace(spectator)) {
                RealitySlipManager.returnFromDreamspace(spectator);
            }
        }
        session.spectatorOriginalNoGravity.clear();
    }

    /**
     * Stops at the first failed spawn; since this runs every tick, the remaining seats are retried
     * on the next one.
     */
    private static void ensureUnauthorizedAudienceObservers(
            ServerLevel level,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session) {
        while (session.unauthorizedAudienceObservers.size() < unauthorizedChurch.audienceObserverSpawns().size()) {
            DreamspaceEncounter.ObserverSpawn spawn = unauthorizedChurch.audienceObserverSpawns()
                    .get(session.unauthorizedAudienceObservers.size());
            DreamspaceObserverEntity observer = spawnScriptedEntity(
                    level,
                    spawn.pos(),
                    spawn.yaw(),
                    spawn.pitch(),
                    DreamspaceObserverEntity.Appearance.WHITE,
                    null);
            if (observer == null) {
                return;
            }

            observer.setSittingPose(true);
            session.unauthorizedAudienceObservers.add(observer);
        }
    }

    /**
     * encounterTicksElapsed was reset to 0 when the alternate started, so the focus cycle begins
     * fresh each time.
     */
    private static void animateUnauthorizedAudience(
            ServerPlayer player,
            DreamspaceObserverEntity dreamcatcher,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session) {
        session.encounterTicksElapsed++;
        for (int index = 0; index < session.unauthorizedAudienceObservers.size(); index++) {
            DreamspaceObserverEntity observer = session.unauthorizedAudienceObservers.get(index);
            if (observer == null || observer.m_213877_()) {
                continue;
            }

            Vec3 target = unauthorizedAudienceLookTarget(player, dreamcatcher, unauthorizedChurch, session, index);
            facePosition(observer, target);
        }
    }

    /**
     * Example at tick 0: observer 0 is on step 0 and watches the player. At tick 45, step 1 hits
     * neither rule, so it turns to observer 1. Steps 5, 10 and so on turn to the dreamcatcher,
     * except multiples of 7, which go to the player.
     */
    private static Vec3 unauthorizedAudienceLookTarget(
            ServerPlayer player,
            DreamspaceObserverEntity dreamcatcher,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session,
            int observerIndex) {
        // Each observer changes its focus every 45 ticks, staggered by its index.
        int step = Math.floorDiv(session.encounterTicksElapsed + observerIndex * 11, 45);
        if (step % 7 == 0) {
            return player.m_146892_();
        }

        if (step % 5 == 0) {
            return dreamcatcher.m_146892_();
        }

        // Otherwise look at a neighbour in the same row of 16 seats.
        int rowStart = observerIndex < 16 ? 0 : 16;
        int rowEnd = Math.min(rowStart + 16, unauthorizedChurch.audienceObserverSpawns().size());
        // Even positions in a row look right and odd ones look left; with 5 seats, observer 4
        // would get 5, which is clamped back to 4 and so is sent to the row start.
        int offset = (observerIndex - rowStart) % 2 == 0 ? 1 : -1;
        int partnerIndex = Mth.m_14045_(observerIndex + offset, rowStart, rowEnd - 1);
        if (partnerIndex == observerIndex && rowEnd - rowStart > 1) {
            partnerIndex = rowStart;
        }

        // Looks 1.2 blocks above the neighbour's seat position.
        return unauthorizedChurch.audienceObserverSpawns().get(partnerIndex).pos().m_82520_(0.0D, 1.2D, 0.0D);
    }

    /**
     * Yaw from atan2(z, x) minus 90: a target straight down +Z gives 0. Pitch is the negated
     * elevation angle clamped to 45 degrees each way, so a target at 60 degrees above is looked at
     * as -45.
     */
    private static void facePosition(
            DreamspaceObserverEntity observer,
            Vec3 target) {
        Vec3 delta = target.m_82546_(observer.m_20182_());
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.m_7094_(), delta.m_7096_())) - 90.0D);
        double horizontalDistance = Math.sqrt(delta.m_7096_() * delta.m_7096_() + delta.m_7094_() * delta.m_7094_());
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.m_7098_(), horizontalDistance));
        observer.m_146922_(yaw);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(Mth.m_14036_(pitch, -45.0F, 45.0F));
    }

    /**
     * Same yaw convention as facePosition and facePlayer, without touching any entity.
     */
    private static float yawToward(
            Vec3 from,
            Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        return (float) (Math.toDegrees(Math.atan2(delta.m_7094_(), delta.m_7096_())) - 90.0D);
    }

    /**
     * Keeps the optional initial observer and checks the trigger; once it fires, the initial
     * observer is removed and the reveal is queued.
     */
    private static void tickIdle(
            ServerPlayer player,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        tickInitialObserver(player, encounter, session);
        if (!hasReachedTrigger(player, encounter)) {
            return;
        }

        session.discardInitialObserver();
        session.queueReveal(encounter.revealDelayTicks());
    }

    /**
     * Counts down to the reveal; a delay of 0 reveals on the first queued tick.
     */
    private static void tickQueuedReveal(
            ServerPlayer player,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        if (session.revealTicksRemaining > 0) {
            session.revealTicksRemaining--;
        }

        if (session.revealTicksRemaining > 0) {
            return;
        }

        revealObserver(player.m_284548_(), encounter, session);
    }

    /**
     * Turns the observer toward the player until they look at it, then swings with a 4-tick delay
     * before the hit.
     */
    private static void tickRevealedWaitingForLook(
            ServerPlayer player,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(observer, player);
        if (!isInPlayerSight(player, observer, encounter.sightDotThreshold())) {
            return;
        }

        session.startAttack(4);
        observer.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Once the delay ends, the step target is taken from the player's position before the
     * knockback, the hit lands once, and the observer steps toward that spot.
     */
    private static void tickAttacking(
            ServerPlayer player,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(observer, player);
        if (session.attackTicksRemaining > 0) {
            session.attackTicksRemaining--;
        }
        if (session.attackTicksRemaining > 0) {
            return;
        }

        if (session.hitApplied) {
            return;
        }

        Vec3 stepTarget = resolveStepTarget(player, encounter);
        performScriptedAttack(player, observer, encounter);
        session.hitApplied = true;
        session.startStep(encounter.stepTicks(), stepTarget);
    }

    /**
     * Spawns the initial observer and respawns it if removed, until the player comes within
     * despawnRadius of its spot or a spawn fails; both set the despawned flag, which stops further
     * attempts.
     */
    private static void tickInitialObserver(
            ServerPlayer player,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        if (session.initialObserverDespawned
                || encounter.initialObserver().isEmpty()) {
            return;
        }

        DreamspaceEncounter.InitialObserver initial = encounter.initialObserver().get();
        if (session.initialObserver == null || session.initialObserver.m_213877_()) {
            session.initialObserver = spawnObserver(
                    player.m_284548_(),
                    initial.pos(),
                    initial.yaw(),
                    initial.pitch());
            if (session.initialObserver == null) {
                session.initialObserverDespawned = true;
                return;
            }
        }

        double despawnRadiusSqr = initial.despawnRadius() * initial.despawnRadius();
        if (player.m_20182_().m_82557_(initial.pos()) <= despawnRadiusSqr) {
            session.discardInitialObserver();
            session.initialObserverDespawned = true;
        }
    }

    /**
     * Needs the player within triggerRadius of the trigger point and a horizontal facing dot of at
     * least minDot; a minDot of 0.5 accepts looks within 60 degrees. A requirement with no
     * horizontal part never triggers.
     */
    private static boolean hasReachedTrigger(
            ServerPlayer player,
            DreamspaceEncounter encounter) {
        double triggerRadiusSqr = encounter.triggerRadius() * encounter.triggerRadius();
        if (player.m_20182_().m_82557_(encounter.triggerPos()) > triggerRadiusSqr) {
            return false;
        }

        Vec3 look = horizontal(player.m_20154_());
        Vec3 required = horizontal(encounter.facingRequirement().direction());
        if (look.m_82556_() <= 0.0D || required.m_82556_() <= 0.0D) {
            return false;
        }

        double dot = look.m_82541_().m_82526_(required.m_82541_());
        return dot >= encounter.facingRequirement().minDot();
    }

    /**
     * Spawns the revealed observer at revealPos with level pitch; a refused spawn completes the
     * session.
     */
    private static void revealObserver(
            ServerLevel level,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        Vec3 revealPos = encounter.revealPos();
        DreamspaceObserverEntity observer = spawnObserver(
                level,
                revealPos,
                encounter.revealYaw(),
                0.0F);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.observer = observer;
        session.phase = EncounterPhase.REVEALED_WAITING_FOR_LOOK;
    }

    /**
     * Plain white observer with no name.
     */
    private static DreamspaceObserverEntity spawnObserver(
            ServerLevel level,
            Vec3 pos,
            float yaw,
            float pitch) {
        return spawnScriptedEntity(level, pos, yaw, pitch, DreamspaceObserverEntity.Appearance.WHITE, null);
    }

    /**
     * Shared spawner: places the entity with the given angles on body and head, turns on
     * no-gravity, applies the appearance and the optional name, and returns null when the level
     * does not accept it.
     */
    private static DreamspaceObserverEntity spawnScriptedEntity(
            ServerLevel level,
            Vec3 pos,
            float yaw,
            float pitch,
            DreamspaceObserverEntity.Appearance appearance,
            String customName) {
        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(
                ModEntityTypes.DREAMSPACE_OBSERVER.get(),
                level);
        observer.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), yaw, pitch);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(pitch);
        observer.m_20242_(true);
        observer.m_20225_(true);
        observer.setAppearance(appearance);
        if (customName != null) {
            observer.m_6593_(Component.m_237113_(customName));
        }
        return level.m_7967_(observer) ? observer : null;
    }

    /**
     * Measures from the player's eyes to the centre of the observer's box. Overlapping counts as
     * seen; otherwise the look dot must reach the threshold, with 0.9 meaning about 26 degrees,
     * and the line-of-sight test must pass.
     */
    private static boolean isInPlayerSight(
            ServerPlayer player,
            DreamspaceObserverEntity observer,
            double sightDotThreshold) {
        Vec3 toObserver = observer.m_20191_().m_82399_().m_82546_(player.m_146892_());
        if (toObserver.m_82556_() <= 0.0001D) {
            return true;
        }

        Vec3 look = player.m_20154_().m_82541_();
        if (look.m_82526_(toObserver.m_82541_()) < sightDotThreshold) {
            return false;
        }

        return player.m_142582_(observer);
    }

    /**
     * The knockback replaces the player's motion instead of adding to it.
     */
    private static void performScriptedAttack(
            ServerPlayer player,
            DreamspaceObserverEntity observer,
            DreamspaceEncounter encounter) {
        if (encounter.damage() > 0.0F) {
            player.m_6469_(player.m_269291_().m_269333_(observer), encounter.damage());
        }

        player.m_20256_(encounter.knockback());
        player.f_19864_ = true;
    }

    /**
     * Uses the player's position at hit time unless any coordinate is not finite, in which case
     * the configured stepToPos is used.
     */
    private static Vec3 resolveStepTarget(
            ServerPlayer player,
            DreamspaceEncounter encounter) {
        Vec3 playerPosition = player.m_20182_();
        if (!Double.isFinite(playerPosition.m_7096_())
                || !Double.isFinite(playerPosition.m_7098_())
                || !Double.isFinite(playerPosition.m_7094_())) {
            return encounter.stepToPos();
        }

        return playerPosition;
    }

    /**
     * Keeps the observer alive. A player carrying the named clock-in paper becomes the target,
     * their dreamspace music stops, the clock-in sound plays and the session waits to be looked
     * at.
     */
    private static void tickTimezonesObserverIdle(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        if (ensureTimezonesObserver(player.m_284548_(), timezones, session) == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.TIMEZONES_OBSERVER_IDLE;
        if (!hasClockInPaper(player, timezones.clockInItemName())) {
            return;
        }

        session.currentTargetPlayerId = player.m_20148_();
        DreamspaceMusicManager.stopDreamspaceMusic(player);
        playClockInSound(player, timezones);
        session.phase = EncounterPhase.TIMEZONES_OBSERVER_WAITING;
    }

    /**
     * Needs the player within observerLookRadius plus 0.125 of the observer and looking at it
     * before the countdown starts.
     */
    private static void tickTimezonesObserverWaiting(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        DreamspaceObserverEntity observer = ensureTimezonesObserver(player.m_284548_(), timezones, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        double maxDistance = timezones.observerLookRadius() + 0.125D;
        double maxDistanceSqr = maxDistance * maxDistance;
        if (player.m_20182_().m_82557_(observer.m_20182_()) > maxDistanceSqr) {
            return;
        }

        if (!isInPlayerSight(player, observer, timezones.observerSightDotThreshold())) {
            return;
        }

        session.startTimezonesCountdown(timezones.countdownTicks());
    }

    /**
     * When the countdown reaches zero, the transition runs on the same tick, so the breaking phase
     * is never seen by a later tick unless the transition leaves it set.
     */
    private static void tickTimezonesCountdown(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        if (ensureTimezonesObserver(player.m_284548_(), timezones, session) == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }

        if (session.countdownTicksRemaining > 0) {
            return;
        }

        session.phase = EncounterPhase.TIMEZONES_BREAKING_END_RODS;
        runTimezonesTransition(player, timezones, session);
    }

    /**
     * Breaks every block of the checked type in the bounds, plays the shatter sound, replaces the
     * observer with a dreamcatcher and flashes guidance for 20 game ticks.
     */
    private static void runTimezonesTransition(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        ServerLevel level = player.m_284548_();
        breakEndRods(level, timezones.endRodBounds());
        playTimezonesShatterSound(player, timezones);
        session.discardMainObserver();
        session.guidanceFlashUntilTick = level.m_46467_() + 20L;

        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                level,
                timezones.dreamcatcherPos(),
                timezones.dreamcatcherYaw(),
                timezones.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
    }

    /**
     * Waits to be seen, then turns, swings and starts the hit timer.
     */
    private static void tickTimezonesDreamcatcherWaiting(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (!isInPlayerSight(player, dreamcatcher, timezones.dreamcatcherSightDotThreshold())) {
            return;
        }

        facePlayer(dreamcatcher, player);
        dreamcatcher.m_21011_(InteractionHand.MAIN_HAND, true);
        session.startDreamcatcherAttack(timezones.dreamcatcherHitDelayTicks());
    }

    /**
     * Charges every tick. The hit lands only after dreamcatcherHitDelayTicks and within range;
     * until then the elapsed counter keeps rising, so the delay check passes as soon as the range
     * is met.
     */
    private static void tickTimezonesDreamcatcherAttacking(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.hitApplied) {
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, timezones.dreamcatcherChargeSpeed());
        if (session.dreamcatcherAttackTicksElapsed < session.dreamcatcherHitDelayTicks) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }

        if (!isWithinAttackRange(dreamcatcher, player, timezones.dreamcatcherAttackRange())) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }

        session.hitApplied = true;
        // The level is taken before the hit because performDreamcatcherHit wakes the player.
        session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
        ServerLevel originalLevel = player.m_284548_();
        performDreamcatcherHit(player, dreamcatcher, timezones);
        continueTimezonesForRemainingPlayers(player, originalLevel, timezones, session);
    }

    /**
     * With nobody left, every session entity is removed and the session completes. Otherwise a
     * fresh dreamcatcher waits to be looked at by the next player; unlike the church script it
     * does not skip the look.
     */
    private static void continueTimezonesForRemainingPlayers(
            ServerPlayer caughtPlayer,
            ServerLevel level,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        ServerPlayer nextPlayer = firstOtherPlayerInDimension(
                caughtPlayer.m_20194_(),
                level.m_46472_(),
                caughtPlayer.m_20148_());
        if (nextPlayer == null) {
            session.currentTargetPlayerId = null;
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.discardDreamcatcher();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
                level,
                timezones.dreamcatcherPos(),
                timezones.dreamcatcherYaw(),
                timezones.dreamcatcherPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dreamcatcher");
        if (dreamcatcher == null) {
            session.currentTargetPlayerId = null;
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        session.currentTargetPlayerId = nextPlayer.m_20148_();
        session.hitApplied = false;
        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
    }

    /**
     * Keeps the observer alive and searches within dropPickupRadius of it for a dropped exchange
     * item. One item is taken into its main hand, it swings, and the potion delay starts.
     */
    private static void tickDystopicObserverIdle(
            ServerPlayer player,
            DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins,
            EncounterSession session) {
        DreamspaceObserverEntity observer = ensureDystopicObserver(player.m_284548_(), dystopicRuins, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.DYSTOPIC_OBSERVER_IDLE;
        ItemEntity droppedRebirth = findDroppedIndustrialRebirth(
                player.m_284548_(),
                observer.m_20182_(),
                dystopicRuins.dropPickupRadius());
        if (droppedRebirth == null) {
            return;
        }

        observer.m_8061_(EquipmentSlot.MAINHAND, consumeOneIndustrialRebirth(droppedRebirth));
        observer.m_21011_(InteractionHand.MAIN_HAND, true);
        session.startDystopicPotionDelay(dystopicRuins.potionThrowDelayTicks());
    }

    /**
     * After the delay, swings again and drops the potion at potionLandingPos;
     * DYSTOPIC_POTION_THROWN is left for the guidance to read.
     */
    private static void tickDystopicHoldingRebirth(
            ServerPlayer player,
            DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins,
            EncounterSession session) {
        if (session.observer == null || session.observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.potionThrowTicksRemaining > 0) {
            session.potionThrowTicksRemaining--;
        }

        if (session.potionThrowTicksRemaining > 0) {
            return;
        }

        session.observer.m_21011_(InteractionHand.MAIN_HAND, true);
        spawnStaleLightPotion(player.m_284548_(), dystopicRuins.potionLandingPos());
        session.phase = EncounterPhase.DYSTOPIC_POTION_THROWN;
    }

    /**
     * Returns the live observer or spawns a new one; a null result means the level refused it.
     */
    private static DreamspaceObserverEntity ensureDystopicObserver(
            ServerLevel level,
            DreamspaceEncounter.DystopicRuinsEncounter dystopicRuins,
            EncounterSession session) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        session.observer = spawnScriptedEntity(
                level,
                dystopicRuins.observerPos(),
                dystopicRuins.observerYaw(),
                dystopicRuins.observerPitch(),
                DreamspaceObserverEntity.Appearance.DREAMCATCHER,
                "Dystopic Observer");
        return session.observer;
    }

    /**
     * Picks the closest matching living item entity in the search box by squared distance to the
     * centre; returns null when there are none.
     */
    private static ItemEntity findDroppedIndustrialRebirth(ServerLevel level, Vec3 center, double radius) {
        AABB searchBox = new AABB(center, center).m_82400_(radius);
        ItemEntity closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;
        for (ItemEntity itemEntity : level.m_45976_(ItemEntity.class, searchBox)) {
            if (!itemEntity.m_6084_()
                    || !DreamspaceSpecialItems.isIndustrialRebirth(itemEntity.m_32055_())) {
                continue;
            }

            double distanceSqr = itemEntity.m_20182_().m_82557_(center);
            if (distanceSqr < closestDistanceSqr) {
                closest = itemEntity;
                closestDistanceSqr = distanceSqr;
            }
        }

        return closest;
    }

    /**
     * Splits one item off the dropped stack: the returned copy has a count of one, and the dropped
     * entity loses one and is removed when nothing is left.
     */
    private static ItemStack consumeOneIndustrialRebirth(ItemEntity itemEntity) {
        ItemStack droppedStack = itemEntity.m_32055_();
        ItemStack heldStack = droppedStack.m_41777_();
        heldStack.m_41764_(1);
        droppedStack.m_41774_(1);
        if (droppedStack.m_41619_()) {
            itemEntity.m_146870_();
        } else {
            itemEntity.m_32045_(droppedStack);
        }
        return heldStack;
    }

    /**
     * The potion is placed with no initial motion so it stays at the landing spot.
     */
    private static void spawnStaleLightPotion(ServerLevel level, Vec3 landingPos) {
        ItemEntity potion = new ItemEntity(
                level,
                landingPos.m_7096_(),
                landingPos.m_7098_(),
                landingPos.m_7094_(),
                DreamspaceSpecialItems.staleLightPotion());
        potion.m_20256_(Vec3.f_82478_);
        level.m_7967_(potion);
    }

    /**
     * Waits until the player has a chest-type menu open, then spawns the named paper once and
     * moves on.
     */
    private static void tickOfficesIdle(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        session.phase = EncounterPhase.OFFICES_IDLE;
        if (!(player.f_36096_ instanceof ChestMenu)) {
            return;
        }

        spawnNamedPaper(player.m_284548_(), officesUnderground.paperPos(), officesUnderground.paperName());
        session.phase = EncounterPhase.OFFICES_PAPER_SPAWNED;
    }

    /**
     * Waits until the paper is carried, matched by name, then spawns the ceiling observer.
     */
    private static void tickOfficesPaperSpawned(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (!hasNamedPaper(player, officesUnderground.paperName())) {
            return;
        }

        DreamspaceObserverEntity observer = ensureOfficesObserver(player.m_284548_(), officesUnderground, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.OFFICES_OBSERVER_WAITING_FOR_LOOK;
    }

    /**
     * Needs the player within observerLookRadius plus 0.125 of the observer and looking at it.
     */
    private static void tickOfficesObserverWaiting(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        double maxDistance = officesUnderground.observerLookRadius() + 0.125D;
        if (player.m_20182_().m_82557_(observer.m_20182_()) > maxDistance * maxDistance) {
            return;
        }
        if (!isInPlayerSight(player, observer, officesUnderground.observerSightDotThreshold())) {
            return;
        }

        session.startOfficesPreAttackDelay(officesUnderground.preAttackDelayTicks());
    }

    /**
     * After the delay, spawns the legs at zero length and starts growing them.
     */
    private static void tickOfficesPreAttackDelay(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (session.observer == null || session.observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.preAttackDelayTicksRemaining > 0) {
            session.preAttackDelayTicksRemaining--;
        }
        if (session.preAttackDelayTicksRemaining > 0) {
            return;
        }

        spawnOfficesLegs(player, officesUnderground, session);
        session.startOfficesLegExtension(officesUnderground.legGrowTicks());
    }

    /**
     * Grows the legs toward the player's eyes with an ease-out curve; with 10 ticks, tick 5
     * reaches 0.875 of full length. At full progress the retraction starts.
     */
    private static void tickOfficesLegsExtending(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (session.legChains.isEmpty()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legGrowTicksElapsed++;
        float progress = Math.min(1.0F, (float)session.legGrowTicksElapsed / (float)session.legGrowTicksTotal);
        float easedProgress = easeOutCubic(progress);
        Vec3 target = player.m_146892_();
        updateOfficesLegChains(player.m_284548_(), session, target, easedProgress);

        if (progress < 1.0F) {
            return;
        }

        startOfficesLegRetraction(player, officesUnderground, session);
    }

    /**
     * Pulls the player from the start to under the observer with smoothstep over the retraction
     * ticks, holding them still each tick. It ends at full progress or once the box centres are
     * within 1.35 blocks, then wakes the player and removes the observer.
     */
    private static void tickOfficesLegRetracting(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (session.observer == null || session.observer.m_213877_() || session.legChains.isEmpty()) {
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.legRetractTicksElapsed++;
        float progress = Math.min(1.0F, (float)session.legRetractTicksElapsed / (float)session.legRetractTicksTotal);
        double easedProgress = smoothStep(progress);
        Vec3 nextFeetPos = session.playerPullStart.m_165921_(session.playerPullTarget, easedProgress);
        player.m_8999_(player.m_284548_(), nextFeetPos.m_7096_(), nextFeetPos.m_7098_(), nextFeetPos.m_7094_(), player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;

        Vec3 target = player.m_146892_();
        updateOfficesLegChains(player.m_284548_(), session, target, 1.0F);

        if (progress < 1.0F && player.m_20191_().m_82399_().m_82554_(session.observer.m_20191_().m_82399_()) > 1.35D) {
            return;
        }

        performOfficesLegReturn(player, officesUnderground);
        session.discardObserver();
        session.phase = EncounterPhase.COMPLETE;
    }

    /**
     * Returns the live observer or spawns a new one.
     */
    private static DreamspaceObserverEntity ensureOfficesObserver(
        ServerLevel level,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        session.observer = spawnOfficesObserver(level, officesUnderground);
        return session.observer;
    }

    /**
     * Black observer in its ceiling pose; the pose is applied only when the spawn succeeded.
     */
    private static DreamspaceObserverEntity spawnOfficesObserver(
        ServerLevel level,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground
    ) {
        DreamspaceObserverEntity observer = spawnScriptedEntity(
            level,
            officesUnderground.observerPos(),
            officesUnderground.observerYaw(),
            officesUnderground.observerPitch(),
            DreamspaceObserverEntity.Appearance.BLACK,
            null
        );
        if (observer != null) {
            observer.setCeilingPose(true);
        }
        return observer;
    }

    /**
     * isNamedPaper compares only the plain string of the name, so the style applied here does not
     * affect matching.
     */
    private static void spawnNamedPaper(ServerLevel level, Vec3 pos, String paperName) {
        ItemStack paper = new ItemStack(Items.f_42516_);
        paper.m_41714_(Component.m_237113_(paperName).m_130938_(style -> style.m_131155_(false)));

        ItemEntity itemEntity = new ItemEntity(level, pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), paper);
        itemEntity.m_20256_(Vec3.f_82478_);
        level.m_7967_(itemEntity);
    }

    /**
     * Clears any old legs, then places one anchor per leg around the observer's box centre and
     * builds chains at zero length.
     */
    private static void spawnOfficesLegs(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            return;
        }

        ServerLevel level = player.m_284548_();
        Vec3 anchor = observer.m_20191_().m_82399_();
        Vec3 target = player.m_146892_();
        int legCount = officesUnderground.legCount();

        session.discardLegs();
        for (int index = 0; index < legCount; index++) {
            session.legChains.add(new ArrayList<>());
            session.legAnchors.add(anchor.m_82549_(legAnchorOffset(index, legCount)));
        }

        updateOfficesLegChains(level, session, target, 0.0F);
    }

    /**
     * Spaces the anchors evenly on a 0.35-block circle; 4 legs give (0.35,0,0), (0,0,0.35),
     * (-0.35,0,0) and (0,0,-0.35).
     */
    private static Vec3 legAnchorOffset(int index, int legCount) {
        if (legCount <= 1) {
            return Vec3.f_82478_;
        }

        double angle = (Math.PI * 2.0D * (double)index) / (double)legCount;
        double radius = 0.35D;
        return new Vec3(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    /**
     * Each leg gets progress times its anchor-to-target distance less the 0.85 gap, with widths
     * tapering from 0.125 at the base to 0.03125 at the tip.
     */
    private static void updateOfficesLegChains(ServerLevel level, EncounterSession session, Vec3 target, float progress) {
        for (int index = 0; index < session.legChains.size(); index++) {
            Vec3 startAnchor = session.legAnchors.get(index);
            double fullPathLength = target.m_82554_(startAnchor);
            // Legs stop short of the target point
            double maxLength = Math.max(0.0D, fullPathLength - 0.85D);
            double activeLength = (double)progress * maxLength;
            updateLegChain(
                session.legChains.get(index),
                level,
                startAnchor,
                target,
                activeLength,
                0.125F,
                0.03125F
            );
        }
    }

    /**
     * Reuses the chain's segment entities by index, spawns more when needed and removes the
     * surplus. A length of 30 gives segments covering 0 to 14, 14 to 28 and 28 to 30, each width
     * taken from its fraction of the full path.
     */
    private static void updateLegChain(
        List<DreamspaceCeilingLegEntity> chain,
        ServerLevel level,
        Vec3 startAnchor,
        Vec3 target,
        double activeLength,
        float baseWidth,
        float tipWidth
    ) {
        Vec3 toTarget = target.m_82546_(startAnchor);
        double fullPathLength = toTarget.m_82553_();
        // A zero-length path or a negligible active length removes every segment.
        if (fullPathLength <= 0.0001D || activeLength <= 0.01D) {
            discardSurplusLegSegments(chain, 0);
            return;
        }

        Vec3 direction = toTarget.m_82490_(1.0D / fullPathLength);
        activeLength = Math.min(activeLength, fullPathLength);

        // Each leg is split into segments of at most 14 blocks
        int segmentCount = (int)Math.ceil(activeLength / 14.0D);
        int placedIndex = 0;
        for (int index = 0; index < segmentCount; index++) {
            double segmentStartDist = index * 14.0D;
            double segmentEndDist = Math.min((index + 1) * 14.0D, activeLength);
            double segmentLength = segmentEndDist - segmentStartDist;
            if (segmentLength <= 0.01D) {
                continue;
            }

            Vec3 segmentOrigin = startAnchor.m_82549_(direction.m_82490_(segmentStartDist));
            Vec3 segmentEndOffset = direction.m_82490_(segmentLength);
            float startFraction = (float)(segmentStartDist / fullPathLength);
            float endFraction = (float)(segmentEndDist / fullPathLength);
            float startWidth = Mth.m_14179_(startFraction, baseWidth, tipWidth);
            float endWidth = Mth.m_14179_(endFraction, baseWidth, tipWidth);

            DreamspaceCeilingLegEntity segment;
            if (placedIndex < chain.size()) {
                segment = chain.get(placedIndex);
            } else {
                segment = new DreamspaceCeilingLegEntity(ModEntityTypes.DREAMSPACE_CEILING_LEG.get(), level);
                chain.add(segment);
                level.m_7967_(segment);
            }

            segment.m_7678_(segmentOrigin.f_82479_, segmentOrigin.f_82480_, segmentOrigin.f_82481_, 0.0F, 0.0F);
            segment.setEndOffset(segmentEndOffset);
            segment.setStartWidth(startWidth);
            segment.setEndWidth(endWidth);
            placedIndex++;
        }

        discardSurplusLegSegments(chain, placedIndex);
    }

    /**
     * Removes from the end so the kept segments keep their indexes.
     */
    private static void discardSurplusLegSegments(List<DreamspaceCeilingLegEntity> chain, int keepCount) {
        while (chain.size() > keepCount) {
            DreamspaceCeilingLegEntity segment = chain.remove(chain.size() - 1);
            if (segment != null && !segment.m_213877_()) {
                segment.m_146870_();
            }
        }
    }

    /**
     * Applies the configured damage and starts a 6-tick pull toward a point under the observer's
     * centre, offset down by the player's height value plus 0.1.
     */
    private static void startOfficesLegRetraction(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground,
        EncounterSession session
    ) {
        // Rare one-in-a-thousand outcome: an anvil drops instead of the pull
        if (session.observer != null && player.m_217043_().m_188503_(1000) == 0) {
            dropOfficesAnvil(player.m_284548_(), session.observer.m_20182_());
            player.f_19864_ = true;
            session.discardObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (officesUnderground.damage() > 0.0F && session.observer != null) {
            player.m_6469_(player.m_269291_().m_269333_(session.observer), officesUnderground.damage());
        }

        Vec3 observerCenter = session.observer.m_20191_().m_82399_();
        Vec3 pullTarget = observerCenter.m_82492_(0.0D, player.m_20206_() + 0.1D, 0.0D);
        session.startOfficesLegRetraction(6, player.m_20182_(), pullTarget);
    }

    /**
     * Eases out: 0.5 gives 0.875.
     */
    private static float easeOutCubic(float progress) {
        float remaining = 1.0F - Mth.m_14036_(progress, 0.0F, 1.0F);
        return 1.0F - remaining * remaining * remaining;
    }

    /**
     * Clamps, then eases both ends: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double smoothStep(double progress) {
        progress = Mth.m_14008_(progress, 0.0D, 1.0D);
        return progress * progress * (3.0D - 2.0D * progress);
    }

    /**
     * Drops a copy of the paper in the dreamspace level where the player stood, only if the return
     * succeeded and someone is still in that dimension.
     */
    private static void performOfficesLegReturn(
        ServerPlayer player,
        DreamspaceEncounter.OfficesUndergroundEncounter officesUnderground
    ) {
        ServerLevel originalLevel = player.m_284548_();
        ResourceKey<Level> originalDimension = originalLevel.m_46472_();
        Vec3 paperDropPos = player.m_20182_();

        player.f_19864_ = true;
        if (RealitySlipManager.returnFromDreamspace(player) && hasPlayerInDimension(player.m_20194_(), originalDimension)) {
            spawnNamedPaper(originalLevel, paperDropPos, officesUnderground.paperName());
        }
    }

    /**
     * Spawns a falling block at the observer's position with hurt settings of 10 and 200.
     */
    private static void dropOfficesAnvil(ServerLevel level, Vec3 dropPos) {
        BlockPos anvilPos = BlockPos.m_274446_(dropPos);
        FallingBlockEntity anvil = FallingBlockEntity.m_201971_(level, anvilPos, Blocks.f_50322_.m_49966_());
        anvil.m_7678_(dropPos.m_7096_(), dropPos.m_7098_(), dropPos.m_7094_(), 0.0F, 0.0F);
        anvil.m_149656_(10.0F, 200);
        anvil.m_272001_();
    }

    /**
     * Searches two of the inventory's stack lists for the named paper.
     */
    private static boolean hasNamedPaper(ServerPlayer player, String paperName) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isNamedPaper(stack, paperName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the item type spawnNamedPaper creates, carrying a custom name whose plain string
     * equals paperName.
     */
    private static boolean isNamedPaper(ItemStack stack, String paperName) {
        return stack.m_150930_(Items.f_42516_)
            && stack.m_41788_()
            && stack.m_41786_().getString().equals(paperName);
    }

    /**
     * Returns the live timezones observer or spawns it with its own appearance and name.
     */
    private static DreamspaceObserverEntity ensureTimezonesObserver(
        ServerLevel level,
        DreamspaceEncounter.TimezonesEncounter timezones,
        EncounterSession session
    ) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        session.observer = spawnScriptedEntity(
            level,
            timezones.observerPos(),
            timezones.observerYaw(),
            timezones.observerPitch(),
            DreamspaceObserverEntity.Appearance.TIMEZONES_OBSERVER,
            "TIMEZONES Observer"
        );
        return session.observer;
    }

    /**
     * Same two-list search as hasNamedPaper, for the clock-in name.
     */
    private static boolean hasClockInPaper(ServerPlayer player, String clockInItemName) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isClockInPaper(stack, clockInItemName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClockInPaper(ItemStack stack, String clockInItemName) {
        return stack.m_150930_(Items.f_42516_)
            && stack.m_41788_()
            && stack.m_41786_().getString().equals(clockInItemName);
    }

    /**
     * Looks the sound up by id; an unregistered id plays nothing.
     */
    private static void playClockInSound(ServerPlayer player, DreamspaceEncounter.TimezonesEncounter timezones) {
        BuiltInRegistries.f_256894_.m_6612_(timezones.clockInSound()).ifPresent(sound -> {
            player.m_284548_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                sound,
                SoundSource.AMBIENT,
                1.0F,
                1.0F
            );
        });
    }

    /**
     * Same lookup for the shatter sound, played at the target player's position.
     */
    private static void playTimezonesShatterSound(ServerPlayer player, DreamspaceEncounter.TimezonesEncounter timezones) {
        BuiltInRegistries.f_256894_.m_6612_(timezones.endRodBreakSound()).ifPresent(sound -> {
            player.m_284548_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                sound,
                SoundSource.AMBIENT,
                1.0F,
                1.0F
            );
        });
    }

    /**
     * Walks the inclusive box and copies each position before use, removing only blocks of the
     * checked type without drops.
     */
    private static void breakEndRods(ServerLevel level, DreamspaceEncounter.BlockBounds bounds) {
        for (BlockPos pos : BlockPos.m_121940_(bounds.min(), bounds.max())) {
            BlockPos immutablePos = pos.m_7949_();
            if (level.m_8055_(immutablePos).m_60713_(Blocks.f_50489_)) {
                level.m_46961_(immutablePos, false);
            }
        }
    }

    /**
     * Moves horizontally, stopping 0.9 short; speed 0.5 at a distance of 1.2 gives a 0.3 step.
     * Facing is left to the caller.
     */
    private static void moveDreamcatcherTowardPlayer(
        DreamspaceObserverEntity dreamcatcher,
        ServerPlayer player,
        double speed
    ) {
        Vec3 delta = player.m_20182_().m_82546_(dreamcatcher.m_20182_());
        Vec3 horizontalDelta = horizontal(delta);
        double distance = horizontalDelta.m_82553_();
        if (distance <= 0.001D) {
            dreamcatcher.m_20256_(Vec3.f_82478_);
            return;
        }

        double stepDistance = Math.min(speed, Math.max(0.0D, distance - 0.9D));
        if (stepDistance <= 0.0D) {
            dreamcatcher.m_20256_(Vec3.f_82478_);
            return;
        }

        Vec3 movement = horizontalDelta.m_82541_().m_82490_(stepDistance);
        dreamcatcher.m_20256_(movement);
        dreamcatcher.m_6478_(MoverType.SELF, movement);
    }

    /**
     * 3D squared distance between feet positions.
     */
    private static boolean isWithinAttackRange(DreamspaceObserverEntity dreamcatcher, ServerPlayer player, double attackRange) {
        return dreamcatcher.m_20182_().m_82557_(player.m_20182_()) <= attackRange * attackRange;
    }

    private static void performDreamcatcherHit(ServerPlayer player, DreamspaceObserverEntity dreamcatcher, DreamspaceEncounter.TimezonesEncounter timezones) {
        // Damage is capped so the hit always leaves the player with at least one health point
        float nonLethalDamage = Math.min(timezones.dreamcatcherDamage(), Math.max(0.0F, player.m_21223_() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.m_6469_(player.m_269291_().m_269333_(dreamcatcher), nonLethalDamage);
        }

        player.f_19864_ = true;
        RealitySlipManager.returnFromDreamspace(player);
    }

    /**
     * Eases the observer from stepStart to stepTarget with smoothstep, moving with collisions. At
     * the end it stops; the pink lone house goes on to fall grace and every other encounter
     * completes.
     */
    private static void stepObserver(
        ServerPlayer player,
        DreamspaceEncounter encounter,
        EncounterSession session
    ) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.stepTicksElapsed++;
        double progress = Math.min(1.0D, (double)session.stepTicksElapsed / (double)session.stepTicksTotal);
        double easedProgress = progress * progress * (3.0D - 2.0D * progress);
        Vec3 nextPos = session.stepStart.m_165921_(session.stepTarget, easedProgress);
        Vec3 delta = nextPos.m_82546_(observer.m_20182_());
        observer.m_20256_(delta);
        observer.m_6478_(MoverType.SELF, delta);

        if (progress < 1.0D) {
            return;
        }

        observer.m_20256_(Vec3.f_82478_);
        observer.m_20242_(true);

        if (PINK_LONE_HOUSE_ENCOUNTER_ID.equals(encounter.id())) {
            session.startPinkLoneHouseFallGrace();
        } else {
            session.phase = EncounterPhase.COMPLETE;
        }
    }

    /**
     * Ends quietly if the player drops more than one block below the trigger height. Otherwise,
     * after 20 ticks, the observer becomes a dreamcatcher where it stood, or at stepToPos if it is
     * gone.
     */
    private static void tickPinkLoneHouseFallGrace(
        ServerPlayer player,
        DreamspaceEncounter encounter,
        EncounterSession session
    ) {
        if (player.m_20186_() < encounter.triggerPos().m_7098_() - 1.0D) {
            session.discardMainObserver();
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
            return;
        }

        Vec3 fallbackPos = session.observer != null && !session.observer.m_213877_()
            ? session.observer.m_20182_()
            : encounter.stepToPos();

        session.discardMainObserver();
        DreamspaceObserverEntity dreamcatcher = spawnScriptedEntity(
            player.m_284548_(),
            fallbackPos,
            encounter.revealYaw(),
            0.0F,
            DreamspaceObserverEntity.Appearance.DREAMCATCHER,
            "Dreamcatcher"
        );
        if (dreamcatcher == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.dreamcatcher = dreamcatcher;
        dreamcatcher.m_21011_(InteractionHand.MAIN_HAND, true);
        session.phase = EncounterPhase.PINK_LONE_HOUSE_DREAMCATCHER_ATTACKING;
    }

    /**
     * Charges at 0.35 blocks per tick; within ATTACK_RANGE it deals the capped non-lethal damage,
     * completes the session and wakes the player.
     */
    private static void tickPinkLoneHouseDreamcatcher(ServerPlayer player, DreamspaceEncounter encounter, EncounterSession session) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        facePlayer(dreamcatcher, player);
        moveDreamcatcherTowardPlayer(dreamcatcher, player, 0.35);
        if (!isWithinAttackRange(dreamcatcher, player, ATTACK_RANGE)) {
            return;
        }

        float nonLethalDamage = Math.min(encounter.damage(), Math.max(0.0F, player.m_21223_() - 1.0F));
        if (nonLethalDamage > 0.0F) {
            player.m_6469_(player.m_269291_().m_269333_(dreamcatcher), nonLethalDamage);
        }
        player.f_19864_ = true;
        session.hitApplied = true;
        session.phase = EncounterPhase.COMPLETE;
        RealitySlipManager.returnFromDreamspace(player);
    }

    /**
     * Sets yaw only, from feet positions; pitch is left as it was.
     */
    private static void facePlayer(DreamspaceObserverEntity observer, ServerPlayer player) {
        Vec3 delta = player.m_20182_().m_82546_(observer.m_20182_());
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.m_7094_(), delta.m_7096_())) - 90.0);
        observer.m_146922_(yaw);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
    }

    /**
     * Drops the vertical part so speeds and distances are measured on the ground plane.
     */
    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.m_7096_(), 0.0, vector.m_7094_());
    }

    /**
     * Removes only finished sessions with no live entity; other player-keyed sessions leave
     * through clearPlayer.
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
     * A session is also dropped, with its entities removed, once nobody is in its dimension.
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

    /**
     * When the target leaves, a session with no live dreamcatcher returns to observer idle.
     * Otherwise the first player in the dimension becomes the new target and must look at the
     * dreamcatcher again.
     */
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
            if (session.currentTargetPlayerId != null && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                session.currentTargetPlayerId = null;
                if (session.dreamcatcher == null || session.dreamcatcher.m_213877_()) {
                    session.phase = EncounterPhase.TIMEZONES_OBSERVER_IDLE;
                } else {
                    ServerPlayer next = firstPlayerInDimension(server, entry.getKey().dimension());
                    if (next != null) {
                        session.currentTargetPlayerId = next.m_20148_();
                        session.hitApplied = false;
                        session.phase = EncounterPhase.TIMEZONES_DREAMCATCHER_WAITING_FOR_LOOK;
                    }
                }
            }
        }
    }

    /**
     * When the target leaves, the next player in the dimension gets the live dreamcatcher's
     * attack, and without one the session resets to IDLE. With nobody left, it resets immediately.
     */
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
                session.spectatorOriginalNoGravity.clear();
                iterator.remove();
                continue;
            }
            if (session.currentTargetPlayerId != null && !targetIsInDimension(server, session.currentTargetPlayerId, entry.getKey().dimension())) {
                ServerPlayer next = firstPlayerInDimension(server, entry.getKey().dimension());
                session.currentTargetPlayerId = next == null ? null : next.m_20148_();
                if (next == null) {
                    session.resetToIdle();
                    continue;
                }
                if (session.dreamcatcher != null && !session.dreamcatcher.m_213877_()) {
                    session.hitApplied = false;
                    session.phase = EncounterPhase.UNAUTHORIZED_DREAMCATCHER_ATTACKING;
                } else {
                    session.resetToIdle();
                }
            }
        }
    }

    /**
     * When the target leaves mid-chase, the next player's shown distance is reset to their real
     * gap, because the shown value otherwise only falls.
     */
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
     * Whirl gap sessions are only dropped when their dimension is empty.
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

    /**
     * Lost Homes sessions are only dropped when their dimension is empty.
     */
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
     * Resets the authored Still Life and drops the session once no participant remains in the
     * dimension.
     */
    private static void tickOrphanedStillLifeEscapeSessions(MinecraftServer server) {
        java.util.Iterator<Map.Entry<DystopicEncounterKey, StillLifeEscapeSession>> iterator =
                STILL_LIFE_ESCAPE_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DystopicEncounterKey, StillLifeEscapeSession> entry = iterator.next();
            if (hasStillLifeEscapeParticipant(server, entry.getKey().dimension())) {
                continue;
            }
            resetStillLifeEscape(server, entry.getKey(), entry.getValue());
            iterator.remove();
        }
    }

    /**
     * An unloaded level counts as having no participant.
     */
    private static boolean hasStillLifeEscapeParticipant(MinecraftServer server, ResourceKey<Level> dimension) {
        ServerLevel level = server.m_129880_(dimension);
        return level != null && level.m_6907_().stream().anyMatch(player -> player.m_6084_() && !player.m_5833_());
    }

    /**
     * Ends every player's drag: online players are restored and lose guidance, and offline ones
     * only lose the drag mark. The entity's pose is reset when both the world data and the entity
     * are found.
     */
    private static void resetStillLifeEscape(
            MinecraftServer server,
            DystopicEncounterKey key,
            StillLifeEscapeSession session
    ) {
        session.phase = StillLifeEscapePhase.COMPLETE;
        for (java.util.Map.Entry<UUID, StillLifeEscapePlayerState> entry : session.players.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) {
                cancelStillLifeEscapeDrag(player, entry.getValue(), false);
                clearTaskGuidance(player);
            } else {
                DreamshiftPhasingState.setServerScriptedDrag(entry.getKey(), false);
            }
        }
        session.players.clear();
        ServerLevel level = server.m_129880_(key.dimension());
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, session.worldId);
        if (level == null || world.isEmpty()) {
            return;
        }
        DreamspaceWorld.AuthoredStillLife authored = findAuthoredStillLifeMetadata(world.get(), session.stillLifeId);
        StillLifeEntity stillLife = findAuthoredStillLife(level, session.worldId, session.stillLifeId);
        if (stillLife != null && authored != null) {
            resetAuthoredStillLifePose(stillLife, authored);
        }
    }

    /**
     * First authored entry with a matching id, or null.
     */
    private static DreamspaceWorld.AuthoredStillLife findAuthoredStillLifeMetadata(
            DreamspaceWorld world,
            String stillLifeId
    ) {
        return world.authoredStillLifes().stream()
                .filter(candidate -> candidate.id().equals(stillLifeId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Turns the chase and eyes off, keeps encounter control and puts the entity back at its
     * authored position and angles with no motion.
     */
    private static void resetAuthoredStillLifePose(
            StillLifeEntity stillLife,
            DreamspaceWorld.AuthoredStillLife authored
    ) {
        if (authored == null) {
            return;
        }
        stillLife.setScriptedChaseActive(false);
        stillLife.setEyeRevealState(StillLifeEntity.EyeRevealState.OFF);
        stillLife.m_20331_(false);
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
     * Linear scan of the online player list; returns false for an empty dimension.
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
     * False when the session has no target.
     */
    private static boolean isCurrentTarget(ServerPlayer player, EncounterSession session) {
        return session.currentTargetPlayerId != null && session.currentTargetPlayerId.equals(player.m_20148_());
    }

    /**
     * False when the player is offline.
     */
    private static boolean targetIsInDimension(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        return player != null && player.m_284548_().m_46472_().equals(dimension);
    }

    /**
     * First match in player-list order, skipping the excluded id.
     */
    private static ServerPlayer firstOtherPlayerInDimension(MinecraftServer server, ResourceKey<Level> dimension, UUID excludedPlayerId) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!player.m_20148_().equals(excludedPlayerId) && player.m_284548_().m_46472_().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    /**
     * First match in player-list order.
     */
    private static ServerPlayer firstPlayerInDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_().equals(dimension)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Restores gravity and drag state before the id-only clear, because that clear removes the
     * session entries the restore reads from.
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

    /**
     * Drops every map entry for the player and removes their per-player sessions along with the
     * entities those sessions own.
     */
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
        for (EncounterSession session : WHIRL_GAP_SESSIONS.values()) {
            session.whirlGapTooltipRemaining.remove(playerId);
            session.whirlGapMessagedPlayers.remove(playerId);
            if (playerId.equals(session.whirlGapFocusPlayerId)) {
                session.whirlGapFocusPlayerId = null;
            }
        }
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.remove(playerId);
            if (state != null) {
                state.discardStillLife();
            }
        }
        for (StillLifeEscapeSession session : STILL_LIFE_ESCAPE_SESSIONS.values()) {
            session.players.remove(playerId);
            if (playerId.equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
        DreamshiftPhasingState.setServerScriptedDrag(playerId, false);
        SESSIONS.entrySet().removeIf(entry -> {
            if (!entry.getKey().playerId().equals(playerId)) {
                return false;
            }
            entry.getValue().discardObserver();
            return true;
        });
    }

    /**
     * Gives back any saved spectator or bound-player gravity state and ends any Lost Homes drag.
     */
    private static void clearSharedPlayerState(ServerPlayer player) {
        restoreSpectatorIfNeeded(player, TIMEZONES_SESSIONS);
        restoreSpectatorIfNeeded(player, UNAUTHORIZED_SESSIONS);
        for (EncounterSession session : UNAUTHORIZED_SESSIONS.values()) {
            if (session.phase == EncounterPhase.UNAUTHORIZED_ALTERNATE_BOUND && isCurrentTarget(player, session)) {
                restoreUnauthorizedPlayerMovement(player, session);
            }
        }
        restoreSpectatorIfNeeded(player, DYSTOPIC_SESSIONS);
        restoreLostHomesPlayerFlags(player);
    }

    /**
     * Restores the drag flags first, while the state holding the saved gravity still exists.
     */
    private static void clearLostHomesPlayer(ServerPlayer player) {
        restoreLostHomesPlayerFlags(player);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.remove(player.m_20148_());
            if (state != null) {
                state.discardStillLife();
            }
        }
    }

    /**
     * Sends the drag stop unconditionally, and restores the saved no-gravity flag only where a
     * pull saved one.
     */
    private static void restoreLostHomesPlayerFlags(ServerPlayer player) {
        DreamshiftNetwork.sendLostHomesDragStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        for (EncounterSession session : LOST_HOMES_SESSIONS.values()) {
            LostHomesPlayerState state = session.lostHomesPlayers.get(player.m_20148_());
            if (state != null && state.balconyOriginalNoGravity != null) {
                player.m_20242_(state.balconyOriginalNoGravity);
                state.balconyOriginalNoGravity = null;
                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
                player.f_19864_ = true;
            }
        }
    }

    /**
     * Restores the no-gravity flag only for a running snatch, and forces a retarget if this player
     * was the chase target.
     */
    private static void clearStillLifeEscapePlayer(ServerPlayer player) {
        DreamshiftNetwork.sendBonzeLadderSnatchStop(player);
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), false);
        for (StillLifeEscapeSession session : STILL_LIFE_ESCAPE_SESSIONS.values()) {
            StillLifeEscapePlayerState state = session.players.remove(player.m_20148_());
            if (state == null) {
                continue;
            }
            if (state.snatching) {
                player.m_20242_(state.originalNoGravity);
                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
                player.f_19864_ = true;
            }
            if (player.m_20148_().equals(session.targetPlayerId)) {
                session.targetPlayerId = null;
                session.retargetTicksRemaining = 0;
            }
        }
    }

    /**
     * Removes this player from each session's spectator map and restores the saved no-gravity flag
     * where one existed.
     */
    private static void restoreSpectatorIfNeeded(ServerPlayer player,
            Map<DystopicEncounterKey, EncounterSession> sessions) {
        for (EncounterSession session : sessions.values()) {
            Boolean originalNoGravity = session.spectatorOriginalNoGravity.remove(player.m_20148_());
            if (originalNoGravity != null) {
                player.m_20242_(originalNoGravity);
                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
                player.f_19864_ = true;
            }
        }
    }

    /**
     * Removes every spawned entity, resets authored Still Lifes to their poses, and empties every
     * map and tracker.
     */
    private static void clear(MinecraftServer server) {
        DystopianStudioEncounterFlow.clear();
        DystopicUpbringEncounterFlow.clear();
        UnifiedOblivionEncounterFlow.clear();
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
        for (Map.Entry<DystopicEncounterKey, StillLifeEscapeSession> entry : STILL_LIFE_ESCAPE_SESSIONS.entrySet()) {
            resetStillLifeEscape(server, entry.getKey(), entry.getValue());
        }
        STILL_LIFE_ESCAPE_SESSIONS.clear();
        DreamshiftPhasingState.clearServerScriptedDrags();
        PENDING_UNAUTHORIZED_CHURCH_LECTERN.clear();
        PENDING_DREAMSPACE_EXIT_DOORS.clear();
        ACTIVE_TASK_GUIDANCE.clear();
        UNSCRIPTED_GUIDANCE_REMAINING.clear();
        ARRIVAL_TOOLTIPS.clearAll();
    }

    /**
     * One phase set shared by every EncounterSession kind; each tick routine completes the session
     * when it meets a phase that belongs to another script.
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

    /**
     * Per-player Lost Homes steps, advanced one handler per tick.
     */
    private enum LostHomesPhase {
        OPENING_THOUGHT,
        FINDING_SAFETY,
        SAFETY_FOUND,
        INSPECTING_LIGHT,
        BALCONY_PULL,
        COMPLETE
    }

    /**
     * Shared Still Life escape steps. COMPLETE is set only while a session is being torn down.
     */
    private enum StillLifeEscapePhase {
        DORMANT,
        RUMBLING,
        CHASING,
        COMPLETE
    }

    /**
     * One player's progress through Lost Homes, including their personal chasing Still Life and
     * the saved balcony state.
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
         * A Boolean so that null can mean no pull is in progress and nothing needs restoring.
         */
        private Boolean balconyOriginalNoGravity;
        private int balconyPullTicksElapsed;

        private LostHomesPlayerState(int openingTooltipTicks) {
            // Clamped so a negative configured duration behaves like 0.
            this.ticksRemaining = Math.max(0, openingTooltipTicks);
        }

        /**
         * The reference is cleared even if the entity was already removed, so it is never
         * discarded twice.
         *
         * A Still Life that has already been removed is not discarded again; the reference is
         * always cleared so the next tick spawns a fresh one.
         */
        private void discardStillLife() {
            if (stillLife != null && !stillLife.m_213877_()) {
                stillLife.m_146870_();
            }
            stillLife = null;
        }
    }

    /**
     * One player's climbing and snatch state within a shared escape session.
     */
    private static final class StillLifeEscapePlayerState {
        private double lastY;
        private boolean snatching;
        private int ticksElapsed;
        private Vec3 start;
        private Vec3 yankTarget;
        private Vec3 snatchTarget;
        private Vec3 safePosition;
        /**
         * The no-gravity value to put back when the snatch ends.
         */
        private boolean originalNoGravity;

        private StillLifeEscapePlayerState(double lastY) {
            this.lastY = lastY;
        }
    }

    /**
     * Escape state shared per dimension and encounter, with a separate state for each
     * participating player.
     *
     * State for one still-life escape, shared by all players in the same dimension and encounter.
     */
    private static final class StillLifeEscapeSession {
        /**
         * Kept so teardown can find the authored entity and its metadata again.
         */
        private final ResourceLocation worldId;
        private final String stillLifeId;
        private final Map<UUID, StillLifeEscapePlayerState> players = new HashMap<>();
        private StillLifeEscapePhase phase = StillLifeEscapePhase.DORMANT;
        private UUID targetPlayerId;
        private int retargetTicksRemaining;
        /**
         * MIN_VALUE means no shared tick has run yet, so the first real tick always counts as new.
         *
         * Long.MIN_VALUE marks that no shared tick has run yet, so the first real game tick never
         * counts as already processed.
         */
        private long lastSharedTick = Long.MIN_VALUE;
        /**
         * Set on the first shared tick that finds the entity, which resets its pose once.
         */
        private boolean initialized;

        private StillLifeEscapeSession(ResourceLocation worldId, String stillLifeId) {
            this.worldId = worldId;
            this.stillLifeId = stillLifeId;
        }
    }

    /**
     * Mutable state for one running script. Most fields are used by only one encounter kind; each
     * start method sets the phase together with the counters it needs.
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
         * Starts at 1 and is clamped to at least 1, so progress divisions have a positive
         * denominator.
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
         * Starts at the maximum so the first min() accepts any real distance.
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
        /**
         * MIN_VALUE means no patrol tick has run, so the first game tick always patrols.
         */
        private long lastWhirlGapPatrolTick = Long.MIN_VALUE;

        /**
         * Negative delays are clamped to 0, which reveals on the first queued tick.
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
         * Reads the observer's current position, so it must be called while observer is set.
         */
        private void startStep(int stepTicksTotal, Vec3 stepTarget) {
            this.phase = EncounterPhase.STEPPING_FORWARD;
            this.stepStart = observer.m_20182_();
            this.stepTarget = stepTarget;
            this.stepTicksElapsed = 0;
            this.stepTicksTotal = Math.max(1, stepTicksTotal);
        }

        /**
         * Removes every entity and clears targeting, counters and per-player whirl gap and Lost
         * Homes bookkeeping, so the next tick starts the script from IDLE.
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
            this.lostHomesPlayers.values().forEach(LostHomesPlayerState::discardStillLife);
            this.lostHomesPlayers.clear();
            this.spectatorOriginalNoGravity.clear();
        }

        /**
         * Removes every entity the session may own and forgets saved spectator gravity without
         * restoring it.
         */
        private void discardObserver() {
            discardInitialObserver();
            discardMainObserver();
            discardDreamcatcher();
            discardLegs();
            discardUnauthorizedObservers();
            discardUnauthorizedAudienceObservers();
            discardLostHomesEntities();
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
                DreamspaceEncounterManager.discardSurplusLegSegments(chain, 0);
            }
            legChains.clear();
            legAnchors.clear();
        }

        /**
         * True while any tracked entity, including leg segments and per-player Still Lifes, is
         * present and not removed; the sweeps keep COMPLETE sessions while this holds.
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
