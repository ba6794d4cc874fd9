/*
 * Runs a scripted Dreamspace encounter made of three parts: a party of observers that roam, sit on
 * stairs and hold pool anchors, counter observers that turn their heads toward a fixed point when
 * a player walks up, and a finale in which one counter observer moves out of sight, throws a
 * purple potion at a player who entered the tree bounds and sends them back through
 * RealitySlipManager. All state sits in a static map of sessions keyed by dimension and encounter
 * id, and is built lazily by tick. Each call to tick runs initialization, entity upkeep, the pool
 * minimum, finale queueing, queue cleanup, party, glances and finale in that order, at most once
 * per game tick per session. tickOrphaned drops sessions whose world, encounter or players are
 * gone, clearPlayer removes one player from every session, and clear discards everything.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Has only static entry points and nested state classes, and the private constructor keeps it from
 * being instantiated. Every per-encounter value lives in a Session, so one class instance serves
 * any number of dimensions.
 */
public final class DystopianStudioEncounterFlow {
    /**
     * Horizontal distance in blocks at which an agent counts as having reached a roam target, seat
     * approach point or pool anchor. moveToward, tickRoaming, tickSitting and tickPoolInteraction
     * all compare against it.
     */
    private static final double ARRIVAL_DISTANCE = 0.16;
    /**
     * A move whose squared horizontal progress is at or below this value counts as a stuck tick.
     * 0.000004 is 0.002 blocks squared.
     */
    private static final double MIN_MOVE_DISTANCE_SQR = 0.000004;
    /**
     * Lower bound on how many agents stand at pool anchors. ensureMinimumPoolParticipants caps it
     * by the anchor count and the party size, and tickPoolInteraction caps it at one less than the
     * anchor count.
     */
    private static final int MIN_POOL_PARTICIPANTS = 2;
    /**
     * Number of ticks in the PROJECTILE state after which a potion that is still in the world is
     * discarded and the throw is retried.
     */
    private static final int PROJECTILE_TIMEOUT_TICKS = 100;
    private static final int PURPLE_POTION_COLOR = 0x8A2BE2;
    /**
     * One Session per dimension and encounter id pair. Entries are added by tick and removed only
     * by tickOrphaned and clear.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

    private DystopianStudioEncounterFlow() {
    }

    /**
     * Can be called once per player in the dimension. The lastTick guard makes every caller after
     * the first in the same game tick return early, so the whole session advances once per tick.
     * ensureInitialized must run first, because maintainEntities and tickCounterGlances index
     * counterObservers by counterSpawns position. queueNewFinales runs before
     * removeInvalidQueuedPlayers so that a newly queued player is checked in the same tick.
     */
    public static void tick(ServerPlayer player, DreamspaceEncounter encounter) {
        // Encounters with no Dystopian Studio config return here without creating a session.
        DreamspaceEncounter.DystopianStudioEncounter config = encounter.dystopianStudio().orElse(null);
        if (config == null) {
            return;
        }

        ServerLevel level = player.m_284548_();
        SessionKey key = new SessionKey(level.m_46472_(), encounter.id());
        Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
        long gameTime = level.m_46467_();
        // A second caller in the same game tick sees the stored time and does nothing.
        if (session.lastTick == gameTime) {
            return;
        }
        session.lastTick = gameTime;
        // The participant list covers every player in this level's dimension, not only the calling
        // player. Glances, finale triggers and sight checks all use it.
        List<ServerPlayer> participants = playersInDimension(player.m_20194_(), level.m_46472_());

        ensureInitialized(level, config, session);
        maintainEntities(level, config, session);
        ensureMinimumPoolParticipants(level, config, session);
        queueNewFinales(config, session, participants);
        removeInvalidQueuedPlayers(player.m_20194_(), level.m_46472_(), session);
        tickParty(level, config, session);
        tickCounterGlances(config, session, participants);
        tickFinale(level, config, session, participants);
    }

    /**
     * A session survives only while three things hold: the dimension's Dreamspace world is loaded,
     * that world still lists the encounter id, and at least one player is in the dimension.
     * Otherwise its entities are discarded and the entry is removed through the iterator, which
     * allows removal while the map is being iterated.
     */
    public static void tickOrphaned(MinecraftServer server) {
        Iterator<Map.Entry<SessionKey, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SessionKey, Session> entry = iterator.next();
            SessionKey key = entry.getKey();
            boolean correctWorldLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
                    .map(world -> containsEncounter(world, key.encounterId()))
                    .orElse(false);
            if (correctWorldLoaded && hasPlayerInDimension(server, key.dimension())) {
                continue;
            }

            // Entities are discarded before the entry is removed, because nothing else keeps a
            // reference to them once the map entry is gone.
            entry.getValue().discardAll();
            iterator.remove();
        }
    }

    /**
     * Removing the player from triggeredPlayers lets them trigger the finale again on a later
     * visit. If they were the active target, the finale goes to RESETTING, which also discards any
     * thrown potion, and the observer walks home only once nobody can see it.
     */
    public static void clearPlayer(UUID playerId) {
        for (Session session : SESSIONS.values()) {
            session.queuedPlayers.remove(playerId);
            session.triggeredPlayers.remove(playerId);

            if (playerId.equals(session.activePlayerId)) {
                session.activePlayerId = null;
                session.startReset();
            }
        }
    }

    /**
     * Discards every session's entities before the map is emptied, so no observers or potions are
     * left without an owning session.
     */
    public static void clear() {
        SESSIONS.values().forEach(Session::discardAll);
        SESSIONS.clear();
    }

    private static boolean containsEncounter(DreamspaceWorld world, ResourceLocation encounterId) {
        return world.encounters().stream().anyMatch(encounter -> encounter.id().equals(encounterId));
    }

    /**
     * Runs once per session; only discardAll sets initialized back to false. counterSpawns must
     * not be empty, because get(0) on an empty list throws IndexOutOfBoundsException before any
     * entity spawns.
     */
    private static void ensureInitialized(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session
    ) {
        if (session.initialized) {
            return;
        }

        // Load the chunks holding the party area and the first counter spawn before spawning.
        level.m_46745_(centerOf(config.partyBounds()));
        level.m_46745_(BlockPos.m_274446_(config.counterSpawns().get(0).pos()));

        // Seats are found before any agent spawns, so findRoamTarget already keeps spawn points
        // away from seats and their approach points.
        session.seats.addAll(discoverSeats(level, config.partyBounds()));

        // Each agent joins the party before its spawn is attempted, so later agents avoid the
        // earlier ones' positions. If no spot or no spawn is found, the agent keeps a null
        // observer and maintainEntities retries on later ticks.
        for (int index = 0; index < config.partyCount(); index++) {
            PartyAgent agent = new PartyAgent();
            session.party.add(agent);
            respawnPartyAgent(level, config, session, agent);
        }

        // counterObservers and counterGlances grow together, one entry per counter spawn, so the
        // same index addresses the spawn, the observer and its glance state. A failed spawn stores
        // null, which maintainEntities replaces later.
        for (DreamspaceEncounter.ObserverSpawn spawn : config.counterSpawns()) {
            session.counterObservers.add(spawnObserver(level, spawn, DreamspaceObserverEntity.Appearance.DREAMCATCHER));
            session.counterGlances.add(new CounterGlanceState());
        }

        session.initialized = true;
    }

    /**
     * Replaces observers that are null or report m_213877_, for party agents and counter observers
     * alike. A replaced party agent first gives up its seat or pool reservation, so that index can
     * be reserved again.
     */
    private static void maintainEntities(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session
    ) {
        for (PartyAgent agent : session.party) {
            if (agent.observer != null && !agent.observer.m_213877_()) {
                continue;
            }

            releaseActivity(session, agent);
            respawnPartyAgent(level, config, session, agent);
        }

        // The loop relies on counterObservers having one slot per counter spawn, as
        // ensureInitialized builds it.
        for (int index = 0; index < config.counterSpawns().size(); index++) {
            DreamspaceObserverEntity observer = session.counterObservers.get(index);
            if (observer != null && !observer.m_213877_()) {
                continue;
            }

            DreamspaceEncounter.ObserverSpawn spawn = config.counterSpawns().get(index);
            session.counterObservers.set(index, spawnObserver(level, spawn, DreamspaceObserverEntity.Appearance.DREAMCATCHER));
            // The new observer appears at its counter, so any glance in progress starts over from
            // IDLE.
            session.counterGlances.get(index).reset();
            // A new finale observer stands at home, so a potion already in flight is dropped. With
            // an active player the finale restarts at WAITING_TO_RELOCATE, which moves the
            // observer to the reveal point again; with none it returns to IDLE.
            if (index == config.finaleObserverIndex()) {
                session.discardProjectile();
                session.finaleState = session.activePlayerId == null
                        ? FinaleState.IDLE
                        : FinaleState.WAITING_TO_RELOCATE;
            }
        }
    }

    /**
     * A glance starts only at a counter observer standing within 0.5 blocks of its home (0.25
     * squared). The finale observer is kept facing its home direction while a player is active or
     * queued, or while the finale is not IDLE, so the glance never fights the finale's own
     * rotation.
     */
    private static void tickCounterGlances(
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            List<ServerPlayer> participants
    ) {
        for (int index = 0; index < config.counterSpawns().size(); index++) {
            DreamspaceObserverEntity observer = session.counterObservers.get(index);
            if (observer == null || observer.m_213877_()) {
                continue;
            }

            DreamspaceEncounter.ObserverSpawn home = config.counterSpawns().get(index);
            CounterGlanceState glance = session.counterGlances.get(index);
            boolean atCounter = observer.m_20182_().m_82557_(home.pos()) <= 0.25;
            boolean finaleBusy = index == config.finaleObserverIndex()
                    && (session.activePlayerId != null
                            || !session.queuedPlayers.isEmpty()
                            || session.finaleState != FinaleState.IDLE);
            // A moved or busy observer loses its glance. Only one still at the counter is pinned
            // back to its authored yaw and pitch.
            if (!atCounter || finaleBusy) {
                glance.reset();
                if (atCounter) {
                    setCounterHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
                }
                continue;
            }

            // Only players that pass m_6084_, fail m_5833_ and stand within counterGlanceRadius of
            // the observer count as nearby.
            boolean playerNearby = participants.stream()
                    .filter(player -> player.m_6084_() && !player.m_5833_())
                    .anyMatch(player -> player.m_20280_(observer) <= Mth.m_144952_(config.counterGlanceRadius()));
            // A glance is triggered by the change from no nearby player to a nearby one. A player
            // who stays close does not retrigger it and has to leave the radius and come back.
            boolean playerApproached = playerNearby && !glance.playerNearby;
            glance.playerNearby = playerNearby;

            // New approaches are ignored while a glance is turning, holding or returning; only the
            // stored nearby flag is updated.
            if (glance.phase == CounterGlancePhase.IDLE && playerApproached) {
                glance.phase = CounterGlancePhase.TURNING;
                glance.phaseTicks = 0;
            }

            Vec3 standingTarget = config.counterGlanceTarget();
            // Raise the fixed standing target by the observer's eye height before deriving yaw and pitch.
            Vec3 lookTarget = standingTarget.m_82520_(0.0, observer.m_20188_() - observer.m_20186_(), 0.0);
            Vec3 delta = lookTarget.m_82546_(observer.m_146892_());
            // Yaw is atan2(-dx, dz) in degrees. A target straight along +z gives 0, and one along
            // +x gives atan2(-1, 0) = -90.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.m_7096_(), delta.m_7094_()));
            float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.m_7098_(), delta.m_165924_()));
            tickCounterGlanceAnimation(config, glance, observer, home, targetYaw, targetPitch);
        }
    }

    /**
     * Moves a glance through TURNING, HOLDING, RETURNING and back to IDLE, spending the configured
     * number of ticks in each phase. The body yaw always stays at home and only the head yaw and
     * pitch change. Progress uses phaseTicks + 1, so the first tick already moves and the last
     * tick reaches exactly 1. With 4 turn ticks the eased progress runs 0.156, 0.5, 0.844, 1.0.
     */
    private static void tickCounterGlanceAnimation(
            DreamspaceEncounter.DystopianStudioEncounter config,
            CounterGlanceState glance,
            DreamspaceObserverEntity observer,
            DreamspaceEncounter.ObserverSpawn home,
            float targetYaw,
            float targetPitch
    ) {
        switch (glance.phase) {
            case IDLE -> setCounterHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
            case TURNING -> {
                float progress = easedProgress(glance.phaseTicks + 1, config.counterGlanceTurnTicks());
                setCounterHeadRotation(
                        observer,
                        home.yaw(),
                        Mth.m_14189_(progress, home.yaw(), targetYaw),
                        Mth.m_14179_(progress, home.pitch(), targetPitch)
                );
                glance.phaseTicks++;
                if (glance.phaseTicks >= config.counterGlanceTurnTicks()) {
                    glance.phase = CounterGlancePhase.HOLDING;
                    glance.phaseTicks = 0;
                }
            }
            case HOLDING -> {
                setCounterHeadRotation(observer, home.yaw(), targetYaw, targetPitch);
                glance.phaseTicks++;
                if (glance.phaseTicks >= config.counterGlanceHoldTicks()) {
                    glance.phase = CounterGlancePhase.RETURNING;
                    glance.phaseTicks = 0;
                }
            }
            case RETURNING -> {
                float progress = easedProgress(glance.phaseTicks + 1, config.counterGlanceReturnTicks());
                setCounterHeadRotation(
                        observer,
                        home.yaw(),
                        Mth.m_14189_(progress, targetYaw, home.yaw()),
                        Mth.m_14179_(progress, targetPitch, home.pitch())
                );
                glance.phaseTicks++;
                if (glance.phaseTicks >= config.counterGlanceReturnTicks()) {
                    glance.phase = CounterGlancePhase.IDLE;
                    glance.phaseTicks = 0;
                }
            }
        }
    }

    /**
     * Limits elapsed/duration to 0..1 and applies 3t² − 2t³, which starts and ends slowly. For t =
     * 0.25 that is 0.0625 × 2.5 = 0.15625. With a duration of 0 the float division gives infinity,
     * which is limited to 1, so the move completes at once.
     */
    private static float easedProgress(int elapsedTicks, int durationTicks) {
        float linear = Mth.m_14036_((float) elapsedTicks / durationTicks, 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    /**
     * bodyYaw goes to m_146922_ and m_5618_, and headYaw only to m_5616_. This lets the head point
     * away from the body during a glance, unlike setObserverRotation, which gives all three the
     * same yaw.
     */
    private static void setCounterHeadRotation(
            DreamspaceObserverEntity observer,
            float bodyYaw,
            float headYaw,
            float headPitch
    ) {
        observer.m_146922_(bodyYaw);
        observer.m_5618_(bodyYaw);
        observer.m_5616_(headYaw);
        observer.m_146926_(headPitch);
    }

    /**
     * Uses findRoamTarget with a null probe, because no entity exists yet whose box could be
     * tested. The agent then gets a random yaw between 0 and 360 and zero pitch. If no spot is
     * found or the level refuses the spawn, the agent keeps an observer that is null or removed,
     * so maintainEntities retries. Movement and reservation state is reset only after a successful
     * spawn, and an activity is chosen right away.
     */
    private static void respawnPartyAgent(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent agent
    ) {
        Vec3 spawn = findRoamTarget(level, config, null, session);
        if (spawn == null) {
            Dreamshift.LOGGER.warn("Could not find a safe Dystopian Studio party spawn inside {}", config.partyBounds());
            return;
        }

        DreamspaceEncounter.ObserverSpawn authoredSpawn = new DreamspaceEncounter.ObserverSpawn(
                spawn,
                level.f_46441_.m_188501_() * 360.0F,
                0.0F
        );
        agent.observer = spawnObserver(level, authoredSpawn, DreamspaceObserverEntity.Appearance.DYSTOPIAN_STUDIO);
        if (agent.observer == null) {
            return;
        }
        agent.activity = null;
        agent.previousActivity = null;
        agent.target = spawn;
        agent.activityTicksRemaining = 0;
        agent.stuckTicks = 0;
        agent.atAnchor = false;
        chooseNextActivity(level, config, session, agent);
    }

    /**
     * Scans every block in the bounds for either of the two stair block types. The seated point is
     * the stair block's centre, 0.5 above its base. The approach point is the centre of the
     * neighbouring block in lookDirection, at the stair's own y, and the yaw comes from that same
     * direction so a seated observer faces the way it came from.
     */
    private static List<SeatAnchor> discoverSeats(ServerLevel level, DreamspaceEncounter.BlockBounds bounds) {
        List<SeatAnchor> seats = new ArrayList<>();
        for (BlockPos cursor : BlockPos.m_121940_(bounds.min(), bounds.max())) {
            BlockPos pos = cursor.m_7949_();
            BlockState state = level.m_8055_(pos);
            if (!state.m_60713_(Blocks.f_50641_) && !state.m_60713_(Blocks.f_50630_)) {
                continue;
            }

            Direction lookDirection = state.m_61143_(StairBlock.f_56841_).m_122424_();
            Vec3 seatedPos = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            BlockPos approachBlock = pos.m_121945_(lookDirection);
            Vec3 approachPos = new Vec3(approachBlock.m_123341_() + 0.5, pos.m_123342_(), approachBlock.m_123343_() + 0.5);
            seats.add(new SeatAnchor(seatedPos, approachPos, lookDirection.m_122435_()));
        }

        return seats;
    }

    /**
     * Each live agent is first pulled back inside the party bounds, then advanced by its activity.
     * An agent with no activity only chooses one this tick.
     */
    private static void tickParty(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session
    ) {
        for (PartyAgent agent : session.party) {
            DreamspaceObserverEntity observer = agent.observer;
            if (observer == null || observer.m_213877_()) {
                continue;
            }

            keepInsidePartyBounds(observer, config.partyBounds());
            if (agent.activity == null) {
                chooseNextActivity(level, config, session, agent);
                continue;
            }

            switch (agent.activity) {
                case ROAM -> tickRoaming(level, config, session, agent);
                case SIT -> tickSitting(level, config, session, agent);
                case POOL -> tickPoolInteraction(level, config, session, agent);
            }
        }
    }

    /**
     * The counter is tested before it is decremented, so a value of N gives N ticks of walking
     * before the next activity is chosen on tick N+1. The agent picks a new target when it has
     * none or has arrived. moveToward also returns false while an agent is still making progress,
     * so the retarget below happens only once stuckTicks reaches the configured limit.
     */
    private static void tickRoaming(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent agent
    ) {
        if (agent.activityTicksRemaining-- <= 0) {
            chooseNextActivity(level, config, session, agent);
            return;
        }

        if (agent.target == null || horizontalDistance(agent.observer.m_20182_(), agent.target) <= ARRIVAL_DISTANCE) {
            agent.target = findRoamTarget(level, config, agent.observer, session);
            agent.stuckTicks = 0;
        }

        if (agent.target != null && !moveToward(agent, agent.target, config.walkSpeed(), config.partyBounds())
                && agent.stuckTicks >= config.stuckTicks()) {
            agent.target = findRoamTarget(level, config, agent.observer, session);
            agent.stuckTicks = 0;
        }
    }

    /**
     * The reservation index is checked against the seat list because releaseActivity or a cleared
     * session can leave it at -1. The agent walks to the approach point and gives up if stuck. On
     * arrival it snaps onto the seat once, guarded by atAnchor. When its time runs out it stands
     * up at the approach point, so the next activity starts from a walkable block instead of the
     * stair.
     */
    private static void tickSitting(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent agent
    ) {
        if (agent.reservedSeat < 0 || agent.reservedSeat >= session.seats.size()) {
            chooseNextActivity(level, config, session, agent);
            return;
        }

        SeatAnchor seat = session.seats.get(agent.reservedSeat);
        if (!agent.atAnchor) {
            if (horizontalDistance(agent.observer.m_20182_(), seat.approachPos()) > ARRIVAL_DISTANCE) {
                moveToward(agent, seat.approachPos(), config.walkSpeed(), config.partyBounds());
                if (agent.stuckTicks >= config.stuckTicks()) {
                    chooseNextActivity(level, config, session, agent);
                }

                return;
            }

            setObserverPosition(agent.observer, seat.seatedPos(), seat.yaw(), 0.0F);
            agent.observer.setSittingPose(true);
            agent.observer.m_20256_(Vec3.f_82478_);
            agent.atAnchor = true;
        }

        // The duration starts counting on the arrival tick itself, because this check runs right
        // after the snap.
        if (agent.activityTicksRemaining-- <= 0) {
            agent.observer.setSittingPose(false);
            setObserverPosition(agent.observer, seat.approachPos(), seat.yaw(), 0.0F);
            chooseNextActivity(level, config, session, agent);
        }
    }

    /**
     * Follows the same walk, give-up and snap pattern as sitting, but uses the configured pool
     * anchor's position, yaw and pitch.
     */
    private static void tickPoolInteraction(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent agent
    ) {
        if (agent.reservedPool < 0 || agent.reservedPool >= config.poolAnchors().size()) {
            chooseNextActivity(level, config, session, agent);
            return;
        }

        DreamspaceEncounter.ObserverSpawn anchor = config.poolAnchors().get(agent.reservedPool);
        if (!agent.atAnchor) {
            if (horizontalDistance(agent.observer.m_20182_(), anchor.pos()) > ARRIVAL_DISTANCE) {
                moveToward(agent, anchor.pos(), config.walkSpeed(), config.partyBounds());
                if (agent.stuckTicks >= config.stuckTicks()) {
                    chooseNextActivity(level, config, session, agent);
                }

                return;
            }

            setObserverPosition(agent.observer, anchor.pos(), anchor.yaw(), anchor.pitch());
            agent.observer.m_20256_(Vec3.f_82478_);
            agent.atAnchor = true;
        }

        // When its time runs out, an agent at the pool leaves only if the minimum of two stay
        // there, lowered to one less than the anchors so that with two anchors or fewer it frees
        // an anchor for its replacement. Otherwise it stays at zero ticks and asks for a
        // replacement, then checks again every tick.
        if (agent.activityTicksRemaining-- <= 0) {
            // With 4 anchors the limit is min(2, 3) = 2, so an agent stays while 2 agents are at
            // anchors and leaves when 3 are. With 1 anchor the limit is 0, so the only agent may
            // always leave.
            if (countPoolParticipantsAtAnchor(config, session) <= Math.min(MIN_POOL_PARTICIPANTS, config.poolAnchors().size() - 1)) {
                // Setting the counter back to 0 keeps the post-decrement from drifting negative,
                // so the same check runs again on the next tick.
                agent.activityTicksRemaining = 0;
                requestPoolReplacement(level, config, session, agent);
                return;
            }

            chooseNextActivity(level, config, session, agent);
        }
    }

    /**
     * The current reservation is released before selection, so the agent's own seat or pool counts
     * as free again. The old activity is kept as previousActivity, which selectActivity avoids
     * repeating. agent.observer must be non-null here, because it is used without a check.
     */
    private static void chooseNextActivity(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent agent
    ) {
        PartyActivity oldActivity = agent.activity;
        releaseActivity(session, agent);
        agent.previousActivity = oldActivity;

        PartyActivity selected = selectActivity(level.f_46441_, session, config, agent.previousActivity);
        agent.activity = selected;
        agent.atAnchor = false;
        agent.stuckTicks = 0;
        agent.observer.setSittingPose(false);
        agent.observer.m_20256_(Vec3.f_82478_);

        switch (selected) {
            case ROAM -> {
                // An agent's roam target may come back null. tickRoaming treats null as "pick
                // again" on its next tick.
                agent.activityTicksRemaining = randomDuration(level.f_46441_, config.roamMinTicks(), config.roamMaxTicks());
                agent.target = findRoamTarget(level, config, agent.observer, session);
            }

            case SIT -> {
                // If no free seat with a safe approach point exists, the agent falls back to
                // roaming instead of keeping a SIT activity with no seat.
                agent.reservedSeat = reserveSeat(level, session, config, agent.observer);
                if (agent.reservedSeat < 0) {
                    startRoamingFallback(level, config, session, agent);
                    return;
                }

                SeatAnchor seat = session.seats.get(agent.reservedSeat);
                agent.target = seat.approachPos();
                agent.activityTicksRemaining = randomDuration(level.f_46441_, config.sitMinTicks(), config.sitMaxTicks());
            }

            case POOL -> {
                if (!assignPoolActivity(level, config, session, agent)) {
                    startRoamingFallback(level, config, session, agent);
                }
            }
        }
    }

    /**
     * Sets the activity to POOL before trying to reserve. On false the agent is left as POOL with
     * no reservation, so both callers switch it to roaming. On success the target is the anchor
     * and the duration comes from the pool range.
     */
    private static boolean assignPoolActivity(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent agent
    ) {
        agent.activity = PartyActivity.POOL;
        agent.atAnchor = false;
        agent.stuckTicks = 0;
        agent.observer.setSittingPose(false);
        agent.observer.m_20256_(Vec3.f_82478_);

        agent.reservedPool = reservePool(level, session, config, agent.observer);
        if (agent.reservedPool < 0) {
            return false;
        }

        agent.target = config.poolAnchors().get(agent.reservedPool).pos();
        agent.activityTicksRemaining = randomDuration(level.f_46441_, config.poolMinTicks(), config.poolMaxTicks());
        return true;
    }

    /**
     * The required count is min(2, anchors, party size). Three anchors and five agents need 2, one
     * anchor needs 1, and no anchors or no agents need 0, so the loop never runs. Each pass either
     * snaps an agent onto an anchor, which raises the count by one, or returns, so the loop ends.
     * An agent already walking to a pool is preferred. Otherwise a random roamer or sitter is
     * reassigned. Snapping instead of walking makes the minimum hold from the first tick.
     */
    private static void ensureMinimumPoolParticipants(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session
    ) {
        int required = Math.min(MIN_POOL_PARTICIPANTS, Math.min(config.poolAnchors().size(), session.party.size()));
        while (countPoolParticipantsAtAnchor(config, session) < required) {
            PartyAgent assigned = findPoolTraveler(config, session);
            if (assigned == null) {
                assigned = findPoolReplacement(level.f_46441_, session, null);
                if (assigned == null) {
                    return;
                }

                assigned.previousActivity = releaseForPoolReassignment(session, assigned);
                if (!assignPoolActivity(level, config, session, assigned)) {
                    startRoamingFallback(level, config, session, assigned);
                    return;
                }
            }

            snapToPoolAnchor(config, assigned);
        }
    }

    /**
     * Only one replacement walks toward the pool at a time. If any agent is already on its way,
     * nothing more is sent. The replacement walks to its anchor normally, unlike the snap in
     * ensureMinimumPoolParticipants, and the retiring agent is never chosen.
     */
    private static void requestPoolReplacement(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent retiringAgent
    ) {
        if (findPoolTraveler(config, session) != null) {
            return;
        }

        PartyAgent replacement = findPoolReplacement(level.f_46441_, session, retiringAgent);
        if (replacement == null) {
            return;
        }

        replacement.previousActivity = releaseForPoolReassignment(session, replacement);
        if (!assignPoolActivity(level, config, session, replacement)) {
            startRoamingFallback(level, config, session, replacement);
        }
    }

    /**
     * Returns the first matching agent in party order, or null. Agents whose reservation index is
     * out of range or whose observer is gone are not counted.
     */
    private static PartyAgent findPoolTraveler(DreamspaceEncounter.DystopianStudioEncounter config, Session session) {
        return session.party.stream()
                .filter(agent -> agent.activity == PartyActivity.POOL && !agent.atAnchor)
                .filter(agent -> isUsablePoolAgent(config, agent))
                .findFirst()
                .orElse(null);
    }

    /**
     * Scans from a random start and wraps around, trying every ROAM agent before any SIT agent.
     * With 4 agents and start 2 the order is 2, 3, 0, 1 for roamers, then the same for sitters.
     * Pool agents, the excluded agent and agents without a live observer are never returned.
     */
    private static PartyAgent findPoolReplacement(
            RandomSource random,
            Session session,
            PartyAgent excluded
    ) {
        if (session.party.isEmpty()) {
            return null;
        }

        int start = random.m_188503_(session.party.size());
        for (PartyActivity preferred : new PartyActivity[]{PartyActivity.ROAM, PartyActivity.SIT}) {
            for (int offset = 0; offset < session.party.size(); offset++) {
                PartyAgent candidate = session.party.get((start + offset) % session.party.size());
                if (candidate == excluded || candidate.activity != preferred || candidate.observer == null || candidate.observer.m_213877_()) {
                    continue;
                }

                return candidate;
            }
        }

        return null;
    }

    private static int countPoolParticipantsAtAnchor(
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session
    ) {
        return (int) session.party.stream()
                .filter(agent -> agent.activity == PartyActivity.POOL && agent.atAnchor)
                .filter(agent -> isUsablePoolAgent(config, agent))
                .count();
    }

    /**
     * Requires a live observer and a reservation index within the current anchor list, so stale
     * indices are neither counted nor used.
     */
    private static boolean isUsablePoolAgent(
            DreamspaceEncounter.DystopianStudioEncounter config,
            PartyAgent agent
    ) {
        return agent.observer != null
                && !agent.observer.m_213877_()
                && agent.reservedPool >= 0
                && agent.reservedPool < config.poolAnchors().size();
    }

    /**
     * agent.reservedPool must be a valid anchor index, because it is used for get() without a
     * check.
     */
    private static void snapToPoolAnchor(
            DreamspaceEncounter.DystopianStudioEncounter config,
            PartyAgent agent
    ) {
        DreamspaceEncounter.ObserverSpawn anchor = config.poolAnchors().get(agent.reservedPool);
        setObserverPosition(agent.observer, anchor.pos(), anchor.yaw(), anchor.pitch());
        agent.observer.m_20256_(Vec3.f_82478_);
        agent.target = anchor.pos();
        agent.stuckTicks = 0;
        agent.atAnchor = true;
    }

    /**
     * A seated agent is first moved from the stair to its approach point, so its walk to the pool
     * starts from a standing block. The old activity is returned so the caller can store it as
     * previousActivity.
     */
    private static PartyActivity releaseForPoolReassignment(Session session, PartyAgent agent) {
        PartyActivity oldActivity = agent.activity;
        if (oldActivity == PartyActivity.SIT
                && agent.atAnchor
                && agent.reservedSeat >= 0
                && agent.reservedSeat < session.seats.size()) {
            SeatAnchor seat = session.seats.get(agent.reservedSeat);
            setObserverPosition(agent.observer, seat.approachPos(), seat.yaw(), 0.0F);
        }

        releaseActivity(session, agent);
        return oldActivity;
    }

    /**
     * Releases any reservation and switches to ROAM with a fresh duration. Used whenever a seat or
     * pool cannot be reserved.
     */
    private static void startRoamingFallback(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            PartyAgent agent
    ) {
        releaseActivity(session, agent);
        agent.activity = PartyActivity.ROAM;
        agent.activityTicksRemaining = randomDuration(level.f_46441_, config.roamMinTicks(), config.roamMaxTicks());
        agent.target = findRoamTarget(level, config, agent.observer, session);
    }

    /**
     * Makes up to 8 rolls from 0 to 99. Rolls 0–49 pick ROAM (50%), 50–74 pick SIT (25%) and 75–99
     * pick POOL (25%). A roll is rejected if it repeats the previous activity or if every seat or
     * pool is reserved. Availability counts reservations only, not safety, so reserveSeat or
     * reservePool can still fail and make the caller fall back to roaming.
     */
    private static PartyActivity selectActivity(
            RandomSource random,
            Session session,
            DreamspaceEncounter.DystopianStudioEncounter config,
            PartyActivity previous
    ) {
        for (int attempt = 0; attempt < 8; attempt++) {
            int roll = random.m_188503_(100);
            PartyActivity candidate = roll < 50
                    ? PartyActivity.ROAM
                    : roll < 75 ? PartyActivity.SIT : PartyActivity.POOL;

            if (candidate == previous) {
                continue;
            }

            boolean canUse = candidate == PartyActivity.ROAM
                    || candidate == PartyActivity.SIT && session.reservedSeats.size() < session.seats.size()
                    || candidate == PartyActivity.POOL && session.reservedPools.size() < config.poolAnchors().size();
            if (canUse) {
                return candidate;
            }
        }

        // After 8 rejected rolls, anything other than a previous ROAM becomes ROAM. A previous
        // ROAM moves to a free seat, then a free pool, and repeats ROAM only when both are full.
        if (previous != PartyActivity.ROAM) {
            return PartyActivity.ROAM;
        }
        if (session.reservedSeats.size() < session.seats.size()) {
            return PartyActivity.SIT;
        }
        if (session.reservedPools.size() < config.poolAnchors().size()) {
            return PartyActivity.POOL;
        }

        return PartyActivity.ROAM;
    }

    /**
     * Scans seats from a random start and wraps around. A seat is taken only if it is unreserved
     * and its approach point passes isSafeStandingPosition with this observer's own box. The index
     * is added to reservedSeats before it is returned.
     */
    private static int reserveSeat(
            ServerLevel level,
            Session session,
            DreamspaceEncounter.DystopianStudioEncounter config,
            DreamspaceObserverEntity observer
    ) {
        if (session.seats.isEmpty()) {
            return -1;
        }

        int start = level.f_46441_.m_188503_(session.seats.size());
        for (int offset = 0; offset < session.seats.size(); offset++) {
            int index = (start + offset) % session.seats.size();
            SeatAnchor seat = session.seats.get(index);
            if (!session.reservedSeats.contains(index)
                    && isSafeStandingPosition(level, observer, seat.approachPos(), config.partyBounds())) {
                session.reservedSeats.add(index);
                return index;
            }
        }

        return -1;
    }

    private static int reservePool(
            ServerLevel level,
            Session session,
            DreamspaceEncounter.DystopianStudioEncounter config,
            DreamspaceObserverEntity observer
    ) {
        if (config.poolAnchors().isEmpty()) {
            return -1;
        }

        // Prefer the partner of an already-occupied pool anchor, then fall back to a random anchor.
        for (PartyAgent participant : session.party) {
            // Agents with no reservation give -1 here and are skipped. The calling agent's own
            // index is already -1, because its activity was released first.
            int pairedIndex = pairedPoolIndex(participant.reservedPool, config.poolAnchors().size());
            if (pairedIndex >= 0 && tryReservePool(level, session, config, observer, pairedIndex)) {
                return pairedIndex;
            }
        }

        int start = level.f_46441_.m_188503_(config.poolAnchors().size());
        for (int offset = 0; offset < config.poolAnchors().size(); offset++) {
            int index = (start + offset) % config.poolAnchors().size();
            if (tryReservePool(level, session, config, observer, index)) {
                return index;
            }
        }

        return -1;
    }

    private static int pairedPoolIndex(int index, int poolCount) {
        if (index < 0 || index >= poolCount) {
            return -1;
        }

        // Pool anchors are paired as (0, 1), (2, 3), ...
        int paired = index % 2 == 0 ? index + 1 : index - 1;
        // With 5 anchors, index 4 pairs with 5, which is out of range, so an odd last anchor has
        // no partner and returns -1.
        return paired < poolCount ? paired : -1;
    }

    /**
     * Adds the index to reservedPools only if it is unreserved and the anchor is a safe standing
     * spot for this observer.
     */
    private static boolean tryReservePool(
            ServerLevel level,
            Session session,
            DreamspaceEncounter.DystopianStudioEncounter config,
            DreamspaceObserverEntity observer,
            int index
    ) {
        Vec3 pos = config.poolAnchors().get(index).pos();
        if (session.reservedPools.contains(index)
                || !isSafeStandingPosition(level, observer, pos, config.partyBounds())) {
            return false;
        }

        session.reservedPools.add(index);
        return true;
    }

    /**
     * Set<Integer>.remove is given an int, which Java autoboxes, so the matching value is removed
     * rather than an element at that index. Both indices are set to -1 afterwards, so releasing
     * twice does nothing more.
     */
    private static void releaseActivity(Session session, PartyAgent agent) {
        if (agent.reservedSeat >= 0) {
            session.reservedSeats.remove(agent.reservedSeat);
        }
        if (agent.reservedPool >= 0) {
            session.reservedPools.remove(agent.reservedPool);
        }

        agent.reservedSeat = -1;
        agent.reservedPool = -1;
        agent.atAnchor = false;
        if (agent.observer != null && !agent.observer.m_213877_()) {
            agent.observer.setSittingPose(false);
        }
    }

    /**
     * Tries up to 64 random columns within the bounds' x and z range and scans each column upward
     * from min y + 1. A height is rejected if it is unsafe, if it lies within 1 block horizontally
     * of another live party observer, or if it lies within 1 block of any seat, approach point or
     * pool anchor. Rejection moves on to the next height in the same column. Returns null when all
     * 64 columns fail.
     */
    private static Vec3 findRoamTarget(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            DreamspaceObserverEntity observer,
            Session session
    ) {
        DreamspaceEncounter.BlockBounds bounds = config.partyBounds();
        DreamspaceObserverEntity collisionProbe = observer;

        for (int attempt = 0; attempt < 64; attempt++) {
            int x = Mth.m_216271_(level.f_46441_, bounds.min().m_123341_(), bounds.max().m_123341_());
            int z = Mth.m_216271_(level.f_46441_, bounds.min().m_123343_(), bounds.max().m_123343_());
            for (int y = bounds.min().m_123342_() + 1; y <= bounds.max().m_123342_(); y++) {
                Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
                if (!isSafeStandingPosition(level, collisionProbe, candidate, bounds)) {
                    continue;
                }

                boolean occupied = session.party.stream()
                        .map(agent -> agent.observer)
                        .filter(entity -> entity != null && entity != observer && !entity.m_213877_())
                        .anyMatch(entity -> horizontalDistance(entity.m_20182_(), candidate) < 1.0);
                boolean activityAnchor = session.seats.stream()
                        .anyMatch(seat -> horizontalDistance(seat.approachPos(), candidate) < 1.0
                                || horizontalDistance(seat.seatedPos(), candidate) < 1.0)
                        || config.poolAnchors().stream().anyMatch(anchor -> horizontalDistance(anchor.pos(), candidate) < 1.0);
                if (!occupied && !activityAnchor) {
                    return candidate;
                }
            }
        }

        return null;
    }

    private static boolean isSafeStandingPosition(
            ServerLevel level,
            DreamspaceObserverEntity observer,
            Vec3 pos,
            DreamspaceEncounter.BlockBounds bounds
    ) {
        // Keep candidates inside the party bounds with headroom for a full-height observer.
        if (pos.m_7096_() < bounds.min().m_123341_() + 0.3
                || pos.m_7096_() > bounds.max().m_123341_() + 0.7
                || pos.m_7098_() < bounds.min().m_123342_()
                || pos.m_7098_() + 1.8 > bounds.max().m_123342_() + 1.0
                || pos.m_7094_() < bounds.min().m_123343_() + 0.3
                || pos.m_7094_() > bounds.max().m_123343_() + 0.7) {
            return false;
        }

        // Besides the bounds, the block just under the feet must pass m_60783_ for its upward
        // face, and the feet and head blocks must have shapes that pass m_83281_. A 0.01 offset
        // makes the support test use the block below even when pos sits exactly on a block
        // boundary.
        BlockPos feet = BlockPos.m_274446_(pos);
        BlockPos support = BlockPos.m_274561_(pos.m_7096_(), pos.m_7098_() - 0.01, pos.m_7094_());
        if (!level.m_8055_(support).m_60783_(level, support, Direction.UP)) {
            return false;
        }
        if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()) {
            return false;
        }

        BlockPos head = feet.m_7494_();
        if (!level.m_8055_(head).m_60812_(level, head).m_83281_()) {
            return false;
        }

        // With no probe entity, which only happens while spawning, the block checks alone decide.
        if (observer == null) {
            return true;
        }

        // The observer's box is shifted by the distance from its current position to pos, then
        // tested against the level with the observer itself left out.
        AABB targetBox = observer.m_20191_().m_82383_(pos.m_82546_(observer.m_20182_()));
        return level.m_45756_(observer, targetBox);
    }

    /**
     * Moves only in x and z; the target's y is ignored. The step length is the smaller of speed
     * and remaining distance, so the agent never overshoots. With speed 0.2 and 0.3 blocks left it
     * moves 0.2, and on the next tick the 0.1 left is within ARRIVAL_DISTANCE. Returns true only
     * when the agent is within arrival range. stuckTicks counts consecutive ticks without
     * measurable progress and resets on any real movement.
     */
    private static boolean moveToward(
            PartyAgent agent,
            Vec3 target,
            double speed,
            DreamspaceEncounter.BlockBounds bounds
    ) {
        DreamspaceObserverEntity observer = agent.observer;
        Vec3 delta = new Vec3(target.m_7096_() - observer.m_20185_(), 0.0, target.m_7094_() - observer.m_20189_());
        double distance = delta.m_82553_();
        if (distance <= ARRIVAL_DISTANCE) {
            observer.m_20256_(Vec3.f_82478_);
            agent.stuckTicks = 0;
            return true;
        }

        Vec3 step = delta.m_82541_().m_82490_(Math.min(speed, distance));
        Vec3 before = observer.m_20182_();
        observer.m_20256_(step);
        observer.m_6478_(MoverType.SELF, step);

        // The yaw follows the step direction with zero pitch, using the same atan2(-x, z)
        // convention as the glance.
        float yaw = (float) Math.toDegrees(Math.atan2(-step.m_7096_(), step.m_7094_()));
        setObserverRotation(observer, yaw, 0.0F);
        // The clamp runs after the move, so a collision push-out cannot leave the observer outside
        // the bounds. The progress check below measures the position after clamping.
        keepInsidePartyBounds(observer, bounds);

        double movedSqr = horizontalDistanceSqr(before, observer.m_20182_());
        if (movedSqr <= MIN_MOVE_DISTANCE_SQR) {
            agent.stuckTicks++;
            return false;
        }

        agent.stuckTicks = 0;
        return horizontalDistance(observer.m_20182_(), target) <= ARRIVAL_DISTANCE;
    }

    /**
     * x and z are limited to min + 0.3 through max + 0.7, so an entity 0.6 wide centred there
     * stays inside the outer blocks. y is limited so the full entity height fits under max + 1.
     * With max x 10 the largest x is 10.7. The position is written only if one of the values
     * changed.
     */
    private static void keepInsidePartyBounds(
            DreamspaceObserverEntity observer,
            DreamspaceEncounter.BlockBounds bounds
    ) {
        double x = Mth.m_14008_(observer.m_20185_(), bounds.min().m_123341_() + 0.3, bounds.max().m_123341_() + 0.7);
        double y = Mth.m_14008_(observer.m_20186_(), bounds.min().m_123342_(), bounds.max().m_123342_() + 1.0 - observer.m_20206_());
        double z = Mth.m_14008_(observer.m_20189_(), bounds.min().m_123343_() + 0.3, bounds.max().m_123343_() + 0.7);

        if (x != observer.m_20185_() || y != observer.m_20186_() || z != observer.m_20189_()) {
            observer.m_6034_(x, y, z);
        }
    }

    /**
     * A player is queued at most once per session while they remain in triggeredPlayers. The
     * presence message is sent only at the moment of queueing, not on every tick spent inside the
     * tree bounds.
     */
    private static void queueNewFinales(
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            List<ServerPlayer> participants
    ) {
        for (ServerPlayer player : participants) {
            UUID playerId = player.m_20148_();
            if (player.m_6084_()
                    && !player.m_5833_()
                    && !session.triggeredPlayers.contains(playerId)
                    && contains(config.treeBounds(), player.m_20182_())) {
                session.triggeredPlayers.add(playerId);
                session.queuedPlayers.addLast(playerId);
                player.f_8906_.m_9829_(new ClientboundSystemChatPacket(Component.m_237113_(config.presenceMessage()), true));
            }
        }
    }

    /**
     * Queued players who no longer pass isValidFinalePlayer are removed from the queue and from
     * triggeredPlayers, so they can trigger again on return. An invalid active player also ends
     * the finale run through startReset.
     */
    private static void removeInvalidQueuedPlayers(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            Session session
    ) {
        Iterator<UUID> queuedIterator = session.queuedPlayers.iterator();
        while (queuedIterator.hasNext()) {
            UUID playerId = queuedIterator.next();
            if (isValidFinalePlayer(server, dimension, playerId)) {
                continue;
            }

            queuedIterator.remove();
            session.triggeredPlayers.remove(playerId);
        }

        if (session.activePlayerId != null && !isValidFinalePlayer(server, dimension, session.activePlayerId)) {
            session.triggeredPlayers.remove(session.activePlayerId);
            session.activePlayerId = null;
            session.startReset();
        }
    }

    /**
     * Runs the finale state machine. IDLE advances to WAITING_TO_RELOCATE, which moves unseen to
     * the reveal point. DORMANT waits to be looked at, WINDUP counts down, and PROJECTILE waits
     * for the potion to land. Any failure goes to RETRY, which throws again. A completed run goes
     * to RESETTING, which walks home unseen and ends in IDLE.
     */
    private static void tickFinale(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            List<ServerPlayer> participants
    ) {
        // The finale pauses when finaleObserverIndex is out of range or the observer is missing,
        // until maintainEntities respawns it.
        DreamspaceObserverEntity observer = finaleObserver(config, session);
        if (observer == null || observer.m_213877_()) {
            return;
        }

        // RESETTING is handled before the queue is read, so the next player is taken only after
        // the observer is back home.
        if (session.finaleState == FinaleState.RESETTING) {
            tickReset(config, session, participants, observer);
            return;
        }

        if (session.activePlayerId == null) {
            session.activePlayerId = pollNextValidPlayer(level.m_7654_(), level.m_46472_(), session);
            if (session.activePlayerId == null) {
                session.finaleState = FinaleState.IDLE;
                return;
            }

            session.finaleState = FinaleState.WAITING_TO_RELOCATE;
        }

        // If the active player can no longer be found on the server, the run is cancelled and the
        // observer resets.
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(session.activePlayerId);
        if (target == null) {
            session.activePlayerId = null;
            session.startReset();
            return;
        }

        switch (session.finaleState) {
            // An IDLE state with an active player, as left by maintainEntities or the reset, only
            // advances here; the move happens on the next tick.
            case IDLE -> session.finaleState = FinaleState.WAITING_TO_RELOCATE;
            case WAITING_TO_RELOCATE -> {
                DreamspaceEncounter.ObserverSpawn home = config.counterSpawns().get(config.finaleObserverIndex());
                // The observer moves only when no participant can see it, its home counter or the
                // reveal point.
                if (!canRelocateUnseen(level, participants, observer, home.pos(), config.revealPos(), config.sightDotThreshold())) {
                    return;
                }

                setObserverPosition(observer, config.revealPos(), config.revealYaw(), config.revealPitch());
                observer.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                observer.m_20256_(Vec3.f_82478_);
                session.finaleState = FinaleState.DORMANT;
            }

            case DORMANT -> {
                observer.m_20256_(Vec3.f_82478_);
                // The potion appears only once the target is looking at the observer and has line
                // of sight, so the reveal happens in view.
                if (!isInPlayerSight(target, observer, config.sightDotThreshold())) {
                    return;
                }

                facePosition(observer, target.m_146892_());
                observer.m_8061_(EquipmentSlot.MAINHAND, createPurplePotion());
                session.countdownTicks = config.windupTicks();
                session.finaleState = FinaleState.WINDUP;
            }

            case WINDUP -> {
                observer.m_20256_(Vec3.f_82478_);
                // The counter is decremented before it is tested. With windupTicks 3 the potion is
                // thrown on the third WINDUP tick: 3→2, 2→1, 1→0 throw. With 0 it is thrown on the
                // first tick.
                if (session.countdownTicks > 0) {
                    session.countdownTicks--;
                }
                if (session.countdownTicks > 0) {
                    return;
                }

                throwPotion(level, config, session, observer, target);
            }

            case PROJECTILE -> tickProjectile(level, config, session, observer, target);
            // Works like WINDUP but starts from retryTicks. It throws at the same target again,
            // without going back through DORMANT.
            case RETRY -> {
                observer.m_20256_(Vec3.f_82478_);
                if (session.countdownTicks > 0) {
                    session.countdownTicks--;
                }
                if (session.countdownTicks > 0) {
                    return;
                }

                throwPotion(level, config, session, observer, target);
            }

            default -> {
            }
        }
    }

    /**
     * Aims from the potion's start toward a point 1.1 below the target's eye. An extra 0.2 per
     * block of horizontal distance is added to the vertical component to make the arc. For a
     * target 10 blocks away with a dy of -0.5, the y component is -0.5 + 2.0 = 1.5.
     */
    private static void throwPotion(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            DreamspaceObserverEntity observer,
            ServerPlayer target
    ) {
        facePosition(observer, target.m_146892_());
        ItemStack potionStack = createPurplePotion();
        observer.m_8061_(EquipmentSlot.MAINHAND, potionStack);
        observer.m_21011_(InteractionHand.MAIN_HAND, true);

        ThrownPotion potion = new ThrownPotion(level, observer);
        potion.m_37446_(potionStack);

        double dx = target.m_20185_() - potion.m_20185_();
        double dz = target.m_20189_() - potion.m_20189_();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        double dy = target.m_20188_() - 1.1 - potion.m_20186_();
        potion.m_6686_(dx, dy + horizontalDistance * 0.2, dz, 0.75F, 0.0F);

        // If the level refuses the potion entity, the observer keeps it in hand and the throw is
        // repeated after retryTicks.
        if (!level.m_7967_(potion)) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        observer.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        session.projectile = potion;
        session.projectileTicks = 0;
        session.finaleState = FinaleState.PROJECTILE;
    }

    /**
     * Waits while the potion exists and has been tracked for 100 ticks or fewer. It times out on
     * tick 101 only if the potion is still in the world. A potion that vanished counts as landed,
     * and its last position is used as the impact point.
     */
    private static void tickProjectile(
            ServerLevel level,
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            DreamspaceObserverEntity observer,
            ServerPlayer target
    ) {
        ThrownPotion projectile = session.projectile;
        if (projectile == null) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        session.projectileTicks++;
        boolean timedOut = !projectile.m_213877_() && session.projectileTicks > PROJECTILE_TIMEOUT_TICKS;
        if (!projectile.m_213877_() && !timedOut) {
            return;
        }

        // The position is read before a timed-out potion is discarded.
        Vec3 impactPos = projectile.m_20182_();
        if (timedOut) {
            projectile.m_146870_();
        }
        session.projectile = null;

        if (timedOut) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        // The target's box must touch a box reaching 4 blocks horizontally and 2 vertically around
        // the impact, and the impact must be within 4 blocks (16 squared) of the target's
        // position. Either miss leads to a retry.
        boolean targetInSplash = target.m_20191_().m_82381_(new AABB(impactPos, impactPos).m_82377_(4.0, 2.0, 4.0))
                && impactPos.m_82557_(target.m_20182_()) < 16.0;
        if (!targetInSplash) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        // The effect lasts nauseaTicks at amplifier 0 with the observer as source. The run
        // succeeds only if the target is then found to have the effect.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19604_, config.nauseaTicks(), 0), observer);
        if (!target.m_21023_(MobEffects.f_19604_)) {
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
            return;
        }

        // The session is set to the completed outcome before the return call. If
        // returnFromDreamspace reports false, the same player is restored and another throw
        // follows after retryTicks. On success the player stays in triggeredPlayers, so they do
        // not trigger the finale again in this session.
        UUID completedPlayer = target.m_20148_();
        session.activePlayerId = null;
        session.finaleState = FinaleState.RESETTING;
        if (!RealitySlipManager.returnFromDreamspace(target)) {
            session.activePlayerId = completedPlayer;
            session.countdownTicks = config.retryTicks();
            session.finaleState = FinaleState.RETRY;
        }
    }

    /**
     * The observer returns home only when no participant can see it, its current spot or its home.
     * It ends empty-handed and IDLE, ready for the next queued player.
     */
    private static void tickReset(
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session,
            List<ServerPlayer> participants,
            DreamspaceObserverEntity observer
    ) {
        DreamspaceEncounter.ObserverSpawn home = config.counterSpawns().get(config.finaleObserverIndex());
        if (!canRelocateUnseen((ServerLevel) observer.m_9236_(), participants, observer, observer.m_20182_(), home.pos(), config.sightDotThreshold())) {
            return;
        }

        setObserverPosition(observer, home.pos(), home.yaw(), home.pitch());
        observer.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        observer.m_20256_(Vec3.f_82478_);
        session.finaleState = FinaleState.IDLE;
    }

    /**
     * A player blocks the move if they can see the observer itself, or a point 0.9 above either
     * the current position or the destination. Players that fail m_6084_ or pass m_5833_ are
     * ignored. With no eligible participants the move is always allowed.
     */
    private static boolean canRelocateUnseen(
            ServerLevel level,
            List<ServerPlayer> participants,
            DreamspaceObserverEntity observer,
            Vec3 currentPos,
            Vec3 destination,
            double sightDotThreshold
    ) {
        for (ServerPlayer player : participants) {
            if (!player.m_6084_() || player.m_5833_()) {
                continue;
            }

            if (isInPlayerSight(player, observer, sightDotThreshold)
                    || isPositionInPlayerSight(level, player, currentPos.m_82520_(0.0, 0.9, 0.0), sightDotThreshold)
                    || isPositionInPlayerSight(level, player, destination.m_82520_(0.0, 0.9, 0.0), sightDotThreshold)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tests from the player's eye to the centre of the observer's box. Since && binds tighter than
     * ||, the observer counts as seen if it is within 0.01 blocks (0.0001 squared), or if it is
     * both inside the view cone and passes m_142582_. A threshold of 0.5 is a cone of 60° around
     * the look direction, because cos 60° = 0.5.
     */
    private static boolean isInPlayerSight(
            ServerPlayer player,
            DreamspaceObserverEntity observer,
            double sightDotThreshold
    ) {
        Vec3 toObserver = observer.m_20191_().m_82399_().m_82546_(player.m_146892_());
        return toObserver.m_82556_() <= 0.0001
                || player.m_20154_().m_82541_().m_82526_(toObserver.m_82541_()) >= sightDotThreshold
                && player.m_142582_(observer);
    }

    /**
     * After the view-cone test, casts a ray from the eye to the point against block colliders,
     * ignoring fluids. The point counts as visible if nothing is hit, or if the hit lands within
     * 0.5 blocks of it (0.25 squared), so a surface right at the point does not hide it.
     */
    private static boolean isPositionInPlayerSight(
            ServerLevel level,
            ServerPlayer player,
            Vec3 target,
            double sightDotThreshold
    ) {
        Vec3 eye = player.m_146892_();
        Vec3 delta = target.m_82546_(eye);
        if (delta.m_82556_() <= 0.0001) {
            return true;
        }

        if (player.m_20154_().m_82541_().m_82526_(delta.m_82541_()) < sightDotThreshold) {
            return false;
        }

        HitResult hit = level.m_45547_(new ClipContext(
                eye,
                target,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82557_(target) <= 0.25;
    }

    private static DreamspaceObserverEntity finaleObserver(
            DreamspaceEncounter.DystopianStudioEncounter config,
            Session session
    ) {
        return config.finaleObserverIndex() >= 0 && config.finaleObserverIndex() < session.counterObservers.size()
                ? session.counterObservers.get(config.finaleObserverIndex())
                : null;
    }

    /**
     * Takes players in first-in, first-out order. Invalid ones are dropped and removed from
     * triggeredPlayers, so they can trigger again later. Returns null once the queue is empty.
     */
    private static UUID pollNextValidPlayer(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            Session session
    ) {
        while (!session.queuedPlayers.isEmpty()) {
            UUID playerId = session.queuedPlayers.removeFirst();
            if (isValidFinalePlayer(server, dimension, playerId)) {
                return playerId;
            }

            session.triggeredPlayers.remove(playerId);
        }

        return null;
    }

    /**
     * A player is valid only if they are online, pass m_6084_, fail m_5833_ and are in this
     * dimension.
     */
    private static boolean isValidFinalePlayer(
            MinecraftServer server,
            ResourceKey<Level> dimension,
            UUID playerId
    ) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        return player != null
                && player.m_6084_()
                && !player.m_5833_()
                && player.m_284548_().m_46472_().equals(dimension);
    }

    /**
     * The entity is fully set up, including position, three boolean flags and appearance, before
     * it is added. Returns null when the level refuses it, and callers treat null as "retry
     * later".
     */
    private static DreamspaceObserverEntity spawnObserver(
            ServerLevel level,
            DreamspaceEncounter.ObserverSpawn spawn,
            DreamspaceObserverEntity.Appearance appearance
    ) {
        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        setObserverPosition(observer, spawn.pos(), spawn.yaw(), spawn.pitch());
        observer.m_20242_(true);
        observer.m_20225_(true);
        observer.m_20331_(true);
        observer.setAppearance(appearance);
        return level.m_7967_(observer) ? observer : null;
    }

    /**
     * The position and rotation are applied through m_7678_, then all yaw fields are set again so
     * body and head match.
     */
    private static void setObserverPosition(DreamspaceObserverEntity observer, Vec3 pos, float yaw, float pitch) {
        observer.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), yaw, pitch);
        setObserverRotation(observer, yaw, pitch);
    }

    private static void setObserverRotation(DreamspaceObserverEntity observer, float yaw, float pitch) {
        observer.m_146922_(yaw);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(pitch);
    }

    /**
     * Aims from the observer's eye, using the same yaw and pitch formulas as the counter glance.
     */
    private static void facePosition(DreamspaceObserverEntity observer, Vec3 target) {
        Vec3 delta = target.m_82546_(observer.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.m_7096_(), delta.m_7094_()));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.m_7098_(), delta.m_165924_()));
        setObserverRotation(observer, yaw, pitch);
    }

    /**
     * Each call builds a new stack, tinted by writing the CustomPotionColor integer into the
     * stack's tag.
     */
    private static ItemStack createPurplePotion() {
        ItemStack stack = new ItemStack(Items.f_42736_);
        stack.m_41784_().m_128405_("CustomPotionColor", PURPLE_POTION_COLOR);
        return stack;
    }

    private static int randomDuration(RandomSource random, int minimum, int maximum) {
        if (maximum <= minimum) {
            return minimum;
        }

        // An exponent below one biases durations toward the longer end of the range.
        double longBiasedProgress = Math.pow(random.m_188500_(), 0.65);
        // With a range of 100 to 200 and a draw of 0.5, 0.5^0.65 ≈ 0.637, so the result is 100 +
        // round(63.7) = 164. A linear mapping would give 150. A maximum at or below the minimum
        // returns the minimum.
        return minimum + (int) Math.round((maximum - minimum) * longBiasedProgress);
    }

    /**
     * The bounds cover whole blocks, so the max side is exclusive at max + 1. With min 0 and max 2
     * this is 0 ≤ v < 3.
     */
    private static boolean contains(DreamspaceEncounter.BlockBounds bounds, Vec3 pos) {
        return pos.m_7096_() >= bounds.min().m_123341_() && pos.m_7096_() < bounds.max().m_123341_() + 1.0
                && pos.m_7098_() >= bounds.min().m_123342_() && pos.m_7098_() < bounds.max().m_123342_() + 1.0
                && pos.m_7094_() >= bounds.min().m_123343_() && pos.m_7094_() < bounds.max().m_123343_() + 1.0;
    }

    /**
     * Integer division truncates toward zero, so min x -3 and max x 0 give -1, not -2.
     */
    private static BlockPos centerOf(DreamspaceEncounter.BlockBounds bounds) {
        return new BlockPos(
                (bounds.min().m_123341_() + bounds.max().m_123341_()) / 2,
                (bounds.min().m_123342_() + bounds.max().m_123342_()) / 2,
                (bounds.min().m_123343_() + bounds.max().m_123343_()) / 2
        );
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        return Math.sqrt(horizontalDistanceSqr(first, second));
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.m_7096_() - second.m_7096_();
        double dz = first.m_7094_() - second.m_7094_();
        return dx * dx + dz * dz;
    }

    private static List<ServerPlayer> playersInDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        return server.m_6846_().m_11314_().stream()
                .filter(player -> player.m_284548_().m_46472_().equals(dimension))
                .toList();
    }

    private static boolean hasPlayerInDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        return server.m_6846_().m_11314_().stream()
                .anyMatch(player -> player.m_284548_().m_46472_().equals(dimension));
    }

    /**
     * The same encounter id in two dimensions gets two independent sessions.
     */
    private record SessionKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    /**
     * The seated point is on the stair, the approach point is the standing block an agent walks to
     * and steps back onto, and yaw is the seated facing.
     */
    private record SeatAnchor(Vec3 seatedPos, Vec3 approachPos, float yaw) {
    }

    private enum PartyActivity {
        ROAM,
        SIT,
        POOL
    }

    private enum CounterGlancePhase {
        IDLE,
        TURNING,
        HOLDING,
        RETURNING
    }

    private enum FinaleState {
        IDLE,
        WAITING_TO_RELOCATE,
        DORMANT,
        WINDUP,
        PROJECTILE,
        RETRY,
        RESETTING
    }

    /**
     * reservedSeat and reservedPool use -1 for none. At most one is set after chooseNextActivity,
     * and releaseActivity clears both. atAnchor turns true only after snapping onto a seat or pool
     * anchor, and it decides whether an agent counts toward the pool minimum.
     */
    private static final class PartyAgent {
        private DreamspaceObserverEntity observer;
        private PartyActivity activity;
        private PartyActivity previousActivity;
        private Vec3 target;
        private int activityTicksRemaining;
        private int stuckTicks;
        private int reservedSeat = -1;
        private int reservedPool = -1;
        private boolean atAnchor;
    }

    /**
     * playerNearby holds last tick's answer, so a new approach can be detected as a change;
     * phaseTicks counts ticks inside the current phase.
     */
    private static final class CounterGlanceState {
        private CounterGlancePhase phase = CounterGlancePhase.IDLE;
        private int phaseTicks;
        private boolean playerNearby;

        private void reset() {
            phase = CounterGlancePhase.IDLE;
            phaseTicks = 0;
            playerNearby = false;
        }
    }

    /**
     * reservedSeats holds indices into seats, and reservedPools holds indices into the config's
     * pool anchors. counterObservers and counterGlances line up with counterSpawns by index.
     * queuedPlayers keeps trigger order, while triggeredPlayers blocks repeat triggers until the
     * player is removed.
     */
    private static final class Session {
        private final List<PartyAgent> party = new ArrayList<>();
        private final List<SeatAnchor> seats = new ArrayList<>();
        private final Set<Integer> reservedSeats = new HashSet<>();
        private final Set<Integer> reservedPools = new HashSet<>();
        private final List<DreamspaceObserverEntity> counterObservers = new ArrayList<>();
        private final List<CounterGlanceState> counterGlances = new ArrayList<>();
        private final ArrayDeque<UUID> queuedPlayers = new ArrayDeque<>();
        private final Set<UUID> triggeredPlayers = new HashSet<>();

        private boolean initialized;
        /**
         * Starts at Long.MIN_VALUE so the first real game time never matches and the first tick
         * always runs.
         */
        private long lastTick = Long.MIN_VALUE;
        private UUID activePlayerId;
        private FinaleState finaleState = FinaleState.IDLE;
        private int countdownTicks;
        private ThrownPotion projectile;
        private int projectileTicks;

        /**
         * Drops any potion still in flight so it cannot count toward the next run, then lets
         * tickReset walk the observer home.
         */
        private void startReset() {
            discardProjectile();
            finaleState = FinaleState.RESETTING;
        }

        private void discardProjectile() {
            if (projectile != null && !projectile.m_213877_()) {
                projectile.m_146870_();
            }

            projectile = null;
            projectileTicks = 0;
        }

        /**
         * Discards all live entities owned by the session and empties every collection. Setting
         * initialized to false makes ensureInitialized rebuild everything if the session is ticked
         * again.
         */
        private void discardAll() {
            discardProjectile();
            for (PartyAgent agent : party) {
                if (agent.observer != null && !agent.observer.m_213877_()) {
                    agent.observer.m_146870_();
                }
            }

            for (DreamspaceObserverEntity observer : counterObservers) {
                if (observer != null && !observer.m_213877_()) {
                    observer.m_146870_();
                }
            }

            party.clear();
            counterObservers.clear();
            counterGlances.clear();
            seats.clear();
            reservedSeats.clear();
            reservedPools.clear();
            queuedPlayers.clear();
            triggeredPlayers.clear();
            activePlayerId = null;
            initialized = false;
        }
    }
}
