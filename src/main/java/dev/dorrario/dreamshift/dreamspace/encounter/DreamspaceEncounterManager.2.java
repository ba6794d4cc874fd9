package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {

    private static final String[] HITCHHIKER_FRIENDLY_MESSAGES = new String[]{
            "Hey.",
            "You headed anywhere?",
            "Could really use a ride.",
            "Been walking for a while.",
            "Road's longer than it looks."
    };

    private static final String[] HITCHHIKER_ESCALATION_MESSAGES = new String[]{
            "You saw me.",
            "You can stop.",
            "Why aren't you stopping?",
            "I've been waiting.",
            "Pick me up.",
            "Stop ignoring me.",
            "I said stop."
    };

    private static final Map<PlayerEncounterKey, EncounterSession> SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> DYSTOPIC_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> HITCHHIKER_SESSIONS = new HashMap<>();

    private record PlayerEncounterKey(UUID playerId, ResourceLocation encounterId) {}

    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {}

    private static void tickDystopicRuinsEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.DystopicRuinsEncounter> dystopicRuins = encounter.dystopicRuins();
        if (dystopicRuins.isEmpty()) {
            return;
        }

        // The session is keyed by dimension, so all players in that level share one phase and one
        // set of guidance.
        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        // Any phase that belongs to another encounter type is forced to COMPLETE, so a session can
        // never run another encounter's handler.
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

        updateDystopicRuinsGuidance(player, session);
    }

    private static void tickOfficesUndergroundEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.OfficesUndergroundEncounter> officesUnderground = encounter.officesUnderground();
        if (officesUnderground.isEmpty()) {
            return;
        }

        // Offices sessions are per player, so each player runs their own sequence.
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

    private static void tickRoute66HitchhikerEncounter(ServerPlayer player, DreamspaceEncounter encounter) {
        Optional<DreamspaceEncounter.Route66HitchhikerEncounter> hitchhikerEncounter = encounter.route66Hitchhiker();
        if (hitchhikerEncounter.isEmpty()) {
            return;
        }

        // Hitchhiker sessions are keyed by dimension, not by player, so every player in one
        // dreamspace level shares one hitchhiker and one timeline.
        DystopicEncounterKey key = new DystopicEncounterKey(player.m_284548_().m_46472_(), encounter.id());
        EncounterSession session = HITCHHIKER_SESSIONS.computeIfAbsent(key, ignored -> new EncounterSession());
        // Only one player at a time is handled per dimension and encounter. The first player
        // ticked becomes the target, and other players in the same dimension are ignored until a
        // catch hands the session on.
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

    private static void tickHitchhikerActive(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        // Setting the phase here moves a session out of IDLE on its first tick.
        session.phase = EncounterPhase.HITCHHIKER_ACTIVE;
        DreamspaceObserverEntity hitchhiker = ensureHitchhiker(player.m_284548_(), hitchhikerEncounter, session);
        // If the spawn is refused, the session ends instead of trying to spawn again every tick.
        if (hitchhiker == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        tickHitchhikerPatrol(hitchhiker, hitchhikerEncounter, session);
        // The Y of point A serves as the road height, both while patrolling and during the chase.
        snapHitchhikerToRoad(hitchhiker, hitchhikerEncounter.pointA().m_7098_());

        session.encounterTicksElapsed++;
        // The first message waits a full interval. After that, messages keep at least
        // messageIntervalTicks apart. Example: with an interval of 60, messages go out at ticks
        // 60, 120, 180 and so on.
        if (session.encounterTicksElapsed >= hitchhikerEncounter.messageIntervalTicks()
                && session.encounterTicksElapsed - session.lastMessageTick >= hitchhikerEncounter.messageIntervalTicks()) {
            sendHitchhikerChatMessage(player, session);
            session.lastMessageTick = session.encounterTicksElapsed;
        }

        // Once escalationTicks is reached, the patrolling entity is removed and "Fine." is sent,
        // then the countdown starts. This runs only in the active phase, so it happens once per
        // session.
        if (session.encounterTicksElapsed >= hitchhikerEncounter.escalationTicks()) {
            session.discardMainObserver();
            player.m_213846_(Component.m_237113_("Fine."));
            session.startHitchhikerCountdown(hitchhikerEncounter.countdownTicks());
        }
    }

    private static void tickHitchhikerCountdown(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        // The guard stops the counter from going below zero, so elapsed never exceeds
        // countdownTicks.
        if (session.countdownTicksRemaining > 0) {
            session.countdownTicksRemaining--;
        }

        int elapsed = hitchhikerEncounter.countdownTicks() - session.countdownTicksRemaining;
        // Steps are whole seconds of 20 ticks counted from the start of the countdown. Steps 1 to
        // 5 show "5" down to "1", and each number is sent at most once because the step must
        // exceed the last one sent. Example: with 100 countdown ticks, "5" goes out at elapsed
        // tick 20 and "1" at tick 100, the same tick the chase begins.
        int stepIndex = elapsed / 20;
        if (stepIndex > session.hitchhikerCountdownStepSent && stepIndex >= 1 && stepIndex <= 5) {
            session.hitchhikerCountdownStepSent = stepIndex;
            player.m_213846_(Component.m_237113_(String.valueOf(6 - stepIndex)));
        }

        if (session.countdownTicksRemaining > 0) {
            return;
        }

        beginHitchhikerChase(player, hitchhikerEncounter, session);
    }

    private static void tickHitchhikerChase(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        DreamspaceObserverEntity hitchhiker = session.observer;
        // A chase whose entity is missing or removed ends the session. No target is handed on in
        // that case.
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
        // Each 8 chase ticks lower this ceiling by one from the starting distance, so the overlay
        // reaches 1 even if the player keeps pace with the hitchhiker. Example: a start of 40
        // gives a floor of 30 after 80 ticks and of 1 after 312 ticks. The integer division keeps
        // the floor flat for 8 ticks at a time, and it never drops below 1.
        int timeFloor = Math.max(1, session.hitchhikerChaseStartDistance - session.chaseTicksElapsed / 8);
        int nextDisplay = Math.min(actualDisplay, timeFloor);
        // Taking the minimum with the last shown value keeps the number from rising when the
        // player pulls away. The overlay is only sent when the value changes, so it is not sent
        // every tick.
        nextDisplay = Math.min(nextDisplay, session.hitchhikerDisplayedDistance);
        if (nextDisplay != session.hitchhikerDisplayedDistance) {
            session.hitchhikerDisplayedDistance = nextDisplay;
            sendHitchhikerDistanceOverlay(player, nextDisplay);
        }
        // A displayed distance of 1 counts as a catch whether or not the entity has reached the
        // player, because the time floor alone can bring the value down to 1.
        if (session.hitchhikerDisplayedDistance <= 1) {
            // The level is read before the player may be moved out of it by a reroute or a wake.
            // The next target is then looked for in this level, not in wherever the caught player
            // ends up.
            ServerLevel originalLevel = player.m_284548_();
            // The chasing entity is discarded before the transfer. The next player's chase goes
            // through beginHitchhikerChase again and does not reuse this entity.
            session.discardMainObserver();
            if (!tryHitchhikerCaptureReroute(player, hitchhikerEncounter)) {
                RealitySlipManager.returnFromDreamspace(player);
            }
            continueHitchhikerForRemainingPlayers(player, originalLevel, hitchhikerEncounter, session);
        }
    }

    private static boolean tryHitchhikerCaptureReroute(
            ServerPlayer player,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter
    ) {
        Optional<ResourceLocation> targetWorld = hitchhikerEncounter.captureRerouteWorld();
        // A chance of 0 or less always skips the reroute. When a world is configured, a roll in
        // [0, 1) below the chance tries to dive there. The method returns false both when the
        // reroute is skipped and when the dive fails, and either way the caller wakes the player.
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

    private static void continueHitchhikerForRemainingPlayers(
            ServerPlayer caughtPlayer,
            ServerLevel originalLevel,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        MinecraftServer server = caughtPlayer.m_20194_();
        // If there is no server or no other player in the original dimension, the target is
        // cleared and the session is completed.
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

    private static DreamspaceObserverEntity ensureHitchhiker(
            ServerLevel level,
            DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter,
            EncounterSession session
    ) {
        // An existing live entity is reused. A new spawn always starts at point A and walks toward
        // B.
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
        // The method returns null when the level refuses the entity. Callers treat null as the end
        // of the encounter.
        return level.m_7967_(hitchhiker) ? hitchhiker : null;
    }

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
        // Within 0.35 blocks horizontally, the entity counts as having arrived. It turns to that
        // endpoint's configured yaw, stops for this tick and walks back toward the other point on
        // the next tick.
        if (distance <= 0.35D) {
            session.hitchhikerWalkingToB = !session.hitchhikerWalkingToB;
            hitchhiker.m_146922_(endpointYaw);
            hitchhiker.m_5616_(endpointYaw);
            hitchhiker.m_5618_(endpointYaw);
            hitchhiker.m_20256_(Vec3.f_82478_);
            return;
        }

        // The step is capped at the remaining distance so the entity does not overshoot the
        // endpoint. Only horizontal movement comes from this step, and the current vertical
        // velocity is kept.
        Vec3 step = horizontalDelta.m_82541_().m_82490_(Math.min(hitchhikerEncounter.walkSpeed(), distance));
        hitchhiker.m_20256_(new Vec3(step.m_7096_(), hitchhiker.m_20184_().m_7098_(), step.m_7094_()));
        hitchhiker.m_6478_(MoverType.SELF, step);

        // The yaw faces along the step, using atan2(-x, z) in degrees.
        float travelYaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        hitchhiker.m_146922_(travelYaw);
        hitchhiker.m_5616_(travelYaw);
        hitchhiker.m_5618_(travelYaw);
    }

    private static void sendHitchhikerChatMessage(ServerPlayer player, EncounterSession session) {
        // Progress reaches 1 after 400 ticks. Below 0.35 only friendly lines are used. Up to 0.70,
        // even message indices use friendly lines and odd ones use escalation lines. After that,
        // only escalation lines are used.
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
        // One running index serves both lists, with a separate modulo for each, so it can switch
        // lists without resetting.
        session.messageIndex++;
        player.m_213846_(Component.m_237113_(message));
    }
}
