/*
 * Runs a scripted, multi-night encounter on the server for one dreamspace dimension, keeping one
 * shared Session per dimension and encounter id in a static map. Each player tick calls tick,
 * which advances the session at most once per game tick: first a gathering wait, then a timeline
 * whose elapsed tick count drives time-of-day overrides, night phases, window reveals, an attack
 * night, a finale jumpscare, the impact hit and the return of players. On each night tick, players
 * are clustered by horizontal distance and shared enclosure into ObserverGroups, which are matched
 * to the previous tick's groups so their observer entities persist; unmatched groups retire out of
 * sight. Groups find a house site (enclosed room, patrol ring, reveal window, break-in entry) by
 * scanning blocks around their players, and their agents act as scripted leader, reveal crowd or
 * ambient searchers. tickOrphaned, clear and the clearPlayer overloads tear state down and send
 * stop packets to the clients involved.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceEnvironmentManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class InstantLnEncounterFlow {
    /**
     * Phase codes returned by nightPhaseAt and kept in Session.nightPhase; any change between them
     * makes reconcileNightPhase discard every group and streetlight observer.
     */
    static final int PHASE_DAYLIGHT = 0;
    static final int PHASE_FIRST_NIGHT = 1;
    static final int PHASE_SECOND_NIGHT = 2;
    static final int PHASE_ATTACK_NIGHT = 3;
    /**
     * Number of consecutive blocked movement ticks after which a patrolling or door-bound agent
     * gives up on its current target.
     */
    private static final int STUCK_REPOSITION_TICKS = 20;
    /**
     * Counter limit for re-resolving a group's house site in tickObserverGroups; matched groups
     * have the counter set to this value so the next check fires at once.
     */
    private static final int HOUSE_REFRESH_TICKS = 20;
    /**
     * Ticks an ambient searcher keeps heading for the last spot it saw its target; the
     * pre-decrement in tickAmbientLastSeen gives 39 movement ticks from a value of 40.
     */
    private static final int AMBIENT_LAST_SEEN_TICKS = 40;
    private static final int AMBIENT_ATTACK_COOLDOWN_TICKS = 20;
    /**
     * Consecutive enclosed ticks a player needs before the one-shot alert sound can play for that
     * player again.
     */
    private static final int EXPOSURE_REARM_TICKS = 20;
    /**
     * Door stares last a random whole number of ticks between these two bounds, both inclusive.
     */
    private static final int DOOR_STARE_MIN_TICKS = 20;
    private static final int DOOR_STARE_MAX_TICKS = 40;
    static final int FIRST_REVEAL_TURN_TICKS = 5;
    static final int SECOND_REVEAL_GLASS_BREAK_DELAY_TICKS = 4;
    /**
     * Cap on flood-filled cells in findEnclosedInterior; a fill that grows past it is treated as
     * open space rather than a room.
     */
    private static final int MAX_INTERIOR_CELLS = 512;
    /**
     * Horizontal leash from the house site centre; a patrolling searcher farther than this and
     * unseen by every member is teleported back.
     */
    private static final double MAX_CHASE_DISTANCE = 24.0;
    /**
     * Minimum horizontal gap between any member and a spawn candidate; SPAWN_MAX_DISTANCE only
     * feeds the outer ring radius of findOffscreenSpawn.
     */
    private static final double SPAWN_MIN_DISTANCE = 8.0;
    private static final double SPAWN_MAX_DISTANCE = 12.0;
    /**
     * Horizontal distance in blocks at which an agent counts as having reached its target.
     */
    private static final double ARRIVAL_DISTANCE = 0.55;
    /**
     * Squared horizontal displacement below which a move attempt counts as stuck: 0.0004 means
     * less than 0.02 blocks moved.
     */
    private static final double MIN_MOVE_DISTANCE_SQR = 0.0004;
    /**
     * Cosine threshold for a player's view cone: a dot product of 0.2 or more, about 78 degrees
     * either side of the look direction, counts as in view.
     */
    private static final double VIEW_CONE_DOT = 0.2;
    /**
     * A window block counts as eye level when its centre is within this many blocks of the
     * player's eye height.
     */
    private static final double MAX_REVEAL_EYE_DELTA = 0.85;
    /**
     * Cosine threshold for an ambient searcher's sight: within about 60 degrees either side of its
     * horizontal look direction.
     */
    private static final double AMBIENT_SIGHT_DOT = 0.5;
    private static final double DOOR_INSPECTION_CHANCE = 0.25;

    /**
     * One session per dimension and encounter id; entries are created lazily by tick and removed
     * only by tickOrphaned and clear.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

    private InstantLnEncounterFlow() {
    }

    /**
     * Entry point called per player per tick; returns early when the encounter has no scripted
     * configuration, when another player already advanced this game tick, or while gathering.
     */
    public static void tick(ServerPlayer player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.InstantLnEncounter config = encounter.instantLn().orElse(null);
        if (config == null) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SessionKey key = new SessionKey(level.m_46472_(), encounter.id());
        // The session is created on the first call for this key, so sessionId and every timestamp
        // start fresh for that key.
        Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
        long gameTime = level.m_46467_();
        // Every player in the dimension calls in; advance the shared session once per game tick.
        if (session.lastTick == gameTime) {
            return;
        }
        session.lastTick = gameTime;

        // admitPlayers runs before the retainAll so that newcomers receive their music and finale
        // setup this tick; players who left are dropped from participants without any stop packet
        // here.
        List<ServerPlayer> activePlayers = activePlayers(player.m_20194_(), key.dimension());
        admitPlayers(level, config, session, activePlayers);
        session.participants.retainAll(activePlayers.stream().map(Entity::m_20148_).toList());
        // With no active players nothing further advances, but the gather and timeline start times
        // remain, so elapsed time keeps counting from game time.
        if (activePlayers.isEmpty()) {
            return;
        }

        // The gathering clock starts on the first tick any active player is present, not when the
        // session object was made.
        if (session.gatherStartGameTime == Long.MIN_VALUE) {
            session.gatherStartGameTime = gameTime;
        }
        if (session.timelineStartGameTime == Long.MIN_VALUE) {
            // During gathering only the first time cue's day time is forced, once;
            // config.timeCues() must therefore be non-empty.
            if (!session.gatheringDayApplied) {
                session.gatheringDayApplied = true;
                DreamspaceEnvironmentManager.setRuntimeTimeOverride(
                    player.m_20194_(), key.dimension(), config.timeCues().get(0).dayTime()
                );
            }
            // For example, with gatherTicks 100 and gathering starting at game time 1000, ticks
            // 1000 to 1099 return here and the timeline starts at 1100 with elapsed 0 on that same
            // tick.
            if (gameTime - session.gatherStartGameTime < config.gatherTicks()) {
                return;
            }
            startTimeline(level, config, session, activePlayers);
        }

        tickTimeline(level, config, session, activePlayers, elapsedTicks(session, gameTime));
    }

    /**
     * Drops every session whose dimension world is no longer loaded, whose loaded world no longer
     * lists the encounter id, or that has no living non-spectator player in its dimension; cleanup
     * notifies any participants still online.
     */
    public static void tickOrphaned(MinecraftServer server) {
        Iterator<Map.Entry<SessionKey, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SessionKey, Session> entry = iterator.next();
            SessionKey key = entry.getKey();
            boolean correctWorldLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
                .map(world -> containsEncounter(world, key.encounterId()))
                .orElse(false);
            if (correctWorldLoaded && hasActivePlayer(server, key.dimension())) {
                continue;
            }

            // Removal goes through the iterator so the map can be edited while it is being walked.
            cleanupSession(server, key, entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Detaches one player from every session: stop packets and restored music go only to sessions
     * that still listed the player as a participant, while pending returns and group membership
     * are always cleared.
     */
    public static void clearPlayer(ServerPlayer player) {
        for (Session session : SESSIONS.values()) {
            if (session.participants.remove(player.m_20148_())) {
                DreamshiftNetwork.sendScriptedSoundtrackStop(player, session.sessionId);
                DreamshiftNetwork.sendInstantLnJumpscareStop(player, session.sessionId);
                DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
            }
            session.pendingReturns.remove(player.m_20148_());
            // Groups left without members are discarded along with their entities.
            removePlayerFromGroups(session, player.m_20148_());
        }
    }

    public static void clearPlayer(UUID playerId) {
        for (Session session : SESSIONS.values()) {
            // No player object to notify here; only the session state is dropped.
            session.participants.remove(playerId);
            session.pendingReturns.remove(playerId);
            removePlayerFromGroups(session, playerId);
        }
    }

    /**
     * Cleans up every session, then empties the map; cleanupSession itself never removes map
     * entries.
     */
    public static void clear(MinecraftServer server) {
        for (Map.Entry<SessionKey, Session> entry : SESSIONS.entrySet()) {
            cleanupSession(server, entry.getKey(), entry.getValue());
        }
        SESSIONS.clear();
    }

    /**
     * Clusters positions without enclosure constraints by passing an empty enclosure map, so every
     * pair is compatible and only distance matters.
     */
    static List<Set<UUID>> connectedComponents(Map<UUID, Vec3> positions, double radius) {
        return connectedComponents(positions, radius, Map.of());
    }

    /**
     * Breadth-first search over players: two players are linked when their horizontal distance is
     * within radius and shareScriptedObserver accepts them, and clusters are the transitively
     * linked sets. For example, with radius 6 and players at x 0, 5 and 10, all three form one
     * component even though the outer two are 10 apart. Roots follow the iteration order of
     * positions, so a LinkedHashMap input gives stable component order.
     */
    static List<Set<UUID>> connectedComponents(
        Map<UUID, Vec3> positions,
        double radius,
        Map<UUID, ?> enclosures
    ) {
        double radiusSqr = radius * radius;
        Set<UUID> unvisited = new LinkedHashSet<>(positions.keySet());
        List<Set<UUID>> result = new ArrayList<>();
        while (!unvisited.isEmpty()) {
            UUID root = unvisited.iterator().next();
            // Removing candidates from unvisited when they are queued, not when dequeued, keeps
            // any id from entering two components or the queue twice.
            unvisited.remove(root);
            Set<UUID> component = new LinkedHashSet<>();
            ArrayDeque<UUID> queue = new ArrayDeque<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                UUID current = queue.removeFirst();
                component.add(current);
                Vec3 currentPos = positions.get(current);
                List<UUID> adjacent = unvisited.stream()
                    .filter(candidate -> shareScriptedObserver(current, candidate, enclosures))
                    .filter(candidate ->
                        horizontalDistanceSqr(currentPos, positions.get(candidate)) <= radiusSqr
                    )
                    .toList();
                for (UUID candidate : adjacent) {
                    unvisited.remove(candidate);
                    queue.addLast(candidate);
                }
            }
            result.add(component);
        }
        return result;
    }

    /**
     * Two players may share a cluster only when both are outside any enclosure, or both are inside
     * enclosures whose values are equal; a player inside and one outside never link.
     */
    private static boolean shareScriptedObserver(
        UUID first,
        UUID second,
        Map<UUID, ?> enclosures
    ) {
        boolean firstEnclosed = enclosures.containsKey(first);
        boolean secondEnclosed = enclosures.containsKey(second);
        if (firstEnclosed != secondEnclosed) {
            return false;
        }
        // The InteriorBounds values are records, so equality compares their coordinates, and two
        // players in the same flood-filled room match.
        return !firstEnclosed || enclosures.get(first).equals(enclosures.get(second));
    }

    /**
     * Greedy matching in component order: each component takes the unclaimed previous group with
     * the largest member overlap, ties going to the lower index because only a strictly larger
     * overlap replaces the best. Zero overlap yields -1. For example, previous groups {A,B} and
     * {C} with components {A} and {B,C}: {A} claims index 0 with overlap 1, then {B,C} can only
     * take index 1.
     */
    static List<Integer> matchComponents(
        List<Set<UUID>> previousGroups,
        List<Set<UUID>> components
    ) {
        Set<Integer> claimed = new HashSet<>();
        List<Integer> matches = new ArrayList<>(components.size());
        for (Set<UUID> component : components) {
            int bestIndex = -1;
            int bestOverlap = 0;
            for (int index = 0; index < previousGroups.size(); index++) {
                if (claimed.contains(index)) {
                    continue;
                }
                int candidateOverlap = overlap(previousGroups.get(index), component);
                if (candidateOverlap > bestOverlap) {
                    bestIndex = index;
                    bestOverlap = candidateOverlap;
                }
            }
            matches.add(bestIndex);
            if (bestIndex >= 0) {
                claimed.add(bestIndex);
            }
        }
        return matches;
    }

    /**
     * Returns the last cue whose tick is at or before elapsed, scanning in list order and stopping
     * at the first later cue, so cues must be sorted by tick; if elapsed is before every cue, the
     * first cue is still returned.
     */
    static DreamspaceEncounter.InstantLnTimeCue latestTimeCue(
        List<DreamspaceEncounter.InstantLnTimeCue> cues,
        int elapsed
    ) {
        DreamspaceEncounter.InstantLnTimeCue latest = cues.get(0);
        for (DreamspaceEncounter.InstantLnTimeCue cue : cues) {
            if (cue.tick() > elapsed) {
                break;
            }
            latest = cue;
        }
        return latest;
    }

    /**
     * Checks the three half-open windows in order, so if they overlapped the earlier night would
     * win; ticks outside all of them are daylight. For example, with first night 100 to 300,
     * elapsed 300 is already daylight again.
     */
    static int nightPhaseAt(
        int elapsed,
        int firstNightTick,
        int firstDawnTick,
        int secondNightTick,
        int secondDawnTick,
        int attackTick,
        int returnTick
    ) {
        if (elapsed >= firstNightTick && elapsed < firstDawnTick) {
            return PHASE_FIRST_NIGHT;
        }
        if (elapsed >= secondNightTick && elapsed < secondDawnTick) {
            return PHASE_SECOND_NIGHT;
        }
        if (elapsed >= attackTick && elapsed < returnTick) {
            return PHASE_ATTACK_NIGHT;
        }
        return PHASE_DAYLIGHT;
    }

    /**
     * Only the second night has a crowd: its total is drawn from minSize to maxSize inclusive with
     * a generator seeded by the group seed, so the same seed always gives the same size; every
     * other phase is a lone leader. Random.nextInt throws if maxSize is below minSize.
     */
    static CrowdPopulation populationForPhase(
        int phase,
        long seed,
        int minSize,
        int maxSize
    ) {
        if (phase != PHASE_SECOND_NIGHT) {
            return new CrowdPopulation(1, 1);
        }
        Random random = new Random(seed);
        int total = minSize + random.nextInt(maxSize - minSize + 1);
        return new CrowdPopulation(total, 1);
    }

    /**
     * Draws an ambient searcher count and how many of them are smileys. The seed is mixed with a
     * fixed constant so this draw is independent of populationForPhase for the same seed. For
     * example, total 5 with fractions 0.2 and 0.5 gives a smiley range of max(1, ceil 1.0) = 1 to
     * min(4, floor 2.5) = 2, so 1 or 2 smileys; at least one white always remains when total
     * exceeds 1.
     */
    static CrowdPopulation ambientPopulation(
        long seed,
        int minSize,
        int maxSize,
        double minSmileyFraction,
        double maxSmileyFraction
    ) {
        Random random = new Random(seed ^ 0x94d049bb133111ebL);
        int total = minSize + random.nextInt(maxSize - minSize + 1);
        if (total == 1) {
            return new CrowdPopulation(1, 1);
        }
        int minSmileys = Math.max(1, (int) Math.ceil(total * minSmileyFraction));
        int maxSmileys = Math.min(total - 1, (int) Math.floor(total * maxSmileyFraction));
        // If the fractions make the maximum fall below the minimum, the count collapses to the
        // minimum rather than passing a non-positive bound to nextInt.
        maxSmileys = Math.max(minSmileys, maxSmileys);
        int smileys = minSmileys + random.nextInt(maxSmileys - minSmileys + 1);
        return new CrowdPopulation(total, smileys);
    }

    static boolean isAmbientPhase(int phase) {
        return phase == PHASE_FIRST_NIGHT || phase == PHASE_SECOND_NIGHT;
    }

    /**
     * Pure sight rule used by canObserverSpot: an enclosed player is never spotted, otherwise the
     * player must be within sightRadius horizontally, inside the observer's 60-degree half cone
     * and on an unobstructed ray.
     */
    static boolean canSpotExposed(
        boolean enclosed,
        double distanceSqr,
        double sightRadius,
        double facingDot,
        boolean hasLineOfSight
    ) {
        return !enclosed
            && distanceSqr <= sightRadius * sightRadius
            && facingDot >= AMBIENT_SIGHT_DOT
            && hasLineOfSight;
    }

    /**
     * An ambient strike needs both an expired cooldown and the target within contactRange
     * horizontally, compared squared to avoid a square root.
     */
    static boolean canAmbientAttack(double distanceSqr, double contactRange, int cooldownTicks) {
        return cooldownTicks <= 0 && distanceSqr <= contactRange * contactRange;
    }

    static boolean shouldRearmExposure(int enclosedTicks) {
        return enclosedTicks >= EXPOSURE_REARM_TICKS;
    }

    static boolean canReserveDoor(boolean inspectorAlreadyAssigned) {
        return !inspectorAlreadyAssigned;
    }

    /**
     * Horizontal-only check; an empty position list passes because allMatch on an empty stream is
     * true.
     */
    static boolean isSpawnFarEnough(
        List<Vec3> playerPositions,
        Vec3 candidate,
        double minimumDistance
    ) {
        double minimumDistanceSqr = minimumDistance * minimumDistance;
        return playerPositions.stream()
            .allMatch(position -> horizontalDistanceSqr(position, candidate) >= minimumDistanceSqr);
    }

    /**
     * The attack-night leader only advances once elapsed reaches the configured intrusion tick;
     * before that holdIntrusionLeader keeps it still.
     */
    static boolean shouldAdvanceFinalAttacker(int elapsed, int intrusionTick) {
        return elapsed >= intrusionTick;
    }

    static boolean shouldCreateFinalAttacker(int phase) {
        return phase == PHASE_ATTACK_NIGHT;
    }

    /**
     * Ambient agents may only occupy outdoor spots that are within 1.25 blocks of height from
     * where they stand, which blocks climbing walls or dropping from roofs.
     */
    static boolean canUseAmbientPosition(boolean outdoor, double verticalDelta) {
        return outdoor && Math.abs(verticalDelta) <= 1.25;
    }

    /**
     * Converts a movement vector into a yaw using atan2(-x, z): moving toward +z gives 0 degrees
     * and toward +x gives -90. With reverse set the yaw is turned 180 degrees so the body faces
     * away from its direction of travel.
     */
    static float movementYaw(Vec3 movement, boolean reverse) {
        float yaw = (float) Math.toDegrees(Math.atan2(-movement.m_7096_(), movement.m_7094_()));
        return wrapDegrees(reverse ? yaw + 180.0f : yaw);
    }

    /**
     * Wraps an angle into [-180, 180). Java's remainder keeps the sign, hence the two corrections:
     * 190 becomes -170, -190 becomes 170, and 540 becomes 180 and then -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    /**
     * Registers each active player not yet in participants, silencing their normal music and, if
     * the timeline has started and the soundtrack is still running, sending the soundtrack with
     * its absolute start time so the client can join mid-track. Players arriving after the finale
     * get their own group and finale setup at once.
     */
    private static void admitPlayers(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> activePlayers
    ) {
        // Before the timeline starts elapsed is -1; the soundtrack branch is still guarded by the
        // start-time check, so no play packet goes out during gathering.
        int elapsed = session.timelineStartGameTime == Long.MIN_VALUE
            ? -1
            : elapsedTicks(session, level.m_46467_());
        for (ServerPlayer active : activePlayers) {
            // A false return from add means the player was already admitted; this is what keeps
            // each of the effects below to one delivery per participant.
            if (!session.participants.add(active.m_20148_())) {
                continue;
            }

            DreamspaceMusicManager.setScriptedMusicSuppressed(active, true);
            if (session.timelineStartGameTime != Long.MIN_VALUE
                && elapsed < config.soundtrackTicks()) {
                DreamshiftNetwork.sendScriptedSoundtrackPlay(
                    active,
                    session.sessionId,
                    level.m_46472_(),
                    config.soundtrack(),
                    session.timelineStartGameTime,
                    config.soundtrackTicks()
                );
            }

            if (!session.finaleStarted) {
                continue;
            }

            // Late entrants are put straight into the finale already in progress.
            ObserverGroup lateGroup = createObserverGroup(
                level,
                config,
                session,
                Set.of(active.m_20148_()),
                List.of(active)
            );
            session.groups.add(lateGroup);
            startFinaleForGroup(level, config, lateGroup, List.of(active));
            sendJumpscareStart(level, config, session, active);
            playEffect(active, config.jumpscareSound());
            // If the impact already happened, the late entrant is hit and queued for return
            // immediately instead of waiting for an impact that will not repeat.
            if (session.impactPlayed) {
                DreamspaceObserverEntity leader = leaderEntity(lateGroup);
                if (leader != null) {
                    leader.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
                    leader.m_21011_(InteractionHand.MAIN_HAND, true);
                }
                hitPlayer(active, leader, config);
                playEffect(active, config.impactSound());
                session.pendingReturns.add(active.m_20148_());
            }
        }
    }

    /**
     * Records the timeline start as the current game time and sends every current participant the
     * soundtrack tied to that start time; tick treats a start time other than Long.MIN_VALUE as
     * the timeline having begun.
     */
    private static void startTimeline(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> participants
    ) {
        session.timelineStartGameTime = level.m_46467_();
        for (ServerPlayer participant : participants) {
            DreamshiftNetwork.sendScriptedSoundtrackPlay(
                participant,
                session.sessionId,
                level.m_46472_(),
                config.soundtrack(),
                session.timelineStartGameTime,
                config.soundtrackTicks()
            );
        }
    }

    /**
     * Runs one timeline step in a fixed order: time cues, phase reconciliation, group regrouping
     * and behaviour (nights before the finale only), retiring groups (any night), reveal cues,
     * finale start, finale approach, impact, and returns. Impact and return checks are by elapsed
     * tick, so each stage fires on the first tick at or past its configured tick.
     */
    private static void tickTimeline(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> activePlayers,
        int elapsed
    ) {
        applyTimeCues(level, config, session, elapsed);
        int phase = nightPhaseAt(
            elapsed,
            config.firstNightTick(),
            config.firstDawnTick(),
            config.secondNightTick(),
            config.secondDawnTick(),
            config.attackTick(),
            config.returnTick()
        );
        // Phase reconciliation must come before regrouping so that a phase change discards old
        // groups before new ones are created with the new phase's seed and population.
        reconcileNightPhase(level, config, session, phase);

        if (phase != PHASE_DAYLIGHT && !session.finaleStarted) {
            updateObserverGroups(level, config, session, activePlayers);
            tickObserverGroups(level, config, session, activePlayers, elapsed);
        }
        // During daylight retiring groups are neither moved nor discarded, but any phase change
        // discards them anyway through reconcileNightPhase.
        if (phase != PHASE_DAYLIGHT) {
            tickRetiringGroups(level, config, session, activePlayers);
        }
        handleRevealCues(level, config, session, activePlayers, elapsed);

        if (!session.finaleStarted && elapsed >= config.finaleTick()) {
            startFinale(level, config, session, activePlayers);
        }
        if (session.finaleStarted && !session.impactPlayed) {
            tickFinaleApproach(level, config, session, activePlayers);
        }
        if (session.finaleStarted
            && !session.impactPlayed
            && elapsed >= config.impactTick()) {
            playImpact(config, session, activePlayers);
        }
        // Returns are retried every tick from returnTick onward, because a return can fail and the
        // player stays queued.
        if (elapsed >= config.returnTick()) {
            attemptReturns(session, activePlayers);
        }
    }

    /**
     * Applies every not-yet-applied cue whose tick has been reached, so several cues can fire in
     * one tick after a stall; appliedTimeCueCount assumes the cue list is sorted by tick.
     */
    private static void applyTimeCues(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        int elapsed
    ) {
        while (session.appliedTimeCueCount < config.timeCues().size()) {
            DreamspaceEncounter.InstantLnTimeCue cue =
                config.timeCues().get(session.appliedTimeCueCount);
            if (cue.tick() > elapsed) {
                break;
            }
            DreamspaceEnvironmentManager.setRuntimeTimeOverride(
                level.m_7654_(), level.m_46472_(), cue.dayTime()
            );
            session.appliedTimeCueCount++;
        }
    }

    /**
     * Acts only when the phase code changes: all night entities are discarded, including on the
     * switch to the attack night or daylight, and the first and second nights respawn their fixed
     * streetlight observers.
     */
    private static void reconcileNightPhase(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        int phase
    ) {
        if (phase == session.nightPhase) {
            return;
        }
        session.discardNightEntities();
        session.nightPhase = phase;
        if (phase == PHASE_FIRST_NIGHT || phase == PHASE_SECOND_NIGHT) {
            spawnStreetlightObservers(level, config, session);
        }
    }

    /**
     * Spawns each configured streetlight observer with a white appearance at its fixed pose;
     * spawns that fail return null and are simply not tracked.
     */
    private static void spawnStreetlightObservers(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session
    ) {
        for (DreamspaceEncounter.ObserverSpawn spawn : config.streetlightObservers()) {
            DreamspaceObserverEntity observer = spawnObserver(
                level,
                spawn.pos(),
                spawn.yaw(),
                spawn.pitch(),
                DreamspaceObserverEntity.Appearance.WHITE
            );
            if (observer != null) {
                session.streetlightObservers.add(observer);
            }
        }
    }

    /**
     * Rebuilds the session's groups from this tick's player clusters. Each player's enclosing room
     * is found with a radius of at least 4, players are clustered by clusterRadius and shared
     * room, and clusters are matched to previous groups so their entities carry over. Matched
     * groups get the new membership, unmatched clusters get fresh groups, and previous groups that
     * no cluster claimed are retired.
     */
    private static void updateObserverGroups(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> players
    ) {
        Map<UUID, Vec3> positions = new LinkedHashMap<>();
        players.forEach(player -> positions.put(player.m_20148_(), player.m_20182_()));
        int enclosureRadius = Math.max(4, (int) Math.ceil(config.windowSearchRadius()));
        Map<UUID, InteriorBounds> enclosures = new HashMap<>();
        for (ServerPlayer player : players) {
            InteriorBounds enclosure = findEnclosedInterior(
                level, player.m_20183_(), enclosureRadius
            );
            if (enclosure != null) {
                enclosures.put(player.m_20148_(), enclosure);
            }
        }
        List<Set<UUID>> components =
            connectedComponents(positions, config.clusterRadius(), enclosures);
        List<ObserverGroup> oldGroups = new ArrayList<>(session.groups);
        List<Integer> matches = matchObserverGroups(oldGroups, components, positions);
        List<ObserverGroup> nextGroups = new ArrayList<>(components.size());

        for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
            Set<UUID> component = components.get(componentIndex);
            int matchedIndex = matches.get(componentIndex);
            ObserverGroup group;
            if (matchedIndex < 0) {
                group = createObserverGroup(level, config, session, component, playersFor(component, players));
            } else {
                group = oldGroups.get(matchedIndex);
                // Per-player counters are trimmed to the new membership so players who left the
                // cluster do not keep alert or enclosure state in it.
                group.members.clear();
                group.members.addAll(component);
                group.enclosedTicks.keySet().retainAll(component);
                group.exposureAlerted.retainAll(component);
                // A group whose target left picks the first member of the cluster, which follows
                // the order players were inserted into positions.
                if (group.targetPlayerId == null || !component.contains(group.targetPlayerId)) {
                    group.targetPlayerId = component.iterator().next();
                }
                // Because this runs on every night tick just before tickObserverGroups, setting
                // the counter to the limit makes a matched group re-resolve its house site on that
                // same tick.
                group.houseRefreshTicks = HOUSE_REFRESH_TICKS;
            }
            nextGroups.add(group);
        }

        for (ObserverGroup old : oldGroups) {
            if (!nextGroups.contains(old)) {
                retireObserverGroup(level, config, session, old, players);
            }
        }
        session.groups.clear();
        session.groups.addAll(nextGroups);
    }

    /**
     * Removes a group that lost its cluster: if every live observer is outside all players' view
     * cones (or none is live) its entities vanish at once; otherwise it is moved to the retiring
     * list with an off-screen point to walk to, so nothing disappears in view.
     */
    private static void retireObserverGroup(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        ObserverGroup group,
        List<ServerPlayer> players
    ) {
        if (group.agents.stream()
            .map(agent -> agent.observer)
            .filter(observer -> observer != null && !observer.m_213877_())
            .allMatch(observer -> outsideAllViewCones(players, observer.m_20182_()))) {
            group.discardAll();
            return;
        }
        group.retireTarget = findOffscreenSpawn(level, players);
        session.retiringGroups.add(group);
    }

    /**
     * Each night tick, discards retiring groups once none of their observers is in any player's
     * view cone, and otherwise walks their live observers toward the retire target at roaming
     * speed; the target is recomputed if it was never set.
     */
    private static void tickRetiringGroups(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> players
    ) {
        Iterator<ObserverGroup> iterator = session.retiringGroups.iterator();
        while (iterator.hasNext()) {
            ObserverGroup group = iterator.next();
            List<DreamspaceObserverEntity> observers = group.agents.stream()
                .map(agent -> agent.observer)
                .filter(observer -> observer != null && !observer.m_213877_())
                .toList();
            if (observers.isEmpty()
                || observers.stream().allMatch(observer -> outsideAllViewCones(players, observer.m_20182_()))) {
                group.discardAll();
                iterator.remove();
                continue;
            }
            if (group.retireTarget == null) {
                group.retireTarget = findOffscreenSpawn(level, players);
            }
            for (ObserverAgent agent : group.agents) {
                if (agent.observer != null && !agent.observer.m_213877_()) {
                    moveAgent(agent, group.retireTarget, config.roamSpeed(), false);
                }
            }
        }
    }

    /**
     * Snapshots each previous group (members, target, leader position) and hands them to the
     * geometric matcher.
     */
    private static List<Integer> matchObserverGroups(
        List<ObserverGroup> previousGroups,
        List<Set<UUID>> components,
        Map<UUID, Vec3> positions
    ) {
        List<GroupSnapshot> snapshots = previousGroups.stream()
            .map(group -> {
                DreamspaceObserverEntity leader = leaderEntity(group);
                return new GroupSnapshot(
                    Set.copyOf(group.members),
                    group.targetPlayerId,
                    leader == null ? null : leader.m_20182_()
                );
            })
            .toList();
        return matchComponents(snapshots, components, positions);
    }

    /**
     * Matches components to previous groups by ranking every pair that shares at least one member:
     * pairs whose component still contains the old target come first, then pairs whose old leader
     * is horizontally nearer the component centroid, then larger overlap. Pairs are then taken
     * greedily, each group and component at most once; components left over map to -1.
     */
    static List<Integer> matchComponents(
        List<GroupSnapshot> previousGroups,
        List<Set<UUID>> components,
        Map<UUID, Vec3> positions
    ) {
        List<GroupMatch> candidates = new ArrayList<>();
        for (int oldIndex = 0; oldIndex < previousGroups.size(); oldIndex++) {
            GroupSnapshot old = previousGroups.get(oldIndex);
            for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
                Set<UUID> component = components.get(componentIndex);
                int overlap = overlap(old.members(), component);
                if (overlap == 0) {
                    continue;
                }
                Vec3 center = componentCentroid(component, positions);
                double distance = old.leaderPosition() == null
                    ? Double.MAX_VALUE
                    : horizontalDistanceSqr(old.leaderPosition(), center);
                boolean retainsTarget = old.targetPlayerId() != null
                    && component.contains(old.targetPlayerId());
                candidates.add(new GroupMatch(
                    oldIndex, componentIndex, retainsTarget, overlap, distance
                ));
            }
        }
        // reversed() here applies only to the target comparator because it is called before
        // thenComparing, so true sorts before false while distance stays ascending.
        candidates.sort(Comparator
            .comparing(GroupMatch::retainsTarget).reversed()
            .thenComparingDouble(GroupMatch::distanceSqr)
            .thenComparing(Comparator.comparingInt(GroupMatch::overlap).reversed()));

        Set<Integer> claimedGroups = new HashSet<>();
        Set<Integer> claimedComponents = new HashSet<>();
        List<Integer> matches = new ArrayList<>();
        for (int index = 0; index < components.size(); index++) {
            matches.add(-1);
        }
        for (GroupMatch candidate : candidates) {
            if (claimedGroups.contains(candidate.groupIndex())
                || claimedComponents.contains(candidate.componentIndex())) {
                continue;
            }
            matches.set(candidate.componentIndex(), candidate.groupIndex());
            claimedGroups.add(candidate.groupIndex());
            claimedComponents.add(candidate.componentIndex());
        }
        return matches;
    }

    /**
     * Builds a new group for a set of members without spawning entities; ensureAgents or the
     * reveal and finale code spawn them later. The seed depends on session, phase and sorted
     * members, so a regrouping that reproduces the same member set gets the same population and
     * random sequence.
     */
    private static ObserverGroup createObserverGroup(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        Set<UUID> members,
        List<ServerPlayer> players
    ) {
        long seed = crowdSeed(session.sessionId, session.nightPhase, members);
        CrowdPopulation population = populationForPhase(
            session.nightPhase,
            seed,
            config.clusterMinSize(),
            config.clusterMaxSize()
        );
        ObserverGroup group = new ObserverGroup(members, seed);
        // The target starts as the first member and is then replaced by the member
        // resolveHouseSite chose, which prefers someone inside the chosen room.
        group.targetPlayerId = members.iterator().next();
        group.site = resolveHouseSite(
            level, config, players, group.targetPlayerId, session.usedRevealWindowBlocks
        );
        if (group.site != null) {
            group.targetPlayerId = group.site.targetPlayerId();
        }

        List<DreamspaceObserverEntity.Appearance> appearances = new ArrayList<>(population.total());
        // The first agent is always the scripted leader with the smiley appearance; the rest of
        // the phase population are white reveal-crowd agents.
        appearances.add(DreamspaceObserverEntity.Appearance.INSTANT_LN);
        while (appearances.size() < population.total()) {
            appearances.add(DreamspaceObserverEntity.Appearance.WHITE);
        }
        for (int index = 0; index < appearances.size(); index++) {
            DreamspaceObserverEntity.Appearance appearance = appearances.get(index);
            AgentRole role = index == 0 ? AgentRole.SCRIPTED_LEADER : AgentRole.REVEAL_CROWD;
            ObserverAgent agent = new ObserverAgent(appearance, role, null, 0);
            agent.target = choosePatrolTarget(group, null);
            group.agents.add(agent);
        }

        // Ambient searchers exist only on the first and second nights; their smiley and white
        // appearances are shuffled with the group's own random so their order is reproducible per
        // seed.
        if (isAmbientPhase(session.nightPhase)) {
            CrowdPopulation ambient = ambientPopulation(
                seed,
                config.ambientMinSize(),
                config.ambientMaxSize(),
                config.smileyMinFraction(),
                config.smileyMaxFraction()
            );
            List<DreamspaceObserverEntity.Appearance> ambientAppearances =
                new ArrayList<>(ambient.total());
            for (int index = 0; index < ambient.smileys(); index++) {
                ambientAppearances.add(DreamspaceObserverEntity.Appearance.INSTANT_LN);
            }
            while (ambientAppearances.size() < ambient.total()) {
                ambientAppearances.add(DreamspaceObserverEntity.Appearance.WHITE);
            }
            Collections.shuffle(ambientAppearances, group.random);
            for (DreamspaceObserverEntity.Appearance appearance : ambientAppearances) {
                ObserverAgent agent =
                    new ObserverAgent(appearance, AgentRole.AMBIENT_SEARCHER, null, 0);
                agent.target = null;
                group.agents.add(agent);
            }
        }
        // The aperture is latched only when the site is an enclosed room; open-air sites leave it
        // unlatched and re-read the site's aperture each refresh.
        if (group.site != null) {
            group.latchedAperture = latchAperture(
                group.latchedAperture,
                group.site.windowAperture(),
                group.site.enclosed()
            );
        }
        // On the attack night spawning waits until tickObserverGroups sees the group can spawn and
        // resets its spawn counter.
        group.spawnReady = session.nightPhase != PHASE_ATTACK_NIGHT;
        return group;
    }

    /**
     * Drives every group with at least one active member: refreshes its house site on its counter,
     * makes sure its entities exist, then runs attack-night behaviour or stalking and ambient
     * behaviour.
     */
    private static void tickObserverGroups(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> activePlayers,
        int elapsed
    ) {
        for (ObserverGroup group : session.groups) {
            List<ServerPlayer> members = playersFor(group.members, activePlayers);
            if (members.isEmpty()) {
                continue;
            }
            ServerPlayer target = playerById(group.targetPlayerId, members);
            if (target == null) {
                target = members.get(0);
                group.targetPlayerId = target.m_20148_();
            }
            // Post-increment means the refresh fires once the counter has reached the limit, after
            // which it restarts from zero; a null refresh keeps the old site.
            if (group.houseRefreshTicks++ >= HOUSE_REFRESH_TICKS) {
                HouseSite refreshed = resolveHouseSite(
                    level, config, members, group.targetPlayerId, session.usedRevealWindowBlocks
                );
                if (refreshed != null) {
                    group.latchedAperture = latchAperture(
                        group.latchedAperture,
                        refreshed.windowAperture(),
                        refreshed.enclosed()
                    );
                    group.site = refreshed;
                    group.targetPlayerId = refreshed.targetPlayerId();
                    target = playerById(group.targetPlayerId, members);
                    if (target == null) {
                        target = members.get(0);
                    }
                }
                group.houseRefreshTicks = 0;
            }

            boolean attackNight = session.nightPhase == PHASE_ATTACK_NIGHT;
            // Outside the attack night a group only spawns entities once a house site exists; on
            // the attack night it always can.
            boolean canSpawn = shouldCreateFinalAttacker(session.nightPhase) || group.site != null;
            if (canSpawn && !group.spawnReady) {
                group.spawnReady = true;
                group.spawnTicks = 0;
            }
            if (canSpawn) {
                if (attackNight) {
                    ensureIntrusionLeader(level, group, members);
                } else {
                    // On the second night the crowd stays hidden until the reveal, when
                    // stageSecondNightCrowd spawns or moves it into place.
                    boolean leaderOnly =
                        session.nightPhase == PHASE_SECOND_NIGHT && !group.secondRevealDelivered;
                    ensureAgents(level, config, session, group, members, leaderOnly, elapsed);
                }
                group.spawnTicks++;
            }

            if (attackNight) {
                if (shouldAdvanceFinalAttacker(elapsed, config.intrusionTick())) {
                    tickAttackGroup(level, config, group, members);
                } else {
                    holdIntrusionLeader(group, members);
                }
                continue;
            }

            tickStalkingGroup(level, config, session, group, members, target, elapsed);
            tickAmbientSearchers(level, config, group, members);
        }
    }

    /**
     * Spawns missing entities for a group's agents. An agent is skipped when it is a hidden crowd
     * member, already has a live entity, is still waiting out its spawn delay, or is the leader
     * while no window aperture is known. Spawn spots already taken, plus ones chosen earlier in
     * this pass, are passed as occupied so new agents spread out.
     */
    private static void ensureAgents(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        ObserverGroup group,
        List<ServerPlayer> members,
        boolean leaderOnly,
        int elapsed
    ) {
        List<Vec3> occupied = group.agents.stream()
            .map(agent -> agent.observer)
            .filter(observer -> observer != null && !observer.m_213877_())
            .map(Entity::m_20182_)
            .toList();
        List<Vec3> mutableOccupied = new ArrayList<>(occupied);
        for (ObserverAgent agent : group.agents) {
            if ((agent.role == AgentRole.REVEAL_CROWD && leaderOnly)
                || agent.observer != null && !agent.observer.m_213877_()
                || agent.spawnDelayTicks > group.spawnTicks
                || agent.role == AgentRole.SCRIPTED_LEADER
                    && activeAperture(group) == null) {
                continue;
            }
            Vec3 spawn = agent.role == AgentRole.SCRIPTED_LEADER
                ? scriptedLeaderSpawn(level, config, session, group, members, elapsed)
                : findAgentSpawn(level, config, members, group.site, mutableOccupied, group.random);
            agent.observer = spawnObserver(level, spawn, 0.0f, 0.0f, agent.appearance);
            agent.stuckTicks = 0;
            if (agent.observer != null) {
                mutableOccupied.add(agent.observer.m_20182_());
            }
        }
    }

    /**
     * Moves the leader and crowd of a stalking group; ambient searchers are skipped here. On the
     * first night before its reveal the leader walks backward to the window, after the reveal it
     * stands still while its head turns. On the second night it walks forward to the window until
     * its reveal, then stands still; in both second-night cases it faces the target. Crowd members
     * stand still facing the target.
     */
    private static void tickStalkingGroup(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        ObserverGroup group,
        List<ServerPlayer> members,
        ServerPlayer target,
        int elapsed
    ) {
        for (ObserverAgent agent : group.agents) {
            if (agent.role == AgentRole.AMBIENT_SEARCHER) {
                continue; // Ambient searchers are driven by tickAmbientSearchers.
            }
            DreamspaceObserverEntity observer = agent.observer;
            if (observer == null || observer.m_213877_()) {
                continue;
            }
            if (agent.role == AgentRole.SCRIPTED_LEADER) {
                WindowAperture aperture = activeAperture(group);
                Vec3 window = aperture == null ? null : aperture.approach();

                if (session.nightPhase == PHASE_FIRST_NIGHT
                    && !group.firstRevealDelivered) {
                    if (window != null) {
                        // With reverse set, the body yaw is turned away from travel, so the leader
                        // approaches the window facing away from the house.
                        moveAgent(agent, window, config.roamSpeed(), true);
                    }
                    continue;
                }

                if (session.nightPhase == PHASE_FIRST_NIGHT) {
                    // Stand still while the head turns from facing away toward the target.
                    observer.m_20256_(Vec3.f_82478_);
                    tickFirstRevealTurn(group, observer, target, elapsed);
                    continue;
                }

                if (!group.secondRevealDelivered) {
                    if (window != null) {
                        moveAgent(agent, window, config.roamSpeed(), false);
                    }
                } else {
                    observer.m_20256_(Vec3.f_82478_);
                }
                face(observer, target.m_146892_());
                continue;
            }
            observer.m_20256_(Vec3.f_82478_);
            face(observer, target.m_146892_());
        }
    }

    /**
     * Attack behaviour for a group's leader: it picks the nearest member as target, works through
     * the intrusion entry if there is one, then breaks door, glass or bars blocks on the line to
     * the target or walks to within contact range.
     */
    private static void tickAttackGroup(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        List<ServerPlayer> members
    ) {
        ObserverAgent leader = leaderAgent(group);
        if (leader == null || leader.observer == null || leader.observer.m_213877_()) {
            return;
        }
        DreamspaceObserverEntity observer = leader.observer;
        ServerPlayer target = members.stream()
            .min(Comparator.comparingDouble(member ->
                horizontalDistanceSqr(observer.m_20182_(), member.m_20182_())
            ))
            .orElse(members.get(0));
        group.targetPlayerId = target.m_20148_();

        // Entry steps run across ticks: walk to the exterior point, break the feet and head blocks
        // of the entry until the column is passable, then walk to the interior point; each early
        // return leaves the leader facing the target. Only after reaching the interior does it
        // start chasing.
        IntrusionEntry entry = group.intrusionEntry;
        if (entry != null && !group.enteredInterior) {
            if (!group.entryCleared) {
                if (!moveAgent(leader, entry.exteriorPos(), config.chaseSpeed(), false)) {
                    face(observer, target.m_146892_());
                    return;
                }
                breakFinaleEntry(level, entry.entryFeetPos());
                group.entryCleared = isPassableColumn(level, entry.entryFeetPos());
                observer.m_20256_(Vec3.f_82478_);
                face(observer, target.m_146892_());
                return;
            }
            if (!moveAgent(leader, entry.interiorPos(), config.chaseSpeed(), false)) {
                face(observer, target.m_146892_());
                return;
            }
            group.enteredInterior = true;
        }

        Vec3 delta = horizontal(target.m_20182_().m_82546_(observer.m_20182_()));
        // A breakable block on the sight line is broken instead of moving this tick; a
        // non-breakable block does not stop the chase.
        if (breakFinalePathBlock(level, observer, target)) {
            observer.m_20256_(Vec3.f_82478_);
        } else {
            if (delta.m_82556_() > config.contactRange() * config.contactRange()) {
                moveAgent(leader, target.m_20182_(), config.chaseSpeed(), false);
            } else {
                observer.m_20256_(Vec3.f_82478_);
            }
        }
        face(observer, target.m_146892_());
    }

    /**
     * Makes sure a group has a live leader for the attack night: the break-in entry is taken once
     * from the site and kept, the leader is teleported to its outside point only when no member
     * can see it, and a missing leader is spawned at the entry or at an off-screen point.
     */
    private static void ensureIntrusionLeader(
        ServerLevel level,
        ObserverGroup group,
        List<ServerPlayer> members
    ) {
        ObserverAgent leader = leaderAgent(group);
        if (leader == null) {
            return;
        }
        ServerPlayer target = playerById(group.targetPlayerId, members);
        if (target == null) {
            target = members.get(0);
        }
        group.targetPlayerId = target.m_20148_();
        IntrusionEntry resolvedEntry = group.site == null ? null : group.site.intrusionEntry();
        if (group.intrusionEntry == null && resolvedEntry != null) {
            group.intrusionEntry = resolvedEntry;
            // Move a leader nobody is looking at to the newly found entry.
            if (leader.observer != null
                && !leader.observer.m_213877_()
                && outsideAllViewCones(members, leader.observer.m_20182_())) {
                leader.observer.m_7678_(
                    resolvedEntry.exteriorPos().m_7096_(),
                    resolvedEntry.exteriorPos().m_7098_(),
                    resolvedEntry.exteriorPos().m_7094_(),
                    leader.observer.m_146908_(),
                    0.0f
                );
                leader.observer.m_20256_(Vec3.f_82478_);
            }
        }
        if (leader.observer != null && !leader.observer.m_213877_()) {
            face(leader.observer, target.m_146892_());
            return;
        }
        // findOffscreenSpawn needs a non-empty member list; every caller here passes at least one
        // member.
        Vec3 spawn = group.intrusionEntry == null
            ? findOffscreenSpawn(level, members)
            : group.intrusionEntry.exteriorPos();
        leader.observer = spawnObserver(
            level, spawn, 0.0f, 0.0f, DreamspaceObserverEntity.Appearance.INSTANT_LN
        );
        leader.stuckTicks = 0;
        if (leader.observer != null) {
            leader.observer.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
            face(leader.observer, target.m_146892_());
        }
    }

    /**
     * Before the intrusion tick the attack-night leader is kept still and facing its target; an
     * absent leader is not spawned here.
     */
    private static void holdIntrusionLeader(ObserverGroup group, List<ServerPlayer> members) {
        ObserverAgent leader = leaderAgent(group);
        if (leader == null || leader.observer == null || leader.observer.m_213877_()) {
            return;
        }
        ServerPlayer target = playerById(group.targetPlayerId, members);
        if (target == null) {
            target = members.get(0);
        }
        leader.observer.m_20256_(Vec3.f_82478_);
        face(leader.observer, target.m_146892_());
    }

    /**
     * Places the leader outward from its window at a distance it can cover by the reveal tick at
     * roaming speed, clamped between 2.5 and 7 blocks. For example, reveal at 400, elapsed 380 and
     * roamSpeed 0.2 give 20 × 0.2 = 4 blocks; at or past the reveal tick the distance is 2.5. The
     * spot is dropped to safe footing near the approach height, falling back to the approach point
     * itself.
     */
    private static Vec3 scriptedLeaderSpawn(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        ObserverGroup group,
        List<ServerPlayer> members,
        int elapsed
    ) {
        WindowAperture aperture = activeAperture(group);
        if (aperture == null) {
            return findAgentSpawn(level, config, members, group.site, List.of(), group.random);
        }
        int revealTick = session.nightPhase == PHASE_FIRST_NIGHT
            ? config.firstRevealTick()
            : config.secondRevealTick();
        double distance = Math.max(
            2.5,
            Math.min(7.0, Math.max(0, revealTick - elapsed) * config.roamSpeed())
        );
        Vec3 outward = directionVector(aperture.outward());
        Vec3 proposed = aperture.approach().m_82549_(outward.m_82490_(distance));
        Vec3 safe = safeFeetPosition(level, proposed.m_7096_(), aperture.approach().m_7098_(), proposed.m_7094_());
        return safe == null ? aperture.approach() : safe;
    }

    /**
     * The latched aperture wins over the site's current one, so a reveal stays at the same window
     * even when refreshes find another.
     */
    private static WindowAperture activeAperture(ObserverGroup group) {
        if (group.latchedAperture != null) {
            return group.latchedAperture;
        }
        return group.site == null ? null : group.site.windowAperture();
    }

    static WindowAperture latchAperture(
        WindowAperture current,
        WindowAperture candidate,
        boolean candidateIsEnclosed
    ) {
        // Latch the first aperture found while the players are enclosed, then keep it.
        return current == null && candidateIsEnclosed ? candidate : current;
    }

    /**
     * Updates per-member enclosure state, then runs each ambient searcher. Enclosure ticks count
     * consecutive ticks inside a room and reset to zero when outside; 20 of them re-arm the alert
     * sound. A searcher that can spot an exposed member switches to chasing the nearest such
     * member, which overrides patrol, door inspection and last-seen states, before its state is
     * ticked.
     */
    private static void tickAmbientSearchers(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        List<ServerPlayer> members
    ) {
        int enclosureRadius = Math.max(4, (int) Math.ceil(config.windowSearchRadius()));
        Map<UUID, Boolean> enclosed = new HashMap<>();
        for (ServerPlayer member : members) {
            boolean isEnclosed = findEnclosedInterior(
                level, member.m_20183_(), enclosureRadius
            ) != null;
            enclosed.put(member.m_20148_(), isEnclosed);
            if (isEnclosed) {
                int ticks = group.enclosedTicks.merge(member.m_20148_(), 1, Integer::sum);
                if (shouldRearmExposure(ticks)) {
                    group.exposureAlerted.remove(member.m_20148_());
                }
            } else {
                group.enclosedTicks.put(member.m_20148_(), 0);
            }
        }

        for (ObserverAgent agent : group.agents) {
            if (agent.role != AgentRole.AMBIENT_SEARCHER) {
                continue;
            }
            if (agent.observer == null || agent.observer.m_213877_()) {
                // A searcher without a live entity drops any door reservation so another searcher
                // can take the door.
                releaseDoorInspection(group, agent);
                continue;
            }
            if (agent.attackCooldownTicks > 0) {
                agent.attackCooldownTicks--;
            }

            ServerPlayer witnessTarget = members.stream()
                .filter(member -> canObserverSpot(
                    level,
                    config,
                    agent.observer,
                    member,
                    enclosed.get(member.m_20148_())
                ))
                .min(Comparator.comparingDouble(member ->
                    horizontalDistanceSqr(agent.observer.m_20182_(), member.m_20182_())
                ))
                .orElse(null);
            if (witnessTarget != null) {
                beginAmbientChase(group, agent, witnessTarget);
                agent.lastSeenPosition = witnessTarget.m_20182_();
                agent.lastSeenTicks = AMBIENT_LAST_SEEN_TICKS;
                // The alert sound plays once per exposure until it is re-armed.
                if (group.exposureAlerted.add(witnessTarget.m_20148_())) {
                    playEffect(witnessTarget, config.revealSound());
                }
            }

            switch (agent.ambientState) {
                case CHASE -> tickAmbientChase(level, config, group, agent, members, enclosed);
                case LAST_SEEN -> tickAmbientLastSeen(level, config, group, agent, members, enclosed);
                case INSPECT_DOOR -> tickDoorInspection(level, config, group, agent);
                case PATROL -> tickAmbientPatrol(level, config, group, agent, members);
            }
        }
    }

    /**
     * Computes the spot test inputs: horizontal facing from the observer's look toward the
     * target's eyes, horizontal distance, and an eye-to-eye ray against block collision shapes.
     * Degenerate vectors count as fully facing. clusterRadius serves as the sight radius.
     */
    private static boolean canObserverSpot(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        DreamspaceObserverEntity observer,
        ServerPlayer target,
        boolean enclosed
    ) {
        Vec3 toTarget = horizontal(target.m_146892_().m_82546_(observer.m_146892_()));
        Vec3 look = horizontal(observer.m_20154_());
        double facingDot = toTarget.m_82556_() < 0.001 || look.m_82556_() < 0.001
            ? 1.0
            : look.m_82541_().m_82526_(toTarget.m_82541_());
        BlockHitResult hit = level.m_45547_(new ClipContext(
            observer.m_146892_(), target.m_146892_(),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer
        ));
        return canSpotExposed(
            enclosed,
            horizontalDistanceSqr(observer.m_20182_(), target.m_20182_()),
            config.clusterRadius(),
            facingDot,
            hit.m_6662_() == HitResult.Type.MISS
        );
    }

    /**
     * Switching to chase frees any door this agent reserved so the group's single inspection slot
     * is not held by a chaser.
     */
    private static void beginAmbientChase(
        ObserverGroup group,
        ObserverAgent agent,
        ServerPlayer target
    ) {
        releaseDoorInspection(group, agent);
        agent.ambientState = AmbientState.CHASE;
        agent.chaseTargetId = target.m_20148_();
        agent.target = target.m_20182_();
    }

    /**
     * Chase step: losing the target to absence returns to patrol; a target inside a room or under
     * cover sends the agent to inspect a nearby door, or to patrol if none is found. With clear
     * sight it strikes when in range and off cooldown or steps toward the target at chase speed;
     * without sight it switches to LAST_SEEN and runs that state on the same tick.
     */
    private static void tickAmbientChase(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        ObserverAgent agent,
        List<ServerPlayer> members,
        Map<UUID, Boolean> enclosed
    ) {
        ServerPlayer target = playerById(agent.chaseTargetId, members);
        if (target == null) {
            resumeAmbientPatrol(group, agent);
            return;
        }
        if (enclosed.getOrDefault(target.m_20148_(), false)) {
            if (!beginDoorInspection(level, config, group, agent, target.m_20182_())) {
                resumeAmbientPatrol(group, agent);
            }
            return;
        }
        if (!isOutdoor(level, target.m_20182_())) {
            if (!beginDoorInspection(level, config, group, agent, target.m_20182_())) {
                resumeAmbientPatrol(group, agent);
            }
            return;
        }

        boolean visible = hasClearSight(level, agent.observer, target);
        if (visible) {
            agent.lastSeenPosition = target.m_20182_();
            agent.lastSeenTicks = AMBIENT_LAST_SEEN_TICKS;
            double distanceSqr =
                horizontalDistanceSqr(agent.observer.m_20182_(), target.m_20182_());
            if (visible
                && canAmbientAttack(distanceSqr, config.contactRange(), agent.attackCooldownTicks)) {
                // Strike once, then wait out the attack cooldown.
                agent.observer.m_20256_(Vec3.f_82478_);
                face(agent.observer, target.m_146892_());
                agent.observer.m_21011_(InteractionHand.MAIN_HAND, true);
                // The damage source is built from the observer entity, and config.hitDamage is
                // applied in full here, unlike the capped hit of the finale.
                target.m_6469_(target.m_269291_().m_269333_(agent.observer), config.hitDamage());
                agent.attackCooldownTicks = AMBIENT_ATTACK_COOLDOWN_TICKS;
                return;
            }
            moveAmbientAgent(level, agent, target.m_20182_(), config.chaseSpeed());
            face(agent.observer, target.m_146892_());
            return;
        }

        agent.ambientState = AmbientState.LAST_SEEN;
        tickAmbientLastSeen(level, config, group, agent, members, enclosed);
    }

    /**
     * Last-seen step: the same exits to door inspection or patrol as the chase, otherwise the
     * agent walks toward the last seen spot until it arrives, the countdown runs out, or it gets a
     * fresh sighting in tickAmbientSearchers.
     */
    private static void tickAmbientLastSeen(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        ObserverAgent agent,
        List<ServerPlayer> members,
        Map<UUID, Boolean> enclosed
    ) {
        ServerPlayer target = playerById(agent.chaseTargetId, members);
        if (target == null) {
            resumeAmbientPatrol(group, agent);
            return;
        }
        if (enclosed.getOrDefault(target.m_20148_(), false)) {
            if (!beginDoorInspection(level, config, group, agent, target.m_20182_())) {
                resumeAmbientPatrol(group, agent);
            }
            return;
        }
        if (!isOutdoor(level, agent.lastSeenPosition)) {
            if (!beginDoorInspection(level, config, group, agent, target.m_20182_())) {
                resumeAmbientPatrol(group, agent);
            }
            return;
        }
        if (agent.lastSeenPosition != null && --agent.lastSeenTicks > 0) {
            if (moveAmbientAgent(level, agent, agent.lastSeenPosition, config.chaseSpeed())) {
                resumeAmbientPatrol(group, agent);
            }
            return;
        }
        resumeAmbientPatrol(group, agent);
    }

    /**
     * True when the eye-to-eye ray hits no block collision shape; fluids are ignored.
     */
    private static boolean hasClearSight(
        ServerLevel level,
        DreamspaceObserverEntity observer,
        ServerPlayer target
    ) {
        BlockHitResult hit = level.m_45547_(new ClipContext(
            observer.m_146892_(), target.m_146892_(),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer
        ));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Patrol step: waits out a random pause of 0 to 8 ticks, and on reaching or lacking a target
     * either starts a door inspection (25% chance, only when no agent of the group holds the door
     * slot) or picks a new patrol point reachable by a clear walk. A searcher stuck for 20 ticks
     * gets a new point, and one more than 24 blocks from the site centre that no member can see is
     * teleported back near the site.
     */
    private static void tickAmbientPatrol(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        ObserverAgent agent,
        List<ServerPlayer> members
    ) {
        DreamspaceObserverEntity observer = agent.observer;
        if (agent.pauseTicks > 0) {
            agent.pauseTicks--;
            observer.m_20256_(Vec3.f_82478_);
            return;
        }
        if (agent.target == null
            || horizontalDistanceSqr(observer.m_20182_(), agent.target)
                <= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
            if (group.doorInspector == null
                && group.random.nextDouble() < DOOR_INSPECTION_CHANCE
                && beginDoorInspection(level, config, group, agent, observer.m_20182_())) {
                return;
            }
            Vec3 previous = agent.target;
            agent.target = chooseClearPatrolTarget(
                level, group, observer.m_20182_(), previous
            );
            agent.pauseTicks = group.random.nextInt(9);
            agent.stuckTicks = 0;
        }
        if (agent.target == null) {
            observer.m_20256_(Vec3.f_82478_);
            return;
        }
        moveAmbientAgent(level, agent, agent.target, config.roamSpeed());
        if (agent.stuckTicks >= STUCK_REPOSITION_TICKS) {
            agent.target = chooseClearPatrolTarget(
                level, group, observer.m_20182_(), agent.target
            );
            agent.stuckTicks = 0;
        }

        if (group.site != null
            && horizontalDistanceSqr(observer.m_20182_(), group.site.center())
                > MAX_CHASE_DISTANCE * MAX_CHASE_DISTANCE
            && outsideAllViewCones(members, observer.m_20182_())) {
            Vec3 replacement =
                findAgentSpawn(level, config, members, group.site, List.of(), group.random);
            observer.m_7678_(replacement.m_7096_(), replacement.m_7098_(), replacement.m_7094_(),
                observer.m_146908_(), 0.0f);
            observer.m_20256_(Vec3.f_82478_);
            agent.target = chooseClearPatrolTarget(level, group, replacement, null);
        }
    }

    /**
     * Door-inspection step: abandons the inspection if the door block is gone, walks to the stand
     * spot (giving up after 20 stuck ticks), then stares at the door centre for a random 20 to 40
     * ticks before returning to patrol. stateTicks -1 marks a stare whose length is not yet
     * chosen.
     */
    private static void tickDoorInspection(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        ObserverAgent agent
    ) {
        DoorInspection inspection = agent.doorInspection;
        if (inspection == null
            || !(level.m_8055_(inspection.doorPos()).m_60734_() instanceof DoorBlock)) {
            resumeAmbientPatrol(group, agent);
            return;
        }
        if (!moveAmbientAgent(level, agent, inspection.standPos(), config.roamSpeed())) {
            if (agent.stuckTicks >= STUCK_REPOSITION_TICKS) {
                resumeAmbientPatrol(group, agent);
            }
            return;
        }
        agent.observer.m_20256_(Vec3.f_82478_);
        face(agent.observer, Vec3.m_82512_(inspection.doorPos()));
        if (agent.stateTicks < 0) {
            agent.stateTicks = DOOR_STARE_MIN_TICKS
                + group.random.nextInt(DOOR_STARE_MAX_TICKS - DOOR_STARE_MIN_TICKS + 1);
        } else if (--agent.stateTicks <= 0) {
            resumeAmbientPatrol(group, agent);
        }
    }

    /**
     * Reserves the group's single door-inspection slot for this agent, which may already hold it,
     * and points it at the nearest outdoor stand spot beside a door within the window search
     * radius of near; false leaves the agent's state unchanged.
     */
    private static boolean beginDoorInspection(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        ObserverAgent agent,
        Vec3 near
    ) {
        if (!canReserveDoor(group.doorInspector != null && group.doorInspector != agent)) {
            return false;
        }
        DoorInspection inspection =
            findDoorInspection(level, near, config.windowSearchRadius());
        if (inspection == null) {
            return false;
        }
        group.doorInspector = agent;
        agent.ambientState = AmbientState.INSPECT_DOOR;
        agent.doorInspection = inspection;
        agent.target = inspection.standPos();
        agent.stateTicks = -1;
        agent.chaseTargetId = null;
        return true;
    }

    /**
     * Resets an ambient agent to patrol with no target, so the next patrol tick chooses a fresh
     * point.
     */
    private static void resumeAmbientPatrol(ObserverGroup group, ObserverAgent agent) {
        releaseDoorInspection(group, agent);
        agent.ambientState = AmbientState.PATROL;
        agent.chaseTargetId = null;
        agent.lastSeenPosition = null;
        agent.lastSeenTicks = 0;
        agent.stateTicks = 0;
        agent.target = null;
    }

    private static void releaseDoorInspection(ObserverGroup group, ObserverAgent agent) {
        if (group.doorInspector == agent) {
            group.doorInspector = null;
        }
        agent.doorInspection = null;
    }

    /**
     * Moves an agent straight toward a horizontal target by at most speed blocks per call, using
     * entity movement so blocks still collide. For example, with speed 0.3 and 5 blocks left it
     * moves 0.3; within 0.55 it stops and reports arrival. A step that covers under 0.02 blocks
     * increments stuckTicks and returns false.
     */
    private static boolean moveAgent(
        ObserverAgent agent,
        Vec3 target,
        double speed,
        boolean reverse
    ) {
        DreamspaceObserverEntity observer = agent.observer;
        Vec3 delta = horizontal(target.m_82546_(observer.m_20182_()));
        double distance = delta.m_82553_();
        if (distance <= ARRIVAL_DISTANCE) {
            observer.m_20256_(Vec3.f_82478_);
            agent.stuckTicks = 0;
            return true;
        }
        Vec3 movement = delta.m_82541_().m_82490_(Math.min(speed, distance));
        Vec3 before = observer.m_20182_();
        observer.m_20256_(movement);
        observer.m_6478_(MoverType.SELF, movement);
        setObserverRotation(observer, movementYaw(movement, reverse), 0.0f);
        if (horizontalDistanceSqr(before, observer.m_20182_()) <= MIN_MOVE_DISTANCE_SQR) {
            agent.stuckTicks++;
            return false;
        }
        agent.stuckTicks = 0;
        return horizontalDistanceSqr(observer.m_20182_(), target)
            <= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE;
    }

    // Steps only onto safe outdoor footing with a small height change; otherwise the agent counts as stuck.
    private static boolean moveAmbientAgent(
        ServerLevel level,
        ObserverAgent agent,
        Vec3 target,
        double speed
    ) {
        DreamspaceObserverEntity observer = agent.observer;
        Vec3 delta = horizontal(target.m_82546_(observer.m_20182_()));
        double distance = delta.m_82553_();
        if (distance <= ARRIVAL_DISTANCE) {
            observer.m_20256_(Vec3.f_82478_);
            agent.stuckTicks = 0;
            return true;
        }
        // The next step is probed first so an agent that would leave outdoor footing or change
        // height by more than 1.25 blocks never takes it; the real move is then done by moveAgent.
        Vec3 next = observer.m_20182_().m_82549_(delta.m_82541_().m_82490_(Math.min(speed, distance)));
        Vec3 safe = safeFeetPosition(level, next.m_7096_(), observer.m_20186_(), next.m_7094_());
        if (safe == null || !canUseAmbientPosition(
            isOutdoor(level, safe), safe.m_7098_() - observer.m_20186_()
        )) {
            observer.m_20256_(Vec3.f_82478_);
            agent.stuckTicks++;
            return false;
        }
        return moveAgent(agent, target, speed, false);
    }

    /**
     * From each night's reveal tick until the end of that phase, reveals are attempted every tick;
     * groups already delivered are skipped inside revealGroupLeaders, so retries cost nothing for
     * them.
     */
    private static void handleRevealCues(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> activePlayers,
        int elapsed
    ) {
        if (session.nightPhase == PHASE_FIRST_NIGHT
            && elapsed >= config.firstRevealTick()) {
            revealGroupLeaders(
                level, config, session, session.groups, activePlayers, PHASE_FIRST_NIGHT, elapsed
            );
        }
        if (session.nightPhase == PHASE_SECOND_NIGHT
            && elapsed >= config.secondRevealTick()) {
            revealGroupLeaders(
                level, config, session, session.groups, activePlayers, PHASE_SECOND_NIGHT, elapsed
            );
        }
    }

    /**
     * Delivers the night's reveal for each group with members and a usable window aperture: the
     * leader is placed at the window's approach point with the smiley look. The first night starts
     * the head turn, plays the reveal sound and marks the window blocks used. The second night
     * stages the crowd, records the reveal start with sound and used blocks once, then breaks a
     * pane four ticks later. A group is marked delivered only when its steps succeed, so failures
     * retry next tick; the result reports whether every group was delivered.
     */
    private static boolean revealGroupLeaders(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ObserverGroup> groups,
        List<ServerPlayer> activePlayers,
        int phase,
        int elapsed
    ) {
        boolean allDelivered = true;
        for (ObserverGroup group : groups) {
            List<ServerPlayer> members = playersFor(group.members, activePlayers);
            if (members.isEmpty()
                || phase == PHASE_FIRST_NIGHT && group.firstRevealDelivered
                || phase == PHASE_SECOND_NIGHT && group.secondRevealDelivered) {
                continue;
            }
            ObserverAgent leader = leaderAgent(group);
            if (leader == null) {
                allDelivered = false;
                continue;
            }
            WindowAperture aperture = activeAperture(group);
            if (aperture == null || aperture.blocks().isEmpty()) {
                allDelivered = false;
                continue;
            }
            // Latching here keeps later house refreshes from moving the leader away from the
            // window where the reveal already began.
            if (group.latchedAperture == null) {
                // Keep using the aperture the reveal happens at.
                group.latchedAperture = aperture;
            }
            Vec3 reveal = aperture.approach();
            if (leader.observer == null || leader.observer.m_213877_()) {
                leader.observer = spawnObserver(
                    level, reveal, 0.0f, 0.0f, DreamspaceObserverEntity.Appearance.INSTANT_LN
                );
            }
            DreamspaceObserverEntity observer = leader.observer;
            if (observer == null) {
                allDelivered = false;
                continue;
            }
            ServerPlayer target = playerById(group.targetPlayerId, members);
            if (target == null) {
                target = members.get(0);
            }
            if (horizontalDistanceSqr(observer.m_20182_(), reveal)
                > ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
                observer.m_7678_(reveal.m_7096_(), reveal.m_7098_(), reveal.m_7094_(), observer.m_146908_(), 0.0f);
            }
            observer.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
            observer.m_20256_(Vec3.f_82478_);
            if (phase == PHASE_FIRST_NIGHT) {
                beginFirstRevealTurn(group, observer, target, elapsed);
                members.forEach(member -> playEffect(member, config.revealSound()));
                // Marking these blocks used keeps later aperture searches, including the second
                // night's, from choosing the same window.
                session.usedRevealWindowBlocks.addAll(aperture.blocks());
            } else {
                face(observer, target.m_146892_());
                if (!stageSecondNightCrowd(level, group, reveal, target, aperture)) {
                    allDelivered = false;
                    continue;
                }
                if (group.secondRevealStartElapsed < 0) {
                    // Record when the reveal started; the glass breaks a few ticks later.
                    group.secondRevealStartElapsed = elapsed;
                    members.forEach(member -> playEffect(member, config.revealSound()));
                    session.usedRevealWindowBlocks.addAll(aperture.blocks());
                }
                if (!shouldBreakSecondRevealWindow(
                    elapsed,
                    group.secondRevealStartElapsed
                )) {
                    allDelivered = false;
                    continue;
                }
                if (!breakSecondRevealWindow(level, aperture, observer)) {
                    allDelivered = false;
                    continue;
                }
            }
            if (phase == PHASE_FIRST_NIGHT) {
                group.firstRevealDelivered = true;
            } else {
                group.secondRevealDelivered = true;
            }
        }
        return allDelivered;
    }

    /**
     * Sets the body yaw to point away from the target and snaps the head to it with level pitch,
     * recording the start tick for tickFirstRevealTurn.
     */
    private static void beginFirstRevealTurn(
        ObserverGroup group,
        DreamspaceObserverEntity observer,
        ServerPlayer target,
        int elapsed
    ) {
        LookRotation targetRotation = lookRotation(observer, target.m_146892_());
        // Start facing away from the player; the head then turns toward them.
        group.firstRevealBodyYaw = wrapDegrees(targetRotation.yaw() + 180.0f);
        group.firstRevealStartElapsed = elapsed;
        setObserverHeadRotation(
            observer, group.firstRevealBodyYaw, group.firstRevealBodyYaw, 0.0f
        );
    }

    /**
     * Turns the head from the stored body yaw toward the target's current direction and pitch from
     * level toward the target's, by the eased progress; the body yaw itself stays fixed.
     */
    private static void tickFirstRevealTurn(
        ObserverGroup group,
        DreamspaceObserverEntity observer,
        ServerPlayer target,
        int elapsed
    ) {
        if (group.firstRevealStartElapsed < 0) {
            beginFirstRevealTurn(group, observer, target, elapsed);
            return;
        }
        LookRotation targetRotation = lookRotation(observer, target.m_146892_());
        float progress = firstRevealTurnProgress(elapsed - group.firstRevealStartElapsed);
        float yaw = Mth.m_14189_(progress, group.firstRevealBodyYaw, targetRotation.yaw());
        float pitch = Mth.m_14179_(progress, 0.0f, targetRotation.pitch());
        setObserverHeadRotation(
            observer,
            group.firstRevealBodyYaw,
            yaw,
            pitch
        );
    }

    /**
     * Smoothstep easing over FIRST_REVEAL_TURN_TICKS: after 2 of 5 ticks linear is 0.4 and the
     * result 0.16 × 2.2 = 0.352; from 5 ticks on it stays at 1.
     */
    static float firstRevealTurnProgress(int elapsedTicks) {
        float linear = Mth.m_14036_((float) elapsedTicks / FIRST_REVEAL_TURN_TICKS, 0.0f, 1.0f);
        return linear * linear * (3.0f - 2.0f * linear);
    }

    /**
     * For example, a second reveal started at elapsed 600 breaks its window from elapsed 604; a
     * start of -1 means not started and never breaks.
     */
    static boolean shouldBreakSecondRevealWindow(int elapsed, int revealStartElapsed) {
        return revealStartElapsed >= 0
            && elapsed - revealStartElapsed >= SECOND_REVEAL_GLASS_BREAK_DELAY_TICKS;
    }

    // Breaks the remaining pane nearest the observer's eyes, without drops.
    private static boolean breakSecondRevealWindow(
        ServerLevel level,
        WindowAperture aperture,
        DreamspaceObserverEntity observer
    ) {
        // If none of the aperture's recorded blocks is still glass or bars, this returns false and
        // the group stays undelivered.
        BlockPos glass = aperture.blocks().stream()
            .filter(pos -> isRevealAperture(level.m_8055_(pos)))
            .min(Comparator.comparingDouble(pos ->
                Vec3.m_82512_(pos).m_82557_(observer.m_146892_())
            ))
            .orElse(null);
        return glass != null && level.m_46961_(glass, false);
    }

    /**
     * Places each reveal-crowd agent at its grid slot behind the leader, moving live entities and
     * spawning missing ones as white observers facing the target; returns false if any crowd
     * member could not be placed.
     */
    private static boolean stageSecondNightCrowd(
        ServerLevel level,
        ObserverGroup group,
        Vec3 reveal,
        ServerPlayer target,
        WindowAperture aperture
    ) {
        boolean allStaged = true;
        int crowdIndex = 0;
        for (ObserverAgent agent : group.agents) {
            if (agent.role != AgentRole.REVEAL_CROWD) {
                continue;
            }
            Vec3 placement =
                secondRevealPosition(level, reveal, target, aperture, crowdIndex++);
            if (agent.observer != null && !agent.observer.m_213877_()) {
                agent.observer.m_7678_(
                    placement.m_7096_(), placement.m_7098_(), placement.m_7094_(),
                    agent.observer.m_146908_(), 0.0f
                );
            } else {
                agent.observer = spawnObserver(
                    level, placement, 0.0f, 0.0f, DreamspaceObserverEntity.Appearance.WHITE
                );
            }
            if (agent.observer != null && !agent.observer.m_213877_()) {
                agent.observer.setAppearance(DreamspaceObserverEntity.Appearance.WHITE);
                agent.observer.m_20256_(Vec3.f_82478_);
                face(agent.observer, target.m_146892_());
            } else {
                allStaged = false;
            }
        }
        return allStaged;
    }

    /**
     * Computes a crowd member's spot: along the window's outward axis and its perpendicular, using
     * the grid offset for its index, at the target's feet height so eyes line up. The spot must be
     * free for two blocks and visible to the target, either with nothing in the way or with only
     * the window's own blocks; four sideways nudges of up to 0.9 blocks are tried before falling
     * back to the raw spot.
     */
    private static Vec3 secondRevealPosition(
        ServerLevel level,
        Vec3 reveal,
        ServerPlayer target,
        WindowAperture aperture,
        int crowdIndex
    ) {
        Vec3 outward = aperture == null
            ? horizontal(reveal.m_82546_(target.m_20182_()))
            : directionVector(aperture.outward());
        outward = outward.m_82556_() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : outward.m_82541_();
        // right is outward rotated a quarter turn in the horizontal plane, so offsets along it run
        // parallel to the window wall.
        Vec3 right = new Vec3(-outward.m_7094_(), 0.0, outward.m_7096_());
        double width = aperture == null ? 3.0 : aperture.width();
        Vec3 offset = secondRevealOffset(crowdIndex, width);
        Vec3 candidate = reveal.m_82549_(right.m_82490_(offset.m_7096_())).m_82549_(outward.m_82490_(offset.m_7094_()));
        Vec3 safe = eyeAlignedFeetPosition(level, candidate.m_7096_(), target.m_20186_(), candidate.m_7094_());
        if (safe != null && isVisibleThroughAperture(level, target, safe, aperture)) {
            return safe;
        }

        // Try small sideways nudges before giving up on a checked position.
        for (double lateralNudge : new double[]{-0.45, 0.45, -0.9, 0.9}) {
            Vec3 nudged = candidate.m_82549_(right.m_82490_(lateralNudge));
            safe = eyeAlignedFeetPosition(level, nudged.m_7096_(), target.m_20186_(), nudged.m_7094_());
            if (safe != null && isVisibleThroughAperture(level, target, safe, aperture)) {
                return safe;
            }
        }
        // Fall back to the unchecked spot at the player's feet height.
        return new Vec3(candidate.m_7096_(), target.m_20186_(), candidate.m_7094_());
    }

    static Vec3 secondRevealOffset(int crowdIndex) {
        return secondRevealOffset(crowdIndex, 3.0);
    }

    /**
     * Lays the crowd out in rows behind the leader, one column per block of window width up to
     * four, centred on the window. With width 3: index 0 → lateral -1, depth 0.8; index 2 →
     * lateral 1, depth 0.8; index 4 → row 1, lateral 0, depth 1.7.
     */
    static Vec3 secondRevealOffset(int crowdIndex, double apertureWidth) {
        int columns = Math.max(1, Math.min(4, (int) Math.floor(apertureWidth)));
        int row = crowdIndex / columns;
        int column = crowdIndex % columns;
        return new Vec3(column - (columns - 1) * 0.5, 0.0, 0.8 + row * 0.9);
    }

    /**
     * Regroups one last time, then sets finaleStarted, which stops all further regrouping; each
     * group with members gets its break-in leader, and each member gets the jumpscare packet and
     * sound.
     */
    private static void startFinale(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> activePlayers
    ) {
        updateObserverGroups(level, config, session, activePlayers);
        session.finaleStarted = true;
        for (ObserverGroup group : session.groups) {
            List<ServerPlayer> members = playersFor(group.members, activePlayers);
            if (members.isEmpty()) {
                continue;
            }
            startFinaleForGroup(level, config, group, members);
            for (ServerPlayer member : members) {
                sendJumpscareStart(level, config, session, member);
                playEffect(member, config.jumpscareSound());
            }
        }
    }

    private static void startFinaleForGroup(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        ObserverGroup group,
        List<ServerPlayer> members
    ) {
        ensureIntrusionLeader(level, group, members);
    }

    /**
     * Tells the client when the finale began in absolute game time and how long it and the impact
     * offset are. For example, finale at 1200, impact at 1260 and return at 1300 send a duration
     * of 100 and an impact offset of 60.
     */
    private static void sendJumpscareStart(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        ServerPlayer player
    ) {
        DreamshiftNetwork.sendInstantLnJumpscareStart(
            player,
            session.sessionId,
            level.m_46472_(),
            session.timelineStartGameTime + config.finaleTick(),
            config.returnTick() - config.finaleTick(),
            config.impactTick() - config.finaleTick()
        );
    }

    /**
     * Until impact, every group with members keeps its leader alive and advances the break-in and
     * chase each tick.
     */
    private static void tickFinaleApproach(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> activePlayers
    ) {
        for (ObserverGroup group : session.groups) {
            List<ServerPlayer> members = playersFor(group.members, activePlayers);
            if (members.isEmpty()) {
                continue;
            }
            ensureIntrusionLeader(level, group, members);
            tickAttackGroup(level, config, group, members);
        }
    }

    /**
     * Fires once: each group's leader, if live, shows the smiley look and swings, and each active
     * member of each group hears the impact, is hit and is queued for return.
     */
    private static void playImpact(
        DreamspaceEncounter.InstantLnEncounter config,
        Session session,
        List<ServerPlayer> activePlayers
    ) {
        session.impactPlayed = true;
        Map<UUID, ServerPlayer> byId = new HashMap<>();
        activePlayers.forEach(player -> byId.put(player.m_20148_(), player));
        for (ObserverGroup group : session.groups) {
            DreamspaceObserverEntity leader = leaderEntity(group);
            if (leader != null && !leader.m_213877_()) {
                leader.setAppearance(DreamspaceObserverEntity.Appearance.INSTANT_LN);
                leader.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            for (UUID memberId : group.members) {
                ServerPlayer member = byId.get(memberId);
                if (member == null) {
                    continue;
                }
                playEffect(member, config.impactSound());
                hitPlayer(member, leader, config);
                session.pendingReturns.add(memberId);
            }
        }
    }

    /**
     * Tries to send each queued player back from the dreamspace; players no longer active are
     * dropped from the queue, and a failed return leaves the player queued to retry next tick. The
     * copy allows removal while iterating.
     */
    private static void attemptReturns(Session session, List<ServerPlayer> activePlayers) {
        Map<UUID, ServerPlayer> byId = new HashMap<>();
        activePlayers.forEach(player -> byId.put(player.m_20148_(), player));
        for (UUID playerId : List.copyOf(session.pendingReturns)) {
            ServerPlayer player = byId.get(playerId);
            if (player == null) {
                session.pendingReturns.remove(playerId);
                continue;
            }
            // The soundtrack stop is sent on every attempt, including attempts that fail.
            DreamshiftNetwork.sendScriptedSoundtrackStop(player, session.sessionId);
            if (RealitySlipManager.returnFromDreamspace(player)) {
                session.pendingReturns.remove(playerId);
            }
        }
    }

    /**
     * Applies the finale hit without killing: damage is capped at current health minus one. For
     * example, health 5 and hitDamage 6 deal 4, leaving 1; at health 1 or below no damage is dealt
     * and the player's f_19864_ flag is set instead.
     */
    private static void hitPlayer(
        ServerPlayer player,
        DreamspaceObserverEntity observer,
        DreamspaceEncounter.InstantLnEncounter config
    ) {
        float damage = Math.min(config.hitDamage(), Math.max(0.0f, player.m_21223_() - 1.0f));
        if (damage > 0.0f) {
            if (observer != null && !observer.m_213877_()) {
                player.m_6469_(player.m_269291_().m_269333_(observer), damage);
            } else {
                player.m_6469_(player.m_269291_().m_269264_(), damage);
            }
        } else {
            player.f_19864_ = true;
        }
    }

    /**
     * Casts from the observer's eyes to the target's eyes and breaks the first blocking block only
     * if it is a door, glass or bars; any other hit, or no hit, returns false.
     */
    private static boolean breakFinalePathBlock(
        ServerLevel level,
        DreamspaceObserverEntity observer,
        ServerPlayer target
    ) {
        BlockHitResult hit = level.m_45547_(new ClipContext(
            observer.m_146892_(),
            target.m_146892_(),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            observer
        ));
        return hit.m_6662_() == HitResult.Type.BLOCK && breakFinaleBlock(level, hit.m_82425_());
    }

    private static boolean breakFinaleBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!isFinaleBreakTarget(state)) {
            return false;
        }
        // A door is broken as a pair, whichever half was hit, by first finding its lower half.
        if (state.m_60734_() instanceof DoorBlock) {
            BlockPos lower = finaleDoorLowerHalf(pos, state);
            boolean broke = destroyFinaleBlock(level, lower.m_7494_());
            return destroyFinaleBlock(level, lower) || broke;
        }
        return level.m_46961_(pos, false);
    }

    private static boolean breakFinaleEntry(ServerLevel level, BlockPos feetPos) {
        // Break both the feet and head block; report whether either broke.
        boolean broke = breakFinaleBlock(level, feetPos);
        return breakFinaleBlock(level, feetPos.m_7494_()) || broke;
    }

    /**
     * Re-checks the block type so that, for a door, only the door halves are destroyed and never
     * an unrelated block above or below.
     */
    private static boolean destroyFinaleBlock(ServerLevel level, BlockPos pos) {
        if (!isFinaleBreakTarget(level.m_8055_(pos))) {
            return false;
        }
        return level.m_46961_(pos, false);
    }

    static boolean isFinaleBreakTarget(BlockState state) {
        return isFinaleBreakTargetBlockClass(state.m_60734_().getClass());
    }

    static boolean isFinaleBreakTargetBlockClass(Class<?> blockClass) {
        return DoorBlock.class.isAssignableFrom(blockClass)
            || AbstractGlassBlock.class.isAssignableFrom(blockClass)
            || IronBarsBlock.class.isAssignableFrom(blockClass);
    }

    /**
     * Ranks break-in materials for findIntrusionEntry: doors 0, glass and bars 1, anything else
     * the maximum, so an entry through a door is preferred over one through a window.
     */
    static int finaleBreakPriorityBlockClass(Class<?> blockClass) {
        if (DoorBlock.class.isAssignableFrom(blockClass)) {
            return 0;
        }
        return isFinaleBreakTargetBlockClass(blockClass) ? 1 : Integer.MAX_VALUE;
    }

    /**
     * Maps either half of a door to its lower half; non-door states and states without the half
     * property stay where they are.
     */
    static BlockPos finaleDoorLowerHalf(BlockPos pos, BlockState state) {
        boolean upperHalf = state.m_60734_() instanceof DoorBlock
            && state.m_61138_(DoorBlock.f_52730_)
            && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER;
        return finaleDoorLowerHalf(pos, upperHalf);
    }

    static BlockPos finaleDoorLowerHalf(BlockPos pos, boolean upperHalf) {
        return upperHalf ? pos.m_7495_() : pos;
    }

    /**
     * Builds a group's site: among the rooms enclosing any member, it picks the one holding the
     * most members, with ties going to the smaller floor area, and moves the target to a member
     * inside it if needed. With a room it rings the room with patrol points, finds a break-in
     * entry, the front door side and a window facing out; without one it uses a radial patrol ring
     * around the members' centroid and searches doors and windows around the target. Returns null
     * only for an empty member list.
     */
    private static HouseSite resolveHouseSite(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        List<ServerPlayer> members,
        UUID targetPlayerId,
        Set<BlockPos> usedRevealWindowBlocks
    ) {
        if (members.isEmpty()) {
            return null;
        }
        ServerPlayer target = playerById(targetPlayerId, members);
        if (target == null) {
            target = members.get(0);
        }

        InteriorBounds bestBounds = null;
        int bestOccupants = 0;
        int bestArea = Integer.MAX_VALUE;
        int searchRadius = Math.max(4, (int) Math.ceil(config.windowSearchRadius()));
        for (ServerPlayer member : members) {
            InteriorBounds bounds = findEnclosedInterior(
                level, member.m_20183_(), searchRadius
            );
            if (bounds == null) {
                continue;
            }
            int occupants = 0;
            for (ServerPlayer candidate : members) {
                BlockPos pos = candidate.m_20183_();
                if (bounds.contains(pos)) {
                    occupants++;
                }
            }
            int area = bounds.area();
            // Room candidates come from each member's own flood fill, so several members in one
            // room produce the same bounds and only the area tie-break differs across rooms.
            if (occupants > bestOccupants || occupants == bestOccupants && area < bestArea) {
                bestBounds = bounds;
                bestOccupants = occupants;
                bestArea = area;
            }
        }
        if (bestBounds != null && !bestBounds.contains(target.m_20183_())) {
            for (ServerPlayer member : members) {
                if (bestBounds.contains(member.m_20183_())) {
                    target = member;
                    break;
                }
            }
        }
        Vec3 center = bestBounds == null
            ? groupCentroid(members)
            : bestBounds.center();
        List<Vec3> patrolPoints = bestBounds == null
            ? radialPatrolPoints(level, config, center, target.m_20186_())
            : housePatrolPoints(level, config, bestBounds);
        IntrusionEntry intrusionEntry = bestBounds == null
            ? null
            : findIntrusionEntry(level, bestBounds, target.m_20182_());
        Direction front = bestBounds == null
            ? findNearestDoorDirection(level, target, config.windowSearchRadius())
            : findFrontDoorDirection(level, bestBounds, target.m_20182_());
        WindowAperture windowAperture = bestBounds == null
            ? findNearestWindowAperture(
                level, target, config.windowSearchRadius(), front, usedRevealWindowBlocks
            )
            : findWindowAperture(
                level, target, bestBounds, front, usedRevealWindowBlocks
            );
        // If the sky-restricted rings produce no point, a radial ring without the sky requirement
        // is tried; the list can still end up empty.
        if (patrolPoints.isEmpty()) {
            patrolPoints = radialPatrolPoints(level, config, center, target.m_20186_(), false);
        }
        return new HouseSite(
            windowAperture,
            List.copyOf(patrolPoints),
            center,
            target.m_20148_(),
            bestBounds != null,
            intrusionEntry
        );
    }

    // Side of the room whose wall holds the door closest to the target.
    private static Direction findFrontDoorDirection(
        ServerLevel level,
        InteriorBounds bounds,
        Vec3 target
    ) {
        Direction bestDirection = null;
        double bestDistance = Double.MAX_VALUE;
        // For each horizontal side, the cells one step outside the room edge are scanned along the
        // whole edge at feet and head height; the side of the door nearest the target wins, and
        // null means no door touches the room.
        for (Direction outward : Direction.Plane.HORIZONTAL) {
            int min = outward.m_122434_() == Direction.Axis.X ? bounds.minZ() : bounds.minX();
            int max = outward.m_122434_() == Direction.Axis.X ? bounds.maxZ() : bounds.maxX();
            for (int lateral = min; lateral <= max; lateral++) {
                int interiorX = outward == Direction.WEST ? bounds.minX()
                    : outward == Direction.EAST ? bounds.maxX()
                        : lateral;
                int interiorZ = outward == Direction.NORTH ? bounds.minZ()
                    : outward == Direction.SOUTH ? bounds.maxZ()
                        : lateral;
                BlockPos wallFeet =
                    new BlockPos(interiorX, bounds.feetY(), interiorZ).m_121945_(outward);
                if (!(level.m_8055_(wallFeet).m_60734_() instanceof DoorBlock)
                    && !(level.m_8055_(wallFeet.m_7494_()).m_60734_() instanceof DoorBlock)) {
                    continue;
                }
                double distance = horizontalDistanceSqr(Vec3.m_82512_(wallFeet), target);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestDirection = outward;
                }
            }
        }
        return bestDirection;
    }

    /**
     * Scans a square of the given radius around the target, one block below to two above, for
     * lower door halves, and returns the compass side of the nearest one relative to the target;
     * null when no door is found.
     */
    private static Direction findNearestDoorDirection(
        ServerLevel level,
        ServerPlayer target,
        double searchRadius
    ) {
        int radius = (int) Math.ceil(searchRadius);
        BlockPos origin = target.m_20183_();
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int x = origin.m_123341_() - radius; x <= origin.m_123341_() + radius; x++) {
            for (int z = origin.m_123343_() - radius; z <= origin.m_123343_() + radius; z++) {
                for (int y = origin.m_123342_() - 1; y <= origin.m_123342_() + 2; y++) {
                    BlockPos candidate = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(candidate);
                    if (!(state.m_60734_() instanceof DoorBlock)
                        || state.m_61138_(DoorBlock.f_52730_)
                            && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
                        continue;
                    }
                    double distance = Vec3.m_82512_(candidate).m_82557_(target.m_20182_());
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = candidate;
                    }
                }
            }
        }
        if (nearest == null) {
            return null;
        }
        return nearestHorizontalDirection(
            horizontal(Vec3.m_82512_(nearest).m_82546_(target.m_20182_()))
        );
    }

    /**
     * Collects break-in candidates across all four walls of the room and returns the one with the
     * best material priority, then the one whose inside point is nearest the target; null if none
     * qualifies.
     */
    private static IntrusionEntry findIntrusionEntry(
        ServerLevel level,
        InteriorBounds bounds,
        Vec3 target
    ) {
        List<IntrusionEntry> candidates = new ArrayList<>();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            addIntrusionEntry(
                level, new BlockPos(x, bounds.feetY(), bounds.minZ()), Direction.NORTH, target,
                candidates
            );
            addIntrusionEntry(
                level, new BlockPos(x, bounds.feetY(), bounds.maxZ()), Direction.SOUTH, target,
                candidates
            );
        }
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            addIntrusionEntry(
                level, new BlockPos(bounds.minX(), bounds.feetY(), z), Direction.WEST, target,
                candidates
            );
            addIntrusionEntry(
                level, new BlockPos(bounds.maxX(), bounds.feetY(), z), Direction.EAST, target,
                candidates
            );
        }
        return candidates.stream()
            .min(Comparator.comparingInt(IntrusionEntry::priority)
                .thenComparingDouble(IntrusionEntry::distanceSqr))
            .orElse(null);
    }

    /**
     * A wall column qualifies when its feet and head blocks are each passable or breakable and at
     * least one is breakable, so plain openings are skipped; both the outside cell beyond it and
     * the inside cell must have safe footing. Priority is the better of the two blocks' ranks.
     */
    private static void addIntrusionEntry(
        ServerLevel level,
        BlockPos interiorFeet,
        Direction outward,
        Vec3 target,
        List<IntrusionEntry> candidates
    ) {
        BlockPos entryFeet = interiorFeet.m_121945_(outward);
        BlockState feetState = level.m_8055_(entryFeet);
        BlockState headState = level.m_8055_(entryFeet.m_7494_());
        boolean feetPassable = feetState.m_60812_(level, entryFeet).m_83281_();
        boolean headPassable = headState.m_60812_(level, entryFeet.m_7494_()).m_83281_();
        boolean feetBreakable = isFinaleBreakTarget(feetState);
        boolean headBreakable = isFinaleBreakTarget(headState);
        if ((!feetPassable && !feetBreakable)
            || (!headPassable && !headBreakable)
            || !feetBreakable && !headBreakable) {
            return;
        }

        BlockPos exteriorFeet = entryFeet.m_121945_(outward);
        Vec3 exterior = safeFeetPosition(
            level, exteriorFeet.m_123341_() + 0.5, exteriorFeet.m_123342_(), exteriorFeet.m_123343_() + 0.5
        );
        Vec3 interior = safeFeetPosition(
            level, interiorFeet.m_123341_() + 0.5, interiorFeet.m_123342_(), interiorFeet.m_123343_() + 0.5
        );
        if (exterior == null || interior == null) {
            return;
        }
        int priority = Math.min(
            finaleBreakPriorityBlockClass(feetState.m_60734_().getClass()),
            finaleBreakPriorityBlockClass(headState.m_60734_().getClass())
        );
        candidates.add(new IntrusionEntry(
            entryFeet,
            exterior,
            interior,
            priority,
            horizontalDistanceSqr(interior, target)
        ));
    }

    /**
     * Decides whether a player stands in a small room by flood-filling two-block-high passable
     * columns on the player's feet level within a square of side just under twice radius. Reaching
     * the square's edge through a passable column marks the space as open, as does filling more
     * than 512 cells; fewer than 4 cells is also rejected. Only a single Y level is filled, so
     * steps or height changes act as walls. The result is the filled cells' bounding box.
     */
    private static InteriorBounds findEnclosedInterior(
        ServerLevel level,
        BlockPos playerPos,
        int radius
    ) {
        BlockPos start = findPassableFeet(level, playerPos);
        if (start == null) {
            return null;
        }
        int feetY = start.m_123342_();
        int minX = start.m_123341_();
        int maxX = start.m_123341_();
        int minZ = start.m_123343_();
        int maxZ = start.m_123343_();
        boolean leaked = false;

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        queue.add(start);
        visited.add(start.m_121878_());

        // The cap is checked before each dequeue, so the visited set can exceed it slightly; the
        // size check after the loop then rejects that case.
        while (!queue.isEmpty() && visited.size() <= MAX_INTERIOR_CELLS) {
            BlockPos current = queue.removeFirst();
            minX = Math.min(minX, current.m_123341_());
            maxX = Math.max(maxX, current.m_123341_());
            minZ = Math.min(minZ, current.m_123343_());
            maxZ = Math.max(maxZ, current.m_123343_());

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = current.m_121945_(direction);
                if (Math.abs(next.m_123341_() - start.m_123341_()) >= radius
                    || Math.abs(next.m_123343_() - start.m_123343_()) >= radius) {
                    if (isPassableColumn(level, next)) {
                        leaked = true;
                    }
                    continue;
                }
                if (isPassableColumn(level, next) && visited.add(next.m_121878_())) {
                    queue.addLast(next);
                }
            }
        }

        if (leaked || visited.size() > MAX_INTERIOR_CELLS || visited.size() < 4) {
            return null;
        }
        return new InteriorBounds(minX, maxX, minZ, maxZ, feetY);
    }

    /**
     * Tries one block below the origin first, then the origin, then one above, returning the first
     * open two-block column.
     */
    private static BlockPos findPassableFeet(ServerLevel level, BlockPos origin) {
        for (int offset = -1; offset <= 1; offset++) {
            BlockPos candidate = origin.m_7918_(0, offset, 0);
            if (isPassableColumn(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A column is passable when both the feet and the head block have an empty collision shape.
     */
    private static boolean isPassableColumn(ServerLevel level, BlockPos feet) {
        return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
            && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
    }

    /**
     * Proposes patrol points every two blocks along a ring two blocks outside the room; each must
     * be safe outdoor footing within the configured patrol radii of the room centre, so the list
     * can come back empty.
     */
    private static List<Vec3> housePatrolPoints(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        InteriorBounds bounds
    ) {
        List<Vec3> points = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        int padding = 2; // Points ring the room just outside its walls.
        int minX = bounds.minX() - padding;
        int maxX = bounds.maxX() + padding;
        int minZ = bounds.minZ() - padding;
        int maxZ = bounds.maxZ() + padding;
        for (int x = minX; x <= maxX; x += 2) {
            addPatrolPoint(level, config, bounds.center(), bounds.feetY(), x, minZ, points, seen, true);
            addPatrolPoint(level, config, bounds.center(), bounds.feetY(), x, maxZ, points, seen, true);
        }
        for (int z = minZ; z <= maxZ; z += 2) {
            addPatrolPoint(level, config, bounds.center(), bounds.feetY(), minX, z, points, seen, true);
            addPatrolPoint(level, config, bounds.center(), bounds.feetY(), maxX, z, points, seen, true);
        }
        return points;
    }

    private static List<Vec3> radialPatrolPoints(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Vec3 center,
        double nearY
    ) {
        return radialPatrolPoints(level, config, center, nearY, true);
    }

    /**
     * Proposes 24 points at 15-degree steps whose radius cycles through the minimum, midpoint and
     * maximum patrol radius. For example, with radii 6 and 12: index 0 uses 6, index 1 uses 9,
     * index 2 uses 12.
     */
    private static List<Vec3> radialPatrolPoints(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Vec3 center,
        double nearY,
        boolean requireSky
    ) {
        List<Vec3> points = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (int index = 0; index < 24; index++) {
            double progress = index / 24.0;
            double angle = (Math.PI * 2.0) * progress;
            double radius = config.patrolMinRadius()
                + (config.patrolMaxRadius() - config.patrolMinRadius())
                    * ((index % 3) / 2.0);
            int x = (int) Math.floor(center.m_7096_() + Math.cos(angle) * radius);
            int z = (int) Math.floor(center.m_7094_() + Math.sin(angle) * radius);
            addPatrolPoint(level, config, center, nearY, x, z, points, seen, requireSky);
        }
        return points;
    }

    /**
     * Drops footing to a safe spot near nearY, optionally requires it to be outdoor, keeps it only
     * if its horizontal distance from center lies within the patrol radii, and de-duplicates by
     * block position.
     */
    private static void addPatrolPoint(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        Vec3 center,
        double nearY,
        int x,
        int z,
        List<Vec3> points,
        Set<BlockPos> seen,
        boolean requireSky
    ) {
        Vec3 safe = safeFeetPosition(level, x + 0.5, nearY, z + 0.5);
        if (safe == null || requireSky && !isOutdoor(level, safe)) {
            return;
        }
        double distance = Math.sqrt(horizontalDistanceSqr(safe, center));
        if (distance < config.patrolMinRadius() || distance > config.patrolMaxRadius()) {
            return;
        }
        BlockPos key = BlockPos.m_274446_(safe);
        if (seen.add(key)) {
            points.add(safe);
        }
    }

    /**
     * Searches for windows two blocks beyond the room on every side, from the room's feet level up
     * three blocks.
     */
    private static WindowAperture findWindowAperture(
        ServerLevel level,
        ServerPlayer target,
        InteriorBounds bounds,
        Direction front,
        Set<BlockPos> usedRevealWindowBlocks
    ) {
        return findWindowAperture(
            level,
            target,
            bounds.minX() - 2, bounds.maxX() + 2,
            bounds.feetY(), bounds.feetY() + 3,
            bounds.minZ() - 2, bounds.maxZ() + 2,
            bounds,
            front,
            usedRevealWindowBlocks
        );
    }

    /**
     * Without a room, searches a square around the target from one block below its feet to four
     * above.
     */
    private static WindowAperture findNearestWindowAperture(
        ServerLevel level,
        ServerPlayer target,
        double searchRadius,
        Direction front,
        Set<BlockPos> usedRevealWindowBlocks
    ) {
        int radius = (int) Math.ceil(searchRadius);
        BlockPos origin = target.m_20183_();
        return findWindowAperture(
            level,
            target,
            origin.m_123341_() - radius, origin.m_123341_() + radius,
            origin.m_123342_() - 1, origin.m_123342_() + 4,
            origin.m_123343_() - radius, origin.m_123343_() + radius,
            null,
            front,
            usedRevealWindowBlocks
        );
    }

    /**
     * Gathers glass and bars in the box, then for each outward direction splits them into flat
     * panes and keeps panes that are unused, face away from the reference point (room centre or
     * target), have free footing 1.5 blocks outside at the target's feet height (outdoor too when
     * there is no room) and have an eye-level block with a clear line out to that spot. Score is
     * squared distance to the target minus 16 per block of width; a pane on the front-door side
     * beats any other.
     */
    private static WindowAperture findWindowAperture(
        ServerLevel level,
        ServerPlayer target,
        int minX,
        int maxX,
        int minY,
        int maxY,
        int minZ,
        int maxZ,
        InteriorBounds interior,
        Direction front,
        Set<BlockPos> usedRevealWindowBlocks
    ) {
        Set<BlockPos> windows = new HashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isRevealAperture(level.m_8055_(pos))) {
                        windows.add(pos);
                    }
                }
            }
        }

        WindowAperture best = null;
        double bestScore = Double.MAX_VALUE;
        boolean bestIsFront = false;
        for (Direction outward : Direction.Plane.HORIZONTAL) {
            Set<BlockPos> remaining = new HashSet<>(windows);
            while (!remaining.isEmpty()) {
                BlockPos seed = remaining.iterator().next();
                Set<BlockPos> component = windowComponent(remaining, seed, outward);
                remaining.removeAll(component);
                if (!isUnusedRevealAperture(component, usedRevealWindowBlocks)) {
                    continue;
                }

                Vec3 center = componentCenter(component);
                Vec3 outwardSample = center.m_82549_(directionVector(outward));
                Vec3 reference = interior == null ? target.m_20182_() : interior.center();
                // The same blocks are tried for all four directions; only the directions pointing
                // away from the reference survive this test, which fixes which side of the wall
                // the observer stands on.
                if (horizontalDistanceSqr(outwardSample, reference)
                    <= horizontalDistanceSqr(center, reference)) {
                    continue;
                }

                Vec3 approach = eyeAlignedFeetPosition(
                    level,
                    center.m_7096_() + outward.m_122429_() * 1.5,
                    target.m_20186_(),
                    center.m_7094_() + outward.m_122431_() * 1.5
                );
                if (approach == null || interior == null && !isOutdoor(level, approach)) {
                    continue;
                }

                Set<BlockPos> eyeLevelBlocks =
                    eyeLevelBlocks(component, target.m_20188_());
                if (eyeLevelBlocks.isEmpty()
                    || !canSeeRevealPositionFromWindow(
                        level, eyeLevelBlocks, outward, approach, target
                    )) {
                    continue;
                }
                double width = windowComponentWidth(component, outward);
                // Width outweighs distance: a one-wide pane 3 blocks away scores 9 - 16 = -7,
                // while a three-wide pane 6 blocks away scores 36 - 48 = -12 and wins.
                double score = horizontalDistanceSqr(center, target.m_20182_()) - width * 16.0;
                boolean isFront = front != null && outward == front;
                if (isBetterRevealAperture(isFront, score, bestIsFront, bestScore)) {
                    bestScore = score;
                    bestIsFront = isFront;
                    best = new WindowAperture(approach, outward, width, eyeLevelBlocks);
                }
            }
        }
        return best;
    }

    /**
     * Flood-fills window blocks connected vertically or sideways along the wall for this outward
     * direction; blocks stacked along the outward axis are not joined, so parallel panes stay
     * separate.
     */
    static Set<BlockPos> windowComponent(
        Set<BlockPos> windows,
        BlockPos seed,
        Direction outward
    ) {
        Set<BlockPos> component = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);
        component.add(seed);
        Direction sideA = outward.m_122434_() == Direction.Axis.X ? Direction.NORTH : Direction.WEST;
        Direction sideB = sideA.m_122424_();
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (Direction direction : List.of(Direction.UP, Direction.DOWN, sideA, sideB)) {
                BlockPos next = current.m_121945_(direction);
                if (windows.contains(next) && component.add(next)) {
                    queue.addLast(next);
                }
            }
        }
        return component;
    }

    /**
     * Width is the inclusive span of lateral coordinates: blocks at x 10 to 12 in a wall facing
     * north or south give 3.
     */
    static double windowComponentWidth(Set<BlockPos> component, Direction outward) {
        if (component.isEmpty()) {
            return 0.0;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (BlockPos pos : component) {
            int lateral = outward.m_122434_() == Direction.Axis.X ? pos.m_123343_() : pos.m_123341_();
            min = Math.min(min, lateral);
            max = Math.max(max, lateral);
        }
        return max - min + 1.0;
    }

    /**
     * Average of block centres; an empty set gives the origin because the divisor is at least 1.
     */
    private static Vec3 componentCenter(Set<BlockPos> component) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (BlockPos pos : component) {
            x += pos.m_123341_() + 0.5;
            y += pos.m_123342_() + 0.5;
            z += pos.m_123343_() + 0.5;
        }
        double divisor = Math.max(1, component.size());
        return new Vec3(x / divisor, y / divisor, z / divisor);
    }

    /**
     * Glass and bars count as reveal windows, but door blocks and Blocks.f_50183_ are excluded.
     */
    static boolean isRevealAperture(BlockState state) {
        return !(state.m_60734_() instanceof DoorBlock)
            && state.m_60734_() != Blocks.f_50183_
            && isRevealApertureBlockClass(state.m_60734_().getClass());
    }

    static boolean isRevealApertureBlockClass(Class<? extends Block> blockClass) {
        return AbstractGlassBlock.class.isAssignableFrom(blockClass)
            || IronBarsBlock.class.isAssignableFrom(blockClass);
    }

    /**
     * For example, with eye height 65.62, a block at y 65 (centre 65.5) is 0.12 away and kept,
     * while y 64 (centre 64.5) is 1.12 away and dropped.
     */
    static Set<BlockPos> eyeLevelBlocks(Set<BlockPos> component, double playerEyeY) {
        Set<BlockPos> result = new HashSet<>();
        for (BlockPos pos : component) {
            if (Math.abs(pos.m_123342_() + 0.5 - playerEyeY) <= MAX_REVEAL_EYE_DELTA) {
                result.add(pos);
            }
        }
        return Set.copyOf(result);
    }

    static boolean isUnusedRevealAperture(
        Set<BlockPos> candidate,
        Set<BlockPos> used
    ) {
        return candidate.stream().noneMatch(used::contains);
    }

    /**
     * A front-facing candidate always replaces a non-front best; a non-front candidate never
     * replaces a front best; otherwise the lower score wins.
     */
    static boolean isBetterRevealAperture(
        boolean candidateIsFront,
        double candidateScore,
        boolean currentIsFront,
        double currentScore
    ) {
        return candidateIsFront && !currentIsFront
            || candidateIsFront == currentIsFront && candidateScore < currentScore;
    }

    // Checks the line from just outside the nearest pane to the observer's eye height.
    private static boolean canSeeRevealPositionFromWindow(
        ServerLevel level,
        Set<BlockPos> windows,
        Direction outward,
        Vec3 observerFeet,
        ServerPlayer player
    ) {
        // The sight line starts 0.51 blocks outside the pane nearest the observer's feet, just
        // past its face, so the pane itself does not block the test, and ends 1.45 blocks above
        // the feet.
        BlockPos window = windows.stream()
            .min(Comparator.comparingDouble(pos ->
                Vec3.m_82512_(pos).m_82557_(observerFeet)
            ))
            .orElse(null);
        if (window == null) {
            return false;
        }
        Vec3 outsideGlass = Vec3.m_82512_(window)
            .m_82520_(outward.m_122429_() * 0.51, 0.0, outward.m_122431_() * 0.51);
        BlockHitResult hit = level.m_45547_(new ClipContext(
            outsideGlass,
            observerFeet.m_82520_(0.0, 1.45, 0.0),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * True when the ray from the player's eyes to the observer's eye height is clear or is first
     * stopped by one of the aperture's own blocks, meaning the observer is seen through the
     * window.
     */
    private static boolean isVisibleThroughAperture(
        ServerLevel level,
        ServerPlayer player,
        Vec3 observerFeet,
        WindowAperture aperture
    ) {
        if (aperture == null || aperture.blocks().isEmpty()) {
            return true;
        }
        BlockHitResult hit = level.m_45547_(new ClipContext(
            player.m_146892_(),
            observerFeet.m_82520_(0.0, 1.45, 0.0),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));
        return hit.m_6662_() == HitResult.Type.MISS
            || aperture.blocks().contains(hit.m_82425_());
    }

    /**
     * Treats a position as outdoor according to the level's check on the block one above its block
     * position.
     */
    private static boolean isOutdoor(ServerLevel level, Vec3 position) {
        return level.m_45527_(BlockPos.m_274446_(position).m_7494_());
    }

    /**
     * Picks a random patrol point from the group's random, nudging to the next point in the list
     * if it equals previous; null when the site has no points.
     */
    private static Vec3 choosePatrolTarget(ObserverGroup group, Vec3 previous) {
        if (group.site == null || group.site.patrolPoints().isEmpty()) {
            return null;
        }
        List<Vec3> points = group.site.patrolPoints();
        if (points.size() == 1) {
            return points.get(0);
        }
        Vec3 selected = points.get(group.random.nextInt(points.size()));
        if (selected.equals(previous)) {
            selected = points.get((points.indexOf(selected) + 1) % points.size());
        }
        return selected;
    }

    /**
     * Tries the patrol points in shuffled order and returns the first that differs from previous
     * and has a clear walk from current; null if none does.
     */
    private static Vec3 chooseClearPatrolTarget(
        ServerLevel level,
        ObserverGroup group,
        Vec3 current,
        Vec3 previous
    ) {
        if (group.site == null || group.site.patrolPoints().isEmpty()) {
            return null;
        }
        List<Vec3> candidates = new ArrayList<>(group.site.patrolPoints());
        Collections.shuffle(candidates, group.random);
        for (Vec3 candidate : candidates) {
            if (!candidate.equals(previous) && hasClearWalkingRoute(level, current, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A route is clear only if every half-block sample from start to end lands on outdoor footing
     * within 1.25 blocks of the start's height. For example, a 3-block route checks 6 samples.
     */
    private static boolean hasClearWalkingRoute(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = horizontal(end.m_82546_(start));
        double distance = delta.m_82553_();
        if (distance < 0.001) {
            return true;
        }
        // Sample the route every half block; each sample must be usable ambient footing.
        int samples = Math.max(1, (int) Math.ceil(distance * 2.0));
        for (int index = 1; index <= samples; index++) {
            double progress = index / (double) samples;
            Vec3 sample = start.m_82549_(delta.m_82490_(progress));
            Vec3 safe = safeFeetPosition(level, sample.m_7096_(), start.m_7098_(), sample.m_7094_());
            if (safe == null || !canUseAmbientPosition(
                isOutdoor(level, safe), safe.m_7098_() - start.m_7098_()
            )) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the cube around near, from two blocks below to three above, for doors, de-duplicated
     * by lower half, and for each checks the four cells beside it for safe outdoor footing within
     * 1.25 blocks of the door's height; the stand spot nearest near wins.
     */
    private static DoorInspection findDoorInspection(
        ServerLevel level,
        Vec3 near,
        double searchRadius
    ) {
        int radius = (int) Math.ceil(searchRadius);
        BlockPos origin = BlockPos.m_274446_(near);
        Set<BlockPos> seen = new HashSet<>();
        DoorInspection best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = origin.m_123341_() - radius; x <= origin.m_123341_() + radius; x++) {
            for (int z = origin.m_123343_() - radius; z <= origin.m_123343_() + radius; z++) {
                for (int y = origin.m_123342_() - 2; y <= origin.m_123342_() + 3; y++) {
                    BlockPos door = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(door);
                    if (!(state.m_60734_() instanceof DoorBlock)) {
                        continue;
                    }
                    door = finaleDoorLowerHalf(door, state);
                    if (!seen.add(door)) {
                        continue;
                    }
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        BlockPos adjacent = door.m_121945_(direction);
                        Vec3 stand = safeFeetPosition(
                            level, adjacent.m_123341_() + 0.5, door.m_123342_(), adjacent.m_123343_() + 0.5
                        );
                        if (stand == null
                            || Math.abs(stand.m_7098_() - door.m_123342_()) > 1.25
                            || !isOutdoor(level, stand)) {
                            continue;
                        }
                        double distance = horizontalDistanceSqr(stand, near);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = new DoorInspection(door, stand);
                        }
                    }
                }
            }
        }
        return best;
    }

    private static Vec3 directionVector(Direction direction) {
        return new Vec3(direction.m_122429_(), 0.0, direction.m_122431_());
    }

    /**
     * Ties between the axes go to east or west because the x comparison uses greater-or-equal.
     */
    private static Direction nearestHorizontalDirection(Vec3 vector) {
        if (Math.abs(vector.m_7096_()) >= Math.abs(vector.m_7094_())) {
            return vector.m_7096_() >= 0.0 ? Direction.EAST : Direction.WEST;
        }
        return vector.m_7094_() >= 0.0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Chooses a spawn from the shuffled house patrol points that are at least 8 blocks from every
     * member. Score adds +8 if no member can see the spot (otherwise -8), the worst member's
     * off-screen score times 8, and the squared gap to the nearest occupied spot capped at 16. For
     * example, a hidden spot directly behind everyone with no neighbours scores 8 + 8 + 16 = 32.
     * Falls back to findOffscreenSpawn without points or candidates.
     */
    private static Vec3 findAgentSpawn(
        ServerLevel level,
        DreamspaceEncounter.InstantLnEncounter config,
        List<ServerPlayer> members,
        HouseSite site,
        List<Vec3> occupied,
        Random random
    ) {
        if (site == null || site.patrolPoints().isEmpty()) {
            return findOffscreenSpawn(level, members);
        }

        List<Vec3> candidates = new ArrayList<>(site.patrolPoints());
        Collections.shuffle(candidates, random);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        List<Vec3> memberPositions = members.stream().map(Entity::m_20182_).toList();
        for (Vec3 candidate : candidates) {
            if (!isSpawnFarEnough(memberPositions, candidate, SPAWN_MIN_DISTANCE)) {
                continue;
            }
            double separation = occupied.stream()
                .mapToDouble(other -> horizontalDistanceSqr(candidate, other))
                .min()
                .orElse(16.0);
            double offscreen = members.stream()
                .mapToDouble(member -> offscreenScore(member, candidate))
                .min()
                .orElse(-1.0);
            double naturalVisibilityBonus = outsideAllViewCones(members, candidate) ? 8.0 : -8.0;
            double score = naturalVisibilityBonus + offscreen * 8.0 + Math.min(separation, 16.0);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        if (best != null) {
            return best;
        }
        return findOffscreenSpawn(level, members);
    }

    /**
     * Creates a configured observer at pos with the given yaw and pitch on body, head and view,
     * sets three entity flags and the appearance, and adds it to the level; returns null if the
     * level refuses the entity.
     */
    private static DreamspaceObserverEntity spawnObserver(
        ServerLevel level,
        Vec3 pos,
        float yaw,
        float pitch,
        DreamspaceObserverEntity.Appearance appearance
    ) {
        // Make sure the target chunk is loaded before adding the entity.
        level.m_46745_(BlockPos.m_274446_(pos));
        DreamspaceObserverEntity observer =
            new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        observer.m_7678_(pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), yaw, pitch);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(pitch);
        observer.m_20242_(true);
        observer.m_20225_(true);
        observer.m_20331_(true);
        observer.setAppearance(appearance);
        return level.m_7967_(observer) ? observer : null;
    }

    /**
     * Searches rings of radius 10, 12, 14 and an outer radius around the members' centroid, 16
     * points each, for outdoor footing near the first member's height that is at least 8 blocks
     * from all members, and keeps the spot most behind the members' gaze. The outer radius is at
     * least 14 or the group's spread plus 10, so a spread of 6 gives 16. Needs a non-empty member
     * list.
     */
    private static Vec3 findOffscreenSpawn(ServerLevel level, List<ServerPlayer> members) {
        ServerPlayer anchor = members.get(0);
        Vec3 groupCenter = groupCentroid(members);
        Vec3 best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        List<Vec3> memberPositions = members.stream().map(Entity::m_20182_).toList();
        double groupSpread = Math.sqrt(memberPositions.stream()
            .mapToDouble(position -> horizontalDistanceSqr(position, groupCenter))
            .max()
            .orElse(0.0));
        double outerRadius = Math.max(SPAWN_MAX_DISTANCE + 2.0, groupSpread + 10.0);
        double[] radii = {10.0, 12.0, 14.0, outerRadius};
        for (double radius : radii) {
            for (int index = 0; index < 16; index++) {
                double angle = Math.PI * 2.0 * index / 16.0;
                double x = groupCenter.m_7096_() + Math.cos(angle) * radius;
                double z = groupCenter.m_7094_() + Math.sin(angle) * radius;
                Vec3 candidate = safeFeetPosition(level, x, anchor.m_20186_(), z);
                if (candidate == null) {
                    continue;
                }
                if (!canUseAmbientPosition(
                    isOutdoor(level, candidate), candidate.m_7098_() - anchor.m_20186_()
                ) || !isSpawnFarEnough(memberPositions, candidate, SPAWN_MIN_DISTANCE)) {
                    continue;
                }
                double score = members.stream()
                    .mapToDouble(member -> offscreenScore(member, candidate))
                    .min()
                    .orElse(-1.0);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        if (best != null) {
            return best;
        }

        Vec3 look = horizontal(anchor.m_20154_());
        if (look.m_82556_() < 0.001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        // The fallback sits behind the first member's look direction at the outer radius and is
        // returned even when its footing fails the checks.
        Vec3 fallback = groupCenter.m_82546_(look.m_82541_().m_82490_(outerRadius));
        Vec3 safe = safeFeetPosition(level, fallback.m_7096_(), anchor.m_20186_(), fallback.m_7094_());
        return safe == null
            || !canUseAmbientPosition(isOutdoor(level, safe), safe.m_7098_() - anchor.m_20186_())
            || !isSpawnFarEnough(memberPositions, safe, SPAWN_MIN_DISTANCE)
                ? fallback
                : safe;
    }

    /**
     * Scores how far behind a player a spot is: 1 directly behind, 0 to the side, -1 straight
     * ahead; degenerate vectors score -1.
     */
    private static double offscreenScore(ServerPlayer player, Vec3 candidate) {
        Vec3 toCandidate = horizontal(candidate.m_82546_(player.m_146892_()));
        Vec3 look = horizontal(player.m_20154_());
        if (toCandidate.m_82556_() < 0.001 || look.m_82556_() < 0.001) {
            return -1.0;
        }
        return -look.m_82541_().m_82526_(toCandidate.m_82541_());
    }

    /**
     * True when no player has the spot within about 78 degrees of their horizontal look; players
     * too close or looking straight up or down are ignored, and an empty list returns true.
     */
    private static boolean outsideAllViewCones(List<ServerPlayer> players, Vec3 candidate) {
        for (ServerPlayer player : players) {
            Vec3 toCandidate = horizontal(candidate.m_82546_(player.m_146892_()));
            Vec3 look = horizontal(player.m_20154_());
            if (toCandidate.m_82556_() < 0.001 || look.m_82556_() < 0.001) {
                continue;
            }
            if (look.m_82541_().m_82526_(toCandidate.m_82541_()) >= VIEW_CONE_DOT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans from four blocks above nearY down to six below and returns the first block-centred
     * spot whose floor block's state passes the solid-floor test and whose feet and head blocks
     * have no collision. For example, nearY 64.3 scans feet levels 68 down to 58; scanning
     * top-down means a standable surface above nearY wins over one below it.
     */
    private static Vec3 safeFeetPosition(ServerLevel level, double x, double nearY, double z) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int startY = (int) Math.floor(nearY) + 4;
        for (int y = startY; y >= startY - 10; y--) {
            BlockPos floor = new BlockPos(blockX, y - 1, blockZ);
            BlockPos feet = new BlockPos(blockX, y, blockZ);
            if (level.m_8055_(floor).m_60838_(level, floor)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                return new Vec3(blockX + 0.5, y, blockZ + 0.5);
            }
        }
        return null;
    }

    /**
     * Unlike safeFeetPosition there is no vertical search: the spot keeps the player's exact feet
     * height so the observer's eyes match the player's, or fails if either block is blocked.
     */
    private static Vec3 eyeAlignedFeetPosition(
        ServerLevel level,
        double x,
        double playerFeetY,
        double z
    ) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        BlockPos feet = new BlockPos(blockX, (int) Math.floor(playerFeetY), blockZ);
        if (level.m_8055_(feet).m_60812_(level, feet).m_83281_()
            && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
            return new Vec3(blockX + 0.5, playerFeetY, blockZ + 0.5);
        }
        return null;
    }

    /**
     * Sets view yaw, head yaw and body yaw to the same value, plus pitch.
     */
    private static void setObserverRotation(DreamspaceObserverEntity observer, float yaw, float pitch) {
        observer.m_146922_(yaw);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(pitch);
    }

    /**
     * Lets head yaw differ from body yaw, which the first-reveal turn relies on.
     */
    private static void setObserverHeadRotation(
        DreamspaceObserverEntity observer,
        float bodyYaw,
        float headYaw,
        float pitch
    ) {
        observer.m_146922_(bodyYaw);
        observer.m_5618_(bodyYaw);
        observer.m_5616_(headYaw);
        observer.m_146926_(pitch);
    }

    private static void face(DreamspaceObserverEntity observer, Vec3 target) {
        if (observer == null) {
            return;
        }
        LookRotation rotation = lookRotation(observer, target);
        setObserverRotation(observer, rotation.yaw(), rotation.pitch());
    }

    /**
     * Yaw uses the same atan2(-x, z) convention as movementYaw; pitch is negative when the target
     * is above, so a target 1 block up and 1 away horizontally gives -45 degrees.
     */
    private static LookRotation lookRotation(
        DreamspaceObserverEntity observer,
        Vec3 target
    ) {
        Vec3 delta = target.m_82546_(observer.m_146892_());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.m_7096_(), delta.m_7094_()));
        float pitch = (float) -Math.toDegrees(Math.atan2(
            delta.m_7098_(), delta.m_165924_()
        ));
        return new LookRotation(yaw, pitch);
    }

    /**
     * createObserverGroup puts the leader first, so the first matching agent is that leader.
     */
    private static ObserverAgent leaderAgent(ObserverGroup group) {
        return group.agents.stream()
            .filter(agent -> agent.role == AgentRole.SCRIPTED_LEADER)
            .findFirst()
            .orElse(null);
    }

    private static DreamspaceObserverEntity leaderEntity(ObserverGroup group) {
        ObserverAgent leader = leaderAgent(group);
        return leader == null ? null : leader.observer;
    }

    private static ServerPlayer playerById(UUID playerId, List<ServerPlayer> players) {
        if (playerId == null) {
            return null;
        }
        return players.stream()
            .filter(player -> player.m_20148_().equals(playerId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Looks the sound up by id in the built-in registry and plays it to the player at full volume
     * and pitch in the hostile category; an unknown id is silently ignored.
     */
    private static void playEffect(ServerPlayer player, ResourceLocation soundId) {
        SoundEvent sound = BuiltInRegistries.f_256894_.m_6612_(soundId).orElse(null);
        if (sound != null) {
            player.m_6330_(sound, SoundSource.HOSTILE, 1.0f, 1.0f);
        }
    }

    /**
     * Clamps to 0 to Integer.MAX_VALUE so the int elapsed count never goes negative or wraps.
     */
    private static int elapsedTicks(Session session, long gameTime) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, gameTime - session.timelineStartGameTime));
    }

    /**
     * Uses the same dimension, alive and non-spectator filter as hasActivePlayer, so tick and
     * tickOrphaned agree on who counts as active.
     */
    private static List<ServerPlayer> activePlayers(
        MinecraftServer server,
        ResourceKey<Level> dimension
    ) {
        return server.m_6846_().m_11314_().stream()
            .filter(player -> player.m_284548_().m_46472_().equals(dimension))
            .filter(LivingEntity::m_6084_)
            .filter(player -> !player.m_5833_())
            .toList();
    }

    private static List<ServerPlayer> playersFor(Set<UUID> ids, List<ServerPlayer> players) {
        return players.stream()
            .filter(player -> ids.contains(player.m_20148_()))
            .toList();
    }

    /**
     * Must stay in step with activePlayers; otherwise tickOrphaned could tear down a session tick
     * still runs, or the reverse.
     */
    private static boolean hasActivePlayer(
        MinecraftServer server,
        ResourceKey<Level> dimension
    ) {
        return server.m_6846_().m_11314_().stream()
            .anyMatch(player -> player.m_284548_().m_46472_().equals(dimension)
                && player.m_6084_()
                && !player.m_5833_());
    }

    private static boolean containsEncounter(
        DreamspaceWorld world,
        ResourceLocation encounterId
    ) {
        return world.encounters().stream()
            .anyMatch(encounter -> encounter.id().equals(encounterId));
    }

    private static int overlap(Set<UUID> first, Set<UUID> second) {
        int overlap = 0;
        for (UUID id : first) {
            if (second.contains(id)) {
                overlap++;
            }
        }
        return overlap;
    }

    /**
     * Mixes the session id, the phase and each member id into one seed. Members are sorted first
     * so the same set gives the same seed regardless of order, while a new session or a different
     * phase gives a different one.
     */
    private static long crowdSeed(UUID sessionId, int phase, Set<UUID> members) {
        long seed = sessionId.getMostSignificantBits()
            ^ Long.rotateLeft(sessionId.getLeastSignificantBits(), 17);
        seed ^= 0x9e3779b97f4a7c15L * phase;
        List<UUID> ordered = members.stream().sorted().toList();
        for (UUID member : ordered) {
            seed = Long.rotateLeft(seed ^ member.getMostSignificantBits(), 13);
            seed = Long.rotateLeft(seed ^ member.getLeastSignificantBits(), 29);
        }
        return seed;
    }

    /**
     * Every id in the component must have a position, which holds here because components are
     * built from the same map.
     */
    private static Vec3 componentCentroid(Set<UUID> component, Map<UUID, Vec3> positions) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (UUID id : component) {
            Vec3 position = positions.get(id);
            x += position.m_7096_();
            y += position.m_7098_();
            z += position.m_7094_();
        }
        double divisor = Math.max(1, component.size());
        return new Vec3(x / divisor, y / divisor, z / divisor);
    }

    private static Vec3 groupCentroid(List<ServerPlayer> members) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (ServerPlayer member : members) {
            x += member.m_20185_();
            y += member.m_20186_();
            z += member.m_20189_();
        }
        double divisor = Math.max(1, members.size());
        return new Vec3(x / divisor, y / divisor, z / divisor);
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.m_7096_() - second.m_7096_();
        double dz = first.m_7094_() - second.m_7094_();
        return dx * dx + dz * dz;
    }

    private static Vec3 horizontal(Vec3 value) {
        return new Vec3(value.m_7096_(), 0.0, value.m_7094_());
    }

    /**
     * Removes the player from every active group and discards groups left empty; retiring groups
     * are not touched.
     */
    private static void removePlayerFromGroups(Session session, UUID playerId) {
        for (ObserverGroup group : session.groups) {
            group.members.remove(playerId);
            group.enclosedTicks.remove(playerId);
            group.exposureAlerted.remove(playerId);
        }
        session.groups.removeIf(group -> {
            if (!group.members.isEmpty()) {
                return false;
            }
            group.discardAll();
            return true;
        });
    }

    /**
     * Notifies participants still online to stop the soundtrack and jumpscare, restores their
     * music, clears the dimension's time override and discards every entity; callers remove the
     * map entry themselves.
     */
    private static void cleanupSession(
        MinecraftServer server,
        SessionKey key,
        Session session
    ) {
        for (UUID playerId : session.participants) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                DreamshiftNetwork.sendScriptedSoundtrackStop(player, session.sessionId);
                DreamshiftNetwork.sendInstantLnJumpscareStop(player, session.sessionId);
                DreamspaceMusicManager.setScriptedMusicSuppressed(player, false);
            }
        }
        DreamspaceEnvironmentManager.clearRuntimeTimeOverride(server, key.dimension());
        session.discardAll();
    }

    private static void discard(DreamspaceObserverEntity observer) {
        if (observer != null && !observer.m_213877_()) {
            observer.m_146870_();
        }
    }

    /**
     * Total agents and how many of them use the smiley appearance; the rest are white.
     */
    record CrowdPopulation(int total, int smileys) {
        int whites() {
            return total - smileys;
        }
    }

    /**
     * The canonical constructor copies members, so later edits to a live group do not change the
     * snapshot used for matching.
     */
    record GroupSnapshot(Set<UUID> members, UUID targetPlayerId, Vec3 leaderPosition) {
        GroupSnapshot {
            members = Set.copyOf(members);
        }
    }

    private record SessionKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    private record GroupMatch(
        int groupIndex,
        int componentIndex,
        boolean retainsTarget,
        int overlap,
        double distanceSqr
    ) {
    }

    /**
     * Resolved surroundings of a group: windowAperture and intrusionEntry may be null,
     * patrolPoints may be empty, and enclosed is true only when a room was found.
     */
    private record HouseSite(
        WindowAperture windowAperture,
        List<Vec3> patrolPoints,
        Vec3 center,
        UUID targetPlayerId,
        boolean enclosed,
        IntrusionEntry intrusionEntry
    ) {
    }

    /**
     * A reveal window: approach is the observer's feet spot outside it, outward points away from
     * the house, width is the pane's lateral span, and blocks holds only its eye-level blocks,
     * copied on construction.
     */
    record WindowAperture(
        Vec3 approach,
        Direction outward,
        double width,
        Set<BlockPos> blocks
    ) {
        WindowAperture {
            blocks = Set.copyOf(blocks);
        }
    }

    /**
     * doorPos is always the door's lower half; standPos is the outdoor spot beside it.
     */
    private record DoorInspection(BlockPos doorPos, Vec3 standPos) {
    }

    /**
     * entryFeetPos is the wall column to break; exteriorPos and interiorPos are the feet spots on
     * either side of it, with priority and distance used only for ranking.
     */
    private record IntrusionEntry(
        BlockPos entryFeetPos,
        Vec3 exteriorPos,
        Vec3 interiorPos,
        int priority,
        double distanceSqr
    ) {
    }

    private record LookRotation(float yaw, float pitch) {
    }

    /**
     * Bounding box of a flood-filled room at one feet level; contains accepts heights from one
     * below to two above that level so a player slightly off the floor still counts.
     */
    private record InteriorBounds(int minX, int maxX, int minZ, int maxZ, int feetY) {
        boolean contains(BlockPos pos) {
            return pos.m_123342_() >= feetY - 1
                && pos.m_123342_() <= feetY + 2
                && pos.m_123341_() >= minX
                && pos.m_123341_() <= maxX
                && pos.m_123343_() >= minZ
                && pos.m_123343_() <= maxZ;
        }

        int area() {
            return (maxX - minX + 1) * (maxZ - minZ + 1);
        }

        /**
         * Centre of the block box at feet height: x from 0 to 3 gives (0 + 3 + 1) × 0.5 = 2.0.
         */
        Vec3 center() {
            return new Vec3((minX + maxX + 1.0) * 0.5, feetY, (minZ + maxZ + 1.0) * 0.5);
        }
    }

    private enum AgentRole {
        SCRIPTED_LEADER,
        REVEAL_CROWD,
        AMBIENT_SEARCHER
    }

    /**
     * Ambient searcher states: PATROL can lead to INSPECT_DOOR or CHASE, CHASE drops to LAST_SEEN
     * when sight is lost, and every state returns to PATROL through resumeAmbientPatrol.
     */
    private enum AmbientState {
        PATROL,
        INSPECT_DOOR,
        CHASE,
        LAST_SEEN
    }

    /**
     * Per-agent state; observer is null until an entity is spawned and may later point to a
     * removed entity, which callers check before use.
     */
    private static final class ObserverAgent {
        private final DreamspaceObserverEntity.Appearance appearance;
        private final AgentRole role;
        private final int spawnDelayTicks;
        private DreamspaceObserverEntity observer;
        private Vec3 target;
        private int stuckTicks;
        private AmbientState ambientState = AmbientState.PATROL;
        private UUID chaseTargetId;
        private Vec3 lastSeenPosition;
        private int lastSeenTicks;
        private int attackCooldownTicks;
        private int pauseTicks;
        private int stateTicks;
        private DoorInspection doorInspection;

        private ObserverAgent(
            DreamspaceObserverEntity.Appearance appearance,
            AgentRole role,
            DreamspaceObserverEntity observer,
            int spawnDelayTicks
        ) {
            this.appearance = appearance;
            this.role = role;
            this.observer = observer;
            this.spawnDelayTicks = spawnDelayTicks;
        }
    }

    /**
     * A cluster of players and the observers assigned to them. random is seeded from the crowd
     * seed mixed with a fixed constant, so patrol choices and shuffles are reproducible for the
     * same seed. doorInspector is the single agent allowed to inspect a door at a time, and the
     * reveal fields record per-night progress, with -1 meaning not started.
     */
    private static final class ObserverGroup {
        private final Set<UUID> members = new LinkedHashSet<>();
        private final List<ObserverAgent> agents = new ArrayList<>();
        private final Random random;
        private UUID targetPlayerId;
        private HouseSite site;
        private Vec3 retireTarget;
        private int houseRefreshTicks;
        private int spawnTicks;
        private boolean spawnReady;
        private WindowAperture latchedAperture;
        private ObserverAgent doorInspector;
        private final Map<UUID, Integer> enclosedTicks = new HashMap<>();
        private final Set<UUID> exposureAlerted = new HashSet<>();
        private IntrusionEntry intrusionEntry;
        private boolean entryCleared;
        private boolean enteredInterior;
        private boolean firstRevealDelivered;
        private boolean secondRevealDelivered;
        private int firstRevealStartElapsed = -1;
        private float firstRevealBodyYaw;
        private int secondRevealStartElapsed = -1;

        private ObserverGroup(Set<UUID> members, long seed) {
            this.members.addAll(members);
            this.random = new Random(seed ^ 0xd1b54a32d192ed03L);
        }

        /**
         * Removes every agent entity and clears per-player state but keeps members, so a cleared
         * group can still be tracked until it is dropped from the session.
         */
        private void discardAll() {
            agents.forEach(agent -> discard(agent.observer));
            agents.clear();
            doorInspector = null;
            enclosedTicks.clear();
            exposureAlerted.clear();
        }
    }

    /**
     * State of one encounter run. sessionId is random per session and tags every client packet so
     * stop messages reach the right run; the Long.MIN_VALUE times mean not yet started, and
     * lastTick makes the session advance once per game tick.
     */
    private static final class Session {
        private final UUID sessionId = UUID.randomUUID();
        private final Set<UUID> participants = new LinkedHashSet<>();
        private final Set<UUID> pendingReturns = new LinkedHashSet<>();
        private final Set<BlockPos> usedRevealWindowBlocks = new HashSet<>();
        private final List<ObserverGroup> groups = new ArrayList<>();
        private final List<ObserverGroup> retiringGroups = new ArrayList<>();
        private final List<DreamspaceObserverEntity> streetlightObservers = new ArrayList<>();
        private long gatherStartGameTime = Long.MIN_VALUE;
        private long timelineStartGameTime = Long.MIN_VALUE;
        private long lastTick = Long.MIN_VALUE;
        private int appliedTimeCueCount;
        private int nightPhase = PHASE_DAYLIGHT;
        private boolean gatheringDayApplied;
        private boolean finaleStarted;
        private boolean impactPlayed;

        /**
         * Discards all active groups, retiring groups and streetlight observers, leaving the
         * timeline, participants and finale flags as they are.
         */
        private void discardNightEntities() {
            groups.forEach(ObserverGroup::discardAll);
            groups.clear();
            retiringGroups.forEach(ObserverGroup::discardAll);
            retiringGroups.clear();
            streetlightObservers.forEach(InstantLnEncounterFlow::discard);
            streetlightObservers.clear();
        }

        /**
         * Also forgets participants, pending returns and used windows, but leaves timestamps and
         * flags; cleanupSession calls this only for sessions that are being removed.
         */
        private void discardAll() {
            discardNightEntities();
            participants.clear();
            pendingReturns.clear();
            usedRevealWindowBlocks.clear();
        }
    }
}
