/*
 * Runs a scripted sequence for a player who tries to wake, by a fatal fall or void damage, inside
 * the Journey's Station dreamspace: it moves them into the Angelic Station dreamspace, spawns an
 * observer entity that roams and faces them, runs a clickable chat dialogue under a tick deadline,
 * then strikes the player and returns them out of the dreamspace. Per-player state lives in
 * SESSIONS, keyed by UUID, and moves through Phase values on each server post-tick. init must run
 * first, since it registers the return policy that starts a transfer and the tick, quit,
 * dimension-change and shutdown hooks that drive and clean up sessions. A transfer may wait across
 * ticks while the Angelic Station dimension installs; tick retries it and begins the situation
 * once the player is actually in that dimension. Clicked replies reach handleDialogueChoice, which
 * accepts only ids from the menu most recently offered.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicyRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class JourneyAngelicStationFlow {
    public static final ResourceLocation JOURNEYS_STATION_ID = Dreamshift.id("journeys_station");
    public static final ResourceLocation ANGELIC_STATION_ID = Dreamshift.id("angelic_station");

    /**
     * Ticks the "This feels safe..." action-bar text is resent after arrival before the situation
     * moves on to waiting for the player to approach.
     */
    private static final int TOOLTIP_TICKS = 100;
    /**
     * Total ticks before the observer attacks regardless of dialogue; tickDeadline counts it down
     * in the tooltip, approach, dialogue and warning phases, so at the standard 20 ticks per
     * second the player has 100 seconds.
     */
    private static final int DEADLINE_TICKS = 2000;
    /**
     * Remaining-tick mark for the wake prompt: with 2000 starting ticks it fires after 1200 have
     * elapsed.
     */
    private static final int WARNING_REMAINING_TICKS = 800;
    /**
     * Counter value at which the swing animation plays; the hit lands when the counter reaches
     * zero, on the fifth attacking tick.
     */
    private static final int ATTACK_HIT_DELAY_TICKS = 4;
    private static final double APPROACH_RADIUS = 8.0;
    /**
     * Squared so it can be compared directly against squared distances without a square root (8
     * blocks gives 64).
     */
    private static final double APPROACH_RADIUS_SQR = APPROACH_RADIUS * APPROACH_RADIUS;
    /**
     * Outer bound for roam targets; pickRoamTarget keeps them between 2 and 10 blocks from
     * OBSERVER_SPAWN horizontally.
     */
    private static final double ROAM_RADIUS = 10.0;
    /**
     * Largest horizontal distance the observer moves in one tick while roaming.
     */
    private static final double ROAM_SPEED = 0.12;
    /**
     * Horizontal distance at which a roam target counts as reached and a new one is picked.
     */
    private static final double ROAM_ARRIVAL_THRESHOLD = 0.45;
    /**
     * Downward speed added per tick while airborne; both motion paths clamp the fall speed at
     * -0.5.
     */
    private static final double OBSERVER_GRAVITY = 0.08;
    /**
     * The player lands this far above the Angelic Station arrival position rather than on it.
     */
    private static final double JOURNEY_ARRIVAL_Y_OFFSET = 8.0;
    private static final float ATTACK_DAMAGE = 1.0F;
    /**
     * Fixed spawn point of the observer and the centre of its roaming area; roam targets keep this
     * Y.
     */
    private static final Vec3 OBSERVER_SPAWN = new Vec3(16.5, -52.0, 20.5);
    private static final float OBSERVER_YAW = 225.0F;
    private static final Vec3 ATTACK_KNOCKBACK = new Vec3(0.0, 0.35, 0.0);

    /**
     * Plain HashMap with no locking; every caller shown is a server event hook or the server tick.
     */
    private static final Map<UUID, SituationSession> SESSIONS = new HashMap<>();

    private JourneyAngelicStationFlow() {
    }

    public static void init() {
        DreamspaceReturnPolicyRegistry.register(JOURNEYS_STATION_ID, new JourneyStationReturnPolicy());
        TickEvent.SERVER_POST.register(JourneyAngelicStationFlow::tick);
        PlayerEvent.PLAYER_QUIT.register(JourneyAngelicStationFlow::clearPlayer);
        // Entering Journey's Station starts installing Angelic Station early; moving anywhere
        // other than Angelic Station drops the session, while the Journey-to-Angelic move keeps
        // it.
        PlayerEvent.CHANGE_DIMENSION.register((player, from, to) -> {
            if (isJourneysStation(to)) {
                preloadAngelicStation(player.m_20194_());
            } else if (!isAngelicStation(to)) {
                clearPlayer(player);
            }
        });
        LifecycleEvent.SERVER_STOPPING.register(server -> clear());
    }

    /**
     * True only while a session exists and has not been finished; finishReturn clears the flag and
     * removes the session.
     */
    public static boolean isFromJourney(ServerPlayer player) {
        SituationSession session = SESSIONS.get(player.m_20148_());
        return session != null && session.fromJourney;
    }

    public static boolean shouldSuppressUnscriptedGuidance(ServerPlayer player) {
        return isFromJourney(player) && isAngelicStation(player.m_284548_().m_46472_());
    }

    /**
     * Returns false when the player is not in Journey's Station, so the return policy falls back
     * to RETURN_TO_ORIGIN. Returns true both when the move happened and when it is deferred until
     * the dimension is ready, in which case tick's first pass finishes it.
     */
    public static boolean transferToAngelicStation(ServerPlayer player) {
        if (!isJourneysStation(player.m_284548_().m_46472_())) {
            return false;
        }

        // Reuses an existing session if present; the flags set next mark it as waiting for
        // transfer, and completePendingWakeTransfer clears pendingWake once the player is moved.
        SituationSession session = SESSIONS.computeIfAbsent(player.m_20148_(), ignored -> new SituationSession());
        session.fromJourney = true;
        session.phase = Phase.PENDING_ARRIVAL;
        session.pendingWake = true;
        preloadAngelicStation(player.m_20194_());

        if (!isAngelicReady(player.m_20194_())) {
            Dreamshift.LOGGER.debug("Journey's Station fake-wake for {} waiting for Angelic Station preload.", player.m_36316_().getName());
            return true;
        }

        return completePendingWakeTransfer(player, session);
    }

    /**
     * Returns 1 when a choice was applied and 0 otherwise, so it can serve as the result of the
     * "/dreamshift dialogue angelic <id>" command that clickableChoice attaches to each button.
     */
    public static int handleDialogueChoice(ServerPlayer player, String choiceId) {
        if (!shouldSuppressUnscriptedGuidance(player)) {
            return 0;
        }

        SituationSession session = SESSIONS.get(player.m_20148_());
        if (session == null || (!session.fromJourney)) {
            return 0;
        }

        if (session.phase != Phase.DIALOGUE && session.phase != Phase.WARNING) {
            return 0;
        }

        // offerChoices and applyChoice both reset this set, so clicking a button on an older chat
        // line is refused even if its id is otherwise valid.
        if (!session.offeredChoices.contains(choiceId)) {
            return 0;
        }

        Choice choice = Choice.byId(choiceId);
        if (choice == null) {
            return 0;
        }

        applyChoice(player, session, choice);
        return 1;
    }

    /**
     * Three passes over the online players and sessions: retry deferred transfers, advance
     * sessions of players in Angelic Station, then drop sessions of players who have left.
     */
    private static void tick(net.minecraft.server.MinecraftServer server) {
        boolean anyInJourney = false;
        // First pass only looks at players still in Journey's Station whose transfer is waiting on
        // the Angelic Station install.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isJourneysStation(player.m_284548_().m_46472_())) {
                anyInJourney = true;
                SituationSession pendingSession = SESSIONS.get(player.m_20148_());
                if (pendingSession != null && pendingSession.fromJourney && pendingSession.pendingWake && pendingSession.phase == Phase.PENDING_ARRIVAL) {
                    preloadAngelicStation(server);
                    if (isAngelicReady(server)) {
                        completePendingWakeTransfer(player, pendingSession);
                    }
                }
            }
        }

        // Keeps installing Angelic Station while anyone is in Journey's Station, so it is more
        // likely ready by the time a fall triggers a transfer.
        if (anyInJourney) {
            preloadAngelicStation(server);
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            SituationSession session = SESSIONS.get(player.m_20148_());
            if (session == null || !session.fromJourney) {
                continue;
            }

            // A session outside Angelic Station in PENDING_ARRIVAL or INACTIVE may belong to a
            // player still waiting in Journey's Station, so it is kept; any later phase means the
            // player left mid-scene and the session is dropped.
            if (!isAngelicStation(player.m_284548_().m_46472_())) {
                if (session.phase != Phase.PENDING_ARRIVAL && session.phase != Phase.INACTIVE) {
                    clearPlayer(player);
                }
                continue;
            }

            // pendingWake means the player has not yet been moved; after a successful dive it is
            // false while phase stays PENDING_ARRIVAL, which routes into beginAngelicSituation
            // below.
            if (session.pendingWake || session.phase == Phase.INACTIVE) {
                continue;
            }

            // beginAngelicSituation and tickSituation run on the same tick, so the tooltip and
            // deadline counters each drop by one immediately (100 becomes 99, 2000 becomes 1999).
            if (session.phase == Phase.PENDING_ARRIVAL) {
                beginAngelicSituation(player, session);
            }

            tickSituation(player, session);
        }

        // Drop sessions whose players are no longer online.
        Iterator<Map.Entry<UUID, SituationSession>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, SituationSession> entry = iterator.next();
            // The player-list lookup by UUID yields null for a player who is no longer online,
            // whose observer is then removed along with the session.
            if (server.m_6846_().m_11259_(entry.getKey()) == null) {
                entry.getValue().discardObserver();
                iterator.remove();
            }
        }
    }

    /**
     * Three outcomes: false when the player is not in Journey's Station or the dive failed with no
     * install running (session set INACTIVE); true with pendingWake set while waiting; true with
     * pendingWake cleared once moved.
     */
    private static boolean completePendingWakeTransfer(ServerPlayer player, SituationSession session) {
        if (!isJourneysStation(player.m_284548_().m_46472_())) {
            return false;
        }

        if (!isAngelicReady(player.m_20194_())) {
            session.pendingWake = true;
            session.phase = Phase.PENDING_ARRIVAL;
            return true;
        }

        Optional<DreamspaceWorld> angelicWorld = DreamspaceWorldManager.getWorld(player.m_20194_(), ANGELIC_STATION_ID);
        if (angelicWorld.isEmpty()) {
            session.pendingWake = true;
            session.phase = Phase.PENDING_ARRIVAL;
            return true;
        }

        // The arrival is lifted 8 blocks, so a world arrival at Y 64 puts the player at Y 72.
        Vec3 journeyArrival = angelicWorld.get().arrivalPos().m_82520_(0.0, JOURNEY_ARRIVAL_Y_OFFSET, 0.0);
        boolean transferred = DreamspaceChainManager.diveIntoWorldImmediate(player, SlipReason.STRUCTURE_TRIGGER, ANGELIC_STATION_ID, journeyArrival);
        if (!transferred) {
            // A failed dive is only abandoned when the dimension is neither ready nor being
            // installed; otherwise the session keeps waiting and tick retries it.
            if (!isAngelicReady(player.m_20194_()) && !DreamspaceWorldManager.isInstallInProgress(DreamspaceRegistry.dimensionKeyFor(ANGELIC_STATION_ID))) {
                session.fromJourney = false;
                session.pendingWake = false;
                session.phase = Phase.INACTIVE;
                return false;
            }
            session.pendingWake = true;
            session.phase = Phase.PENDING_ARRIVAL;
            return true;
        }

        // Phase stays PENDING_ARRIVAL on purpose: tick's second pass sees pendingWake false in
        // Angelic Station and starts the situation.
        session.pendingWake = false;
        session.phase = Phase.PENDING_ARRIVAL;
        Dreamshift.LOGGER.info("Journey's Station fake-wake for {} transferred into Angelic Station.", player.m_36316_().getName());
        return true;
    }

    /**
     * Starts installing the Angelic Station dimension when it is registered, not already ready and
     * not already installing; it is called repeatedly from tick and the hooks and exits early on
     * each of those cases.
     */
    private static void preloadAngelicStation(net.minecraft.server.MinecraftServer server) {
        if (server == null) {
            return;
        }

        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, ANGELIC_STATION_ID);
        if (world.isEmpty()) {
            return;
        }

        ResourceKey<Level> dimension = world.get().dimensionKey();
        if (isAngelicReady(server) || DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return;
        }

        // Install proceeds only when the manager reports the dimension ready for replacement or a
        // level for it already exists on the server.
        if (!DreamspaceWorldManager.isReadyForReplacement(server, dimension) && server.m_129880_(dimension) == null) {
            return;
        }

        DreamspaceWorldManager.ensureInstalled(server, world.get());
    }

    /**
     * Ready means the world is registered, no install is running for its dimension, the server has
     * a level for it, and that dimension currently holds the Angelic Station world.
     */
    private static boolean isAngelicReady(net.minecraft.server.MinecraftServer server) {
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, ANGELIC_STATION_ID);
        if (world.isEmpty()) {
            return false;
        }

        ResourceKey<Level> dimension = world.get().dimensionKey();
        if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return false;
        }

        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            return false;
        }

        // The dimension must currently hold the Angelic Station world, not another dreamspace.
        return DreamspaceWorldManager.getLoadedWorld(server, dimension)
                .map(loaded -> ANGELIC_STATION_ID.equals(loaded.id()))
                .orElse(false);
    }

    /**
     * Resets every dialogue flag, counter and set, so a player who goes through the scene again
     * starts fresh, then spawns the observer and shows the arrival text.
     */
    private static void beginAngelicSituation(ServerPlayer player, SituationSession session) {
        session.phase = Phase.ARRIVAL_TOOLTIP;
        session.pendingWake = false;
        session.tooltipTicksRemaining = TOOLTIP_TICKS;
        session.deadlineTicksRemaining = DEADLINE_TICKS;
        session.answered.clear();
        session.offeredChoices.clear();
        session.learnedCrash = false;
        session.wakePromptShown = false;
        session.askedForMoreTime = false;
        session.hitApplied = false;
        session.attackTicksRemaining = 0;
        ensureObserver(player.m_284548_(), session);
        showActionBar(player, "This feels safe...");
    }

    /**
     * ensureObserver runs every tick, so an observer that was removed respawns at OBSERVER_SPAWN;
     * tickAttacking's missing-observer branch is therefore reached only if that spawn fails.
     */
    private static void tickSituation(ServerPlayer player, SituationSession session) {
        ensureObserver(player.m_284548_(), session);
        tickObserverMotion(player, session);

        switch (session.phase) {
            case ARRIVAL_TOOLTIP -> tickArrivalTooltip(player, session);
            case WAITING_APPROACH -> tickWaitingApproach(player, session);
            case DIALOGUE, WARNING -> tickDialoguePhases(player, session);
            case ATTACKING -> tickAttacking(player, session);
            default -> {
            }
        }
    }

    /**
     * Three motion modes: while attacking it faces the player and only falls; within 8 blocks of
     * the player it stops horizontally and faces them; otherwise it walks toward a random roam
     * target.
     */
    private static void tickObserverMotion(ServerPlayer player, SituationSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            return;
        }
        observer.m_20242_(false);

        if (session.phase == Phase.ATTACKING) {
            facePlayer(observer, player);
            applyObserverGravity(observer);
            return;
        }

        if (player.m_20280_(observer) <= APPROACH_RADIUS_SQR) {
            session.roamTarget = null;
            observer.m_20256_(new Vec3(0.0, observer.m_20184_().f_82480_, 0.0));
            applyObserverGravity(observer);
            facePlayer(observer, player);
            return;
        }

        // A new target is picked when there is none or the observer is within 0.45 of it; this
        // check uses 3D squared distance (0.2025), while the check below uses horizontal distance
        // only.
        if (session.roamTarget == null || observer.m_20238_(session.roamTarget) <= ROAM_ARRIVAL_THRESHOLD * ROAM_ARRIVAL_THRESHOLD) {
            session.roamTarget = pickRoamTarget(observer);
        }

        Vec3 toTarget = session.roamTarget.m_82546_(observer.m_20182_());
        Vec3 horizontal = new Vec3(toTarget.m_7096_(), 0.0, toTarget.m_7094_());
        double distance = horizontal.m_82553_();
        // Horizontal only, because targets sit at spawn height and the observer's own Y can differ
        // after falling or climbing.
        if (distance <= ROAM_ARRIVAL_THRESHOLD) {
            session.roamTarget = null;
            observer.m_20256_(new Vec3(0.0, observer.m_20184_().f_82480_, 0.0));
            applyObserverGravity(observer);
            return;
        }

        // The step is capped at the remaining distance to avoid overshooting; since distances of
        // 0.45 or less return above, the step length here is 0.12.
        Vec3 step = horizontal.m_82541_().m_82490_(Math.min(ROAM_SPEED, distance));
        // Vertical motion follows the same gravity and -0.5 cap as applyObserverGravity, reset to
        // zero on the ground.
        double yMotion = observer.m_20096_() ? 0.0 : observer.m_20184_().f_82480_ - OBSERVER_GRAVITY;
        yMotion = Math.max(yMotion, -0.5);
        Vec3 motion = new Vec3(step.m_7096_(), yMotion, step.m_7094_());
        observer.m_20256_(motion);
        observer.m_6478_(MoverType.SELF, motion);

        // Minecraft yaw treats 0 as facing +Z; moving along +X gives atan2(-1, 0) = -90 degrees,
        // so body, head and view all turn toward the direction of travel.
        float travelYaw = (float) Math.toDegrees(Math.atan2(-step.m_7096_(), step.m_7094_()));
        observer.m_146922_(travelYaw);
        observer.m_5616_(travelYaw);
        observer.m_5618_(travelYaw);
        observer.m_146926_(0.0F);
    }

    /**
     * On the ground all motion is zeroed, including horizontal; in the air only the vertical
     * component is kept, decreased by 0.08 per tick down to -0.5.
     */
    private static void applyObserverGravity(DreamspaceObserverEntity observer) {
        if (observer.m_20096_()) {
            observer.m_20256_(Vec3.f_82478_);
            return;
        }

        double yMotion = Math.max(observer.m_20184_().f_82480_ - OBSERVER_GRAVITY, -0.5);
        Vec3 motion = new Vec3(0.0, yMotion, 0.0);
        observer.m_20256_(motion);
        observer.m_6478_(MoverType.SELF, motion);
    }

    /**
     * Example: random values 0.25 and 0.5 give angle pi/2 and distance 2 + 0.5 * 8 = 6, so the
     * target is (16.5, -52.0, 26.5).
     */
    private static Vec3 pickRoamTarget(DreamspaceObserverEntity observer) {
        double angle = observer.m_217043_().m_188500_() * Math.PI * 2.0;
        double distance = 2.0 + observer.m_217043_().m_188500_() * (ROAM_RADIUS - 2.0);
        return new Vec3(
                OBSERVER_SPAWN.m_7096_() + Math.cos(angle) * distance,
                OBSERVER_SPAWN.m_7098_(),
                OBSERVER_SPAWN.m_7094_() + Math.sin(angle) * distance
        );
    }

    /**
     * The text is resent each tick until the tooltip counter runs out, then cleared; the deadline
     * keeps counting throughout.
     */
    private static void tickArrivalTooltip(ServerPlayer player, SituationSession session) {
        showActionBar(player, "This feels safe...");
        session.tooltipTicksRemaining--;
        if (session.tooltipTicksRemaining <= 0) {
            clearActionBar(player);
            session.phase = Phase.WAITING_APPROACH;
        }
        tickDeadline(player, session);
    }

    /**
     * The dialogue opens only when the player comes within 8 blocks; the deadline still runs, so a
     * player who never approaches is attacked when it expires.
     */
    private static void tickWaitingApproach(ServerPlayer player, SituationSession session) {
        if (session.observer != null && player.m_20280_(session.observer) <= APPROACH_RADIUS_SQR) {
            openOpeningDialogue(player, session);
        }
        tickDeadline(player, session);
    }

    /**
     * The deadline runs first because it can switch the session to ATTACKING; after that, learning
     * about the crash or reaching the warning mark shows the wake prompt once.
     */
    private static void tickDialoguePhases(ServerPlayer player, SituationSession session) {
        tickDeadline(player, session);
        if (session.phase == Phase.ATTACKING || session.phase == Phase.COMPLETE) {
            return;
        }

        if (!session.wakePromptShown && (session.learnedCrash || session.deadlineTicksRemaining <= WARNING_REMAINING_TICKS)) {
            showWakePrompt(player, session);
        }
    }

    /**
     * Counting stops once the attack has begun or the scene is complete. The warning prompt here
     * fires only from DIALOGUE, so in earlier phases the deadline passes the mark silently. Asking
     * for more time does not change this counter.
     */
    private static void tickDeadline(ServerPlayer player, SituationSession session) {
        if (session.phase == Phase.ATTACKING || session.phase == Phase.COMPLETE) {
            return;
        }

        // Clamped at zero; once it reaches zero, beginAttack sets ATTACKING and later calls return
        // at the top.
        if (session.deadlineTicksRemaining > 0) {
            session.deadlineTicksRemaining--;
        }

        if (session.deadlineTicksRemaining <= WARNING_REMAINING_TICKS && session.phase == Phase.DIALOGUE && !session.wakePromptShown) {
            session.phase = Phase.WARNING;
            showWakePrompt(player, session);
        }

        if (session.deadlineTicksRemaining <= 0) {
            player.m_213846_(observerLine("I'm sorry."));
            beginAttack(session);
        }
    }

    /**
     * With the counter starting at 4: the first tick swings and drops it to 3, then 3, 2 and 1
     * count down, and the tick that finds 0 deals the damage, applies knockback and ends the
     * scene.
     */
    private static void tickAttacking(ServerPlayer player, SituationSession session) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) {
            finishReturn(player, session);
            return;
        }

        facePlayer(observer, player);

        if (session.hitApplied) {
            return;
        }

        if (session.attackTicksRemaining == ATTACK_HIT_DELAY_TICKS) {
            observer.m_21011_(InteractionHand.MAIN_HAND, true);
        }

        if (session.attackTicksRemaining <= 0) {
            // One point of damage from a source built from the observer, then a fixed upward push
            // replaces the player's velocity.
            player.m_6469_(player.m_269291_().m_269333_(observer), ATTACK_DAMAGE);
            player.m_20256_(ATTACK_KNOCKBACK);
            player.f_19864_ = true;
            session.hitApplied = true;
            // hitApplied is set before finishReturn, though finishReturn removes the session, so
            // no further attacking ticks run for it.
            finishReturn(player, session);
            return;
        }

        session.attackTicksRemaining--;
    }

    /**
     * Opening menu offers the three topics; each leads to follow-ups via applyChoice.
     */
    private static void openOpeningDialogue(ServerPlayer player, SituationSession session) {
        session.phase = Phase.DIALOGUE;
        player.m_213846_(observerLine("You're awake enough to hear me. That's good."));
        offerChoices(player, session,
                Choice.WHERE_AM_I,
                Choice.WHAT_HAPPENED,
                Choice.WHO_ARE_YOU);
    }

    /**
     * Marks the prompt as shown so it fires at most once, moves DIALOGUE to WARNING, and replaces
     * the current menu with the three wake choices.
     */
    private static void showWakePrompt(ServerPlayer player, SituationSession session) {
        session.wakePromptShown = true;
        if (session.phase == Phase.DIALOGUE) {
            session.phase = Phase.WARNING;
        }
        player.m_213846_(observerLine("This place is settling around you. You need to wake up now."));
        offerChoices(player, session,
                Choice.WAKE_ME_UP,
                Choice.NEED_MORE_TIME,
                Choice.DONT_BELIEVE);
    }

    /**
     * Offered ids are cleared first, so a choice that offers nothing new (WAKE_ME_UP) leaves no
     * clickable option; topics are recorded in answered so menus stop offering them.
     */
    private static void applyChoice(ServerPlayer player, SituationSession session, Choice choice) {
        session.offeredChoices.clear();

        switch (choice) {
            case WHERE_AM_I -> {
                session.answered.add(Choice.WHERE_AM_I);
                player.m_213846_(observerLine("Somewhere your mind thought would feel safe. The roses are yours. The wreck is not."));
                offerFollowUps(player, session, Choice.IS_THIS_REAL, Choice.OTHER_STATION);
            }
            case IS_THIS_REAL -> {
                session.answered.add(Choice.IS_THIS_REAL);
                player.m_213846_(observerLine("Real enough to keep you here. Not real enough to survive you waking."));
                refreshTopicMenu(player, session);
            }
            case OTHER_STATION -> {
                session.answered.add(Choice.OTHER_STATION);
                player.m_213846_(observerLine("Journey's Station. You thought the fall would take you back. It only carried you deeper."));
                refreshTopicMenu(player, session);
            }
            case WHAT_HAPPENED -> {
                session.answered.add(Choice.WHAT_HAPPENED);
                player.m_213846_(observerLine("Your train never reached the next platform."));
                offerFollowUps(player, session, Choice.IT_CRASHED, Choice.AM_I_DEAD);
            }
            case IT_CRASHED -> {
                session.answered.add(Choice.IT_CRASHED);
                session.learnedCrash = true;
                player.m_213846_(observerLine("Yes. Metal folded, glass broke, and your mind made stations around the sound."));
                refreshTopicMenu(player, session);
            }
            case AM_I_DEAD -> {
                session.answered.add(Choice.AM_I_DEAD);
                player.m_213846_(observerLine("No. That is why there is still time."));
                refreshTopicMenu(player, session);
            }
            case WHO_ARE_YOU -> {
                session.answered.add(Choice.WHO_ARE_YOU);
                player.m_213846_(observerLine("Someone who noticed you were still here."));
                offerFollowUps(player, session, Choice.WHY_HELP);
            }
            case WHY_HELP -> {
                session.answered.add(Choice.WHY_HELP);
                player.m_213846_(observerLine("Because no one should become part of a place built to disappear."));
                refreshTopicMenu(player, session);
            }
            case WAKE_ME_UP -> {
                player.m_213846_(observerLine("This will hurt less than staying."));
                beginAttack(session);
            }
            case NEED_MORE_TIME -> {
                session.askedForMoreTime = true;
                player.m_213846_(observerLine("A little. Not much."));
                refreshTopicMenu(player, session);
            }
            case DONT_BELIEVE -> {
                player.m_213846_(observerLine("You don't have to. Your body does."));
                refreshTopicMenu(player, session);
            }
            default -> {
            }
        }

        // Picking IT_CRASHED first offers a refreshed menu, then this prompt replaces it: only
        // WAKE_ME_UP, NEED_MORE_TIME and DONT_BELIEVE stay clickable because offerChoices resets
        // the set.
        if (session.phase != Phase.ATTACKING && session.phase != Phase.COMPLETE && session.learnedCrash && !session.wakePromptShown) {
            showWakePrompt(player, session);
        }
    }

    /**
     * Each topic shows its opener until answered, then its unanswered follow-ups. Example: with
     * WHERE_AM_I and WHAT_HAPPENED answered and no prompt, the menu is IS_THIS_REAL,
     * OTHER_STATION, IT_CRASHED, AM_I_DEAD and WHO_ARE_YOU, in enum order because EnumSet iterates
     * that way.
     */
    private static void refreshTopicMenu(ServerPlayer player, SituationSession session) {
        if (session.phase == Phase.ATTACKING || session.phase == Phase.COMPLETE) {
            return;
        }

        EnumSet<Choice> available = EnumSet.noneOf(Choice.class);
        if (!session.answered.contains(Choice.WHERE_AM_I)) {
            available.add(Choice.WHERE_AM_I);
        } else {
            if (!session.answered.contains(Choice.IS_THIS_REAL)) {
                available.add(Choice.IS_THIS_REAL);
            }
            if (!session.answered.contains(Choice.OTHER_STATION)) {
                available.add(Choice.OTHER_STATION);
            }
        }

        if (!session.answered.contains(Choice.WHAT_HAPPENED)) {
            available.add(Choice.WHAT_HAPPENED);
        } else {
            if (!session.answered.contains(Choice.IT_CRASHED)) {
                available.add(Choice.IT_CRASHED);
            }
            if (!session.answered.contains(Choice.AM_I_DEAD)) {
                available.add(Choice.AM_I_DEAD);
            }
        }

        if (!session.answered.contains(Choice.WHO_ARE_YOU)) {
            available.add(Choice.WHO_ARE_YOU);
        } else if (!session.answered.contains(Choice.WHY_HELP)) {
            available.add(Choice.WHY_HELP);
        }

        if (session.learnedCrash || session.wakePromptShown) {
            available.add(Choice.WAKE_ME_UP);
        }
        if (session.wakePromptShown && !session.askedForMoreTime) {
            available.add(Choice.NEED_MORE_TIME);
            available.add(Choice.DONT_BELIEVE);
        }

        // Guarantees the player always has at least one button to click.
        if (available.isEmpty()) {
            available.add(Choice.WAKE_ME_UP);
        }

        offerChoices(player, session, available.toArray(Choice[]::new));
    }

    /**
     * Shows only the follow-ups not yet answered, plus WAKE_ME_UP once it is unlocked; when none
     * remain it falls back to the full topic menu.
     */
    private static void offerFollowUps(ServerPlayer player, SituationSession session, Choice... choices) {
        EnumSet<Choice> available = EnumSet.noneOf(Choice.class);
        for (Choice choice : choices) {
            if (!session.answered.contains(choice)) {
                available.add(choice);
            }
        }

        if (session.learnedCrash || session.wakePromptShown) {
            available.add(Choice.WAKE_ME_UP);
        }

        if (available.isEmpty()) {
            refreshTopicMenu(player, session);
            return;
        }

        offerChoices(player, session, available.toArray(Choice[]::new));
    }

    /**
     * Rebuilds the accepted ids from scratch, so only the buttons in this one chat line can be
     * applied; buttons are separated by two spaces.
     */
    private static void offerChoices(ServerPlayer player, SituationSession session, Choice... choices) {
        session.offeredChoices.clear();
        MutableComponent line = Component.m_237113_("Respond: ").m_130940_(ChatFormatting.GRAY);
        boolean first = true;
        for (Choice choice : choices) {
            if (!first) {
                line.m_7220_(Component.m_237113_("  ").m_130940_(ChatFormatting.DARK_GRAY));
            }
            first = false;
            session.offeredChoices.add(choice.id);
            line.m_7220_(clickableChoice(choice));
        }
        player.m_213846_(line);
    }

    /**
     * Clicking runs the dialogue command with the choice id, which handleDialogueChoice checks
     * against offeredChoices; hovering shows "Ask: " plus the label.
     */
    private static MutableComponent clickableChoice(Choice choice) {
        String command = "/dreamshift dialogue angelic " + choice.id;
        return Component.m_237113_("[" + choice.label + "]")
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Ask: " + choice.label))));
    }

    private static Component observerLine(String text) {
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.WHITE));
    }

    /**
     * Clearing the offered ids together with the phase change makes every later click return 0.
     */
    private static void beginAttack(SituationSession session) {
        session.phase = Phase.ATTACKING;
        session.attackTicksRemaining = ATTACK_HIT_DELAY_TICKS;
        session.hitApplied = false;
        session.offeredChoices.clear();
    }

    /**
     * fromJourney is cleared before returnFromDreamspace runs, so isFromJourney and the guidance
     * check read false during the return; the session is removed last.
     */
    private static void finishReturn(ServerPlayer player, SituationSession session) {
        session.phase = Phase.COMPLETE;
        session.fromJourney = false;
        session.offeredChoices.clear();
        clearActionBar(player);
        session.discardObserver();
        RealitySlipManager.returnFromDreamspace(player);
        SESSIONS.remove(player.m_20148_());
    }

    /**
     * The observer is stored only if the level accepts the spawn; on refusal the field stays empty
     * and the next tick tries again.
     */
    private static void ensureObserver(ServerLevel level, SituationSession session) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return;
        }

        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        observer.m_7678_(OBSERVER_SPAWN.m_7096_(), OBSERVER_SPAWN.m_7098_(), OBSERVER_SPAWN.m_7094_(), OBSERVER_YAW, 0.0F);
        observer.m_5616_(OBSERVER_YAW);
        observer.m_5618_(OBSERVER_YAW);
        observer.m_20242_(false);
        observer.m_20225_(true);
        observer.setAppearance(DreamspaceObserverEntity.Appearance.ANGELIC_STATION);
        if (level.m_7967_(observer)) {
            session.observer = observer;
            session.roamTarget = null;
        }
    }

    /**
     * Turns the observer toward the player's eyes; pitch is negative when the player is above, so
     * 3 blocks up at 4 blocks away gives -atan2(3, 4), about -36.9 degrees.
     */
    private static void facePlayer(DreamspaceObserverEntity observer, ServerPlayer player) {
        if (observer == null || observer.m_213877_()) {
            return;
        }

        Vec3 delta = player.m_146892_().m_82546_(observer.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) Math.toDegrees(-Math.atan2(delta.f_82480_, Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)));
        observer.m_146922_(yaw);
        observer.m_146926_(pitch);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
    }

    /**
     * The second packet argument marks the message as overlay text, so it appears in the action
     * bar rather than chat.
     */
    private static void showActionBar(ServerPlayer player, String text) {
        player.f_8906_.m_9829_(new ClientboundSystemChatPacket(Component.m_237113_(text), true));
    }

    private static void clearActionBar(ServerPlayer player) {
        showActionBar(player, "");
    }

    /**
     * Dimensions that do not map to any dreamspace world id count as not Journey's Station.
     */
    private static boolean isJourneysStation(ResourceKey<Level> dimension) {
        return DreamspaceRegistry.worldIdFromDimension(dimension)
                .map(JOURNEYS_STATION_ID::equals)
                .orElse(false);
    }

    private static boolean isAngelicStation(ResourceKey<Level> dimension) {
        return DreamspaceRegistry.worldIdFromDimension(dimension)
                .map(ANGELIC_STATION_ID::equals)
                .orElse(false);
    }

    /**
     * Safe to call without a session: the action bar is cleared either way.
     */
    private static void clearPlayer(ServerPlayer player) {
        SituationSession session = SESSIONS.remove(player.m_20148_());
        if (session != null) {
            session.discardObserver();
        }
        clearActionBar(player);
    }

    /**
     * Run when the server stops, removing every observer before the map is emptied.
     */
    private static void clear() {
        SESSIONS.values().forEach(SituationSession::discardObserver);
        SESSIONS.clear();
    }

    /**
     * Marks Journey's Station returns as scripted and routes both a fatal fall and void damage
     * into the same wake attempt.
     */
    private static final class JourneyStationReturnPolicy implements DreamspaceReturnPolicy {
        @Override
        public boolean isScripted() {
            return true;
        }

        @Override
        public ScriptedAction onFatalFall(ServerPlayer player) {
            return handleWakeAttempt(player);
        }

        @Override
        public ScriptedAction onVoidDamage(ServerPlayer player) {
            return handleWakeAttempt(player);
        }

        /**
         * HANDLED when the transfer happened or is deferred; RETURN_TO_ORIGIN when the player is
         * elsewhere or transferToAngelicStation reports failure.
         */
        private ScriptedAction handleWakeAttempt(ServerPlayer player) {
            if (!isJourneysStation(player.m_284548_().m_46472_())) {
                return ScriptedAction.RETURN_TO_ORIGIN;
            }
            if (transferToAngelicStation(player)) {
                return ScriptedAction.HANDLED;
            }
            return ScriptedAction.RETURN_TO_ORIGIN;
        }
    }

    /**
     * PENDING_ARRIVAL covers both waiting for the install and the single tick between arrival and
     * beginAngelicSituation; COMPLETE is set only just before the session is removed.
     */
    private enum Phase {
        INACTIVE,
        PENDING_ARRIVAL,
        ARRIVAL_TOOLTIP,
        WAITING_APPROACH,
        DIALOGUE,
        WARNING,
        ATTACKING,
        COMPLETE
    }

    /**
     * The id is the command argument and the key stored in offeredChoices; the label is the button
     * and hover text.
     */
    private enum Choice {
        WHERE_AM_I("where_am_i", "Where am I?"),
        IS_THIS_REAL("is_this_real", "Is this real?"),
        OTHER_STATION("other_station", "I was at another station."),
        WHAT_HAPPENED("what_happened", "What happened?"),
        IT_CRASHED("it_crashed", "It crashed?"),
        AM_I_DEAD("am_i_dead", "Am I dead?"),
        WHO_ARE_YOU("who_are_you", "Who are you?"),
        WHY_HELP("why_help", "Why help me?"),
        WAKE_ME_UP("wake_me_up", "Wake me up."),
        NEED_MORE_TIME("need_more_time", "I need more time."),
        DONT_BELIEVE("dont_believe", "I don't believe you.");

        private final String id;
        private final String label;

        Choice(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Linear search over all values; returns null for an unknown id, which
         * handleDialogueChoice turns into 0.
         */
        private static Choice byId(String id) {
            for (Choice choice : values()) {
                if (choice.id.equals(id)) {
                    return choice;
                }
            }
            return null;
        }
    }

    /**
     * Mutable per-player state, changed only from the server hooks and tick in the enclosing
     * class.
     */
    private static final class SituationSession {
        private boolean fromJourney;
        private boolean pendingWake;
        private Phase phase = Phase.INACTIVE;
        private int tooltipTicksRemaining;
        private int deadlineTicksRemaining;
        private int attackTicksRemaining;
        private boolean hitApplied;
        private boolean learnedCrash;
        private boolean wakePromptShown;
        private boolean askedForMoreTime;
        /**
         * Topics already asked; drives which openers and follow-ups menus still show.
         */
        private final Set<Choice> answered = EnumSet.noneOf(Choice.class);
        /**
         * Stored as strings because they are compared against the raw id from the command.
         */
        private final Set<String> offeredChoices = new HashSet<>();
        private DreamspaceObserverEntity observer;
        private Vec3 roamTarget;

        /**
         * Removes the observer from the world if still present and forgets the roam target, so the
         * next ensureObserver spawns a fresh one.
         */
        private void discardObserver() {
            if (observer != null && !observer.m_213877_()) {
                observer.m_146870_();
            }
            observer = null;
            roamTarget = null;
        }
    }
}
