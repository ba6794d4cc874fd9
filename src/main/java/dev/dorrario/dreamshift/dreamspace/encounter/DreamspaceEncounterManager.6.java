package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {
    private static final Map<DystopicEncounterKey, EncounterSession> UNAUTHORIZED_SESSIONS = new HashMap<>();

    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    // Places an open, unpowered copy of the dream door; if the upper half fails, both halves are restored.
    private static boolean placeDreamspaceDoorTrace(
            ServerLevel level,
            BlockPos lowerPos,
            BlockState dreamLowerState,
            BlockState dreamUpperState
    ) {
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

    private static void snapHitchhikerToRoad(DreamspaceObserverEntity hitchhiker, double roadY) {
        Vec3 position = hitchhiker.m_20182_();
        if (Math.abs(position.f_82480_ - roadY) > 0.01) {
            hitchhiker.m_6034_(position.f_82479_, roadY, position.f_82481_);
        }
    }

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
            session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
            ServerLevel originalLevel = player.m_284548_();
            RealitySlipManager.returnFromDreamspace(player);
            continueUnauthorizedForRemainingPlayers(player, originalLevel, unauthorizedChurch, session);
            return;
        }

        beginUnauthorizedAlternate(player, dreamcatcher, unauthorizedChurch, session);
    }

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

    private static void tickUnauthorizedAlternateBound(
            ServerPlayer player,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session
    ) {
        DreamspaceObserverEntity dreamcatcher = session.dreamcatcher;
        if (dreamcatcher == null || dreamcatcher.m_213877_()) {
            restoreUnauthorizedPlayerMovement(player, session);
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

    private static void restoreUnauthorizedPlayerMovement(ServerPlayer player, EncounterSession session) {
        player.m_20242_(session.originalPlayerNoGravity);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
    }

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

    private static Vec3 unauthorizedSpectatorPos(DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch, int index) {
        if (!unauthorizedChurch.audienceObserverSpawns().isEmpty()) {
            DreamspaceEncounter.ObserverSpawn spawn = unauthorizedChurch.audienceObserverSpawns()
                    .get(Math.floorMod(index, unauthorizedChurch.audienceObserverSpawns().size()));
            return spawn.pos();
        }
        return unauthorizedChurch.alternateDreamcatcherPos();
    }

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
}
