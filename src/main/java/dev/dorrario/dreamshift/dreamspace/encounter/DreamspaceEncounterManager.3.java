package dev.dorrario.dreamshift.dreamspace.encounter;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceEncounterManager {
    private static final Map<DystopicEncounterKey, EncounterSession> WHIRL_GAP_SESSIONS = new HashMap<>();
    private static final Map<DystopicEncounterKey, EncounterSession> LOST_HOMES_SESSIONS = new HashMap<>();

    private record DystopicEncounterKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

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
            if (this.stillLife != null && !this.stillLife.m_213877_()) {
                this.stillLife.m_146870_();
            }
            this.stillLife = null;
        }
    }

    private enum LostHomesPhase {
        OPENING_THOUGHT,
        FINDING_SAFETY,
        SAFETY_FOUND,
        INSPECTING_LIGHT,
        BALCONY_PULL,
        COMPLETE
    }

    private static void beginHitchhikerChase(ServerPlayer player, DreamspaceEncounter.Route66HitchhikerEncounter hitchhikerEncounter, EncounterSession session) {
        ServerLevel level = player.m_284548_();
        Vec3 look = horizontal(player.m_20154_());
        // A player looking straight up or down has almost no horizontal look vector, so
        // normalizing it would be unstable; the chase falls back to +Z instead.
        if (look.m_82556_() <= 0.0001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }

        Vec3 behind = look.m_82541_().m_82490_(-hitchhikerEncounter.chaseStartDistance());
        Vec3 spawnPos = player.m_20182_().m_82549_(behind);
        // Only the horizontal position is taken from behind the player; the height is pinned to
        // pointA's Y so the spawn follows the encounter's route rather than the player's jump or
        // fall.
        spawnPos = new Vec3(spawnPos.m_7096_(), hitchhikerEncounter.pointA().m_7098_(), spawnPos.m_7094_());

        float yaw = (float) Math.toDegrees(Math.atan2(player.m_20185_() - spawnPos.f_82479_, player.m_20189_() - spawnPos.f_82481_));
        session.observer = spawnHitchhiker(level, spawnPos, yaw, 0.0F);
        // If the spawn fails the session goes straight to COMPLETE, so the chase is never left
        // running without an entity.
        if (session.observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        session.phase = EncounterPhase.HITCHHIKER_CHASE;
        session.chaseTicksElapsed = 0;
        // The distance is rounded up so the first overlay never shows less than the configured
        // start. A start distance of 12.3 is shown as 13 blocks.
        session.hitchhikerChaseStartDistance = (int) Math.ceil(hitchhikerEncounter.chaseStartDistance());
        session.hitchhikerDisplayedDistance = session.hitchhikerChaseStartDistance;
        sendHitchhikerDistanceOverlay(player, session.hitchhikerDisplayedDistance);
    }

    private static void moveHitchhikerTowardPlayer(DreamspaceObserverEntity hitchhiker, ServerPlayer player, double chaseSpeed) {
        Vec3 delta = player.m_20182_().m_82546_(hitchhiker.m_20182_());
        Vec3 horizontalDelta = horizontal(delta);
        double distance = horizontalDelta.m_82553_();
        if (distance <= 0.001) {
            hitchhiker.m_20256_(Vec3.f_82478_);
            return;
        }

        double playerSpeed = horizontal(player.m_20184_()).m_82553_();
        // The chase speed is raised to 0.06 above the player's horizontal speed, so a sprinting
        // player can never outrun it. With a chase speed of 0.2 and a player moving at 0.28, the
        // step is 0.34.
        double speed = Math.max(chaseSpeed, playerSpeed + 0.06);
        // The hitchhiker stops 0.75 blocks short of the player; once within that gap the step is
        // zero and it stands still instead of overlapping the player.
        double stepDistance = Math.min(speed, Math.max(0.0, distance - 0.75));
        if (stepDistance <= 0.0) {
            hitchhiker.m_20256_(Vec3.f_82478_);
            return;
        }

        Vec3 step = horizontalDelta.m_82541_().m_82490_(stepDistance);
        hitchhiker.m_20256_(new Vec3(step.m_7096_(), hitchhiker.m_20184_().m_7098_(), step.m_7094_()));
        hitchhiker.m_6478_(MoverType.SELF, step);

        // Yaw uses atan2(-x, z) to match the entity facing convention, where yaw 0 faces +Z. Body,
        // head and rotation are all set so the model doesn't twist against its path.
        float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        hitchhiker.m_146922_(yaw);
        hitchhiker.m_5616_(yaw);
        hitchhiker.m_5618_(yaw);
    }

    private static void sendHitchhikerDistanceOverlay(ServerPlayer player, int distance) {
        String text = distance == 1 ? "1 block away" : distance + " blocks away";
        sendActionBar(player, text);
    }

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
        // Each player in the encounter calls this once per tick. Keying on game time makes the
        // shared patrol move one step per tick, not one step per player.
        if (session.lastWhirlGapPatrolTick == gameTime) {
            return;
        }
        session.lastWhirlGapPatrolTick = gameTime;
        tickWhirlGapNeighborPatrol(player.m_20194_(), player.m_284548_().m_46472_(), neighbor, whirlGap.get(), session);
    }

    private static DreamspaceObserverEntity ensureWhirlGapNeighbor(ServerLevel level, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        if (session.observer != null && !session.observer.m_213877_()) {
            return session.observer;
        }

        List<Vec3> patrolPoints = whirlGap.patrolPoints();
        // The patrol needs at least two points: the neighbor spawns on the first point and faces
        // the second.
        Vec3 spawnPos = patrolPoints.get(0);
        Vec3 nextPos = patrolPoints.get(1);
        float yaw = yawToward(spawnPos, nextPos);
        session.observer = spawnScriptedEntity(level, spawnPos, yaw, 0.0F, DreamspaceObserverEntity.Appearance.WHIRL_GAP, "Neighbor");
        session.whirlGapPatrolIndex = 1;
        return session.observer;
    }

    private static void tickWhirlGapGuidance(ServerPlayer player, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        // A player's countdown starts at tooltipTicks on first sight. After it reaches 0 the
        // guidance is cleared once and the entry is set to -1, so neither branch runs again for
        // that player.
        int ticksRemaining = session.whirlGapTooltipRemaining.computeIfAbsent(player.m_20148_(), ignored -> whirlGap.tooltipTicks());
        if (ticksRemaining > 0) {
            showTaskGuidance(player, "Is that water at the bottom?");
            session.whirlGapTooltipRemaining.put(player.m_20148_(), ticksRemaining - 1);
        } else if (ticksRemaining == 0) {
            clearTaskGuidance(player);
            session.whirlGapTooltipRemaining.put(player.m_20148_(), -1);
        }
    }

    private static void noticeWhirlGapPlayer(ServerPlayer player, DreamspaceObserverEntity neighbor, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        // Each player gets the greeting once per session. The pause is raised to at least
        // noticePauseTicks, never shortened, so a second player arriving doesn't cut the first
        // pause short.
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

    private static void tickWhirlGapNeighborPatrol(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceObserverEntity neighbor, DreamspaceEncounter.WhirlGapEncounter whirlGap, EncounterSession session) {
        if (session.whirlGapPauseTicksRemaining > 0) {
            session.whirlGapPauseTicksRemaining--;
            neighbor.m_20256_(Vec3.f_82478_);
            if (session.whirlGapFocusPlayerId != null) {
                // The focus player is looked up fresh every tick and is only faced while still in
                // this dimension; otherwise the neighbor just holds still for the rest of the
                // pause.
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
        // floorMod keeps the index in range even if the point list has a different size than when
        // the index was stored.
        int pointIndex = Math.floorMod(session.whirlGapPatrolIndex, patrolPoints.size());
        Vec3 target = patrolPoints.get(pointIndex);
        Vec3 delta = target.m_82546_(neighbor.m_20182_());
        double distance = delta.m_82553_();
        // Within 0.1 blocks a point counts as reached. The neighbor stops for that tick and heads
        // to the next point, wrapping back to the first.
        if (distance <= 0.1) {
            session.whirlGapPatrolIndex = (pointIndex + 1) % patrolPoints.size();
            neighbor.m_20256_(Vec3.f_82478_);
            return;
        }

        // The step is capped at the remaining distance so the neighbor lands on the point rather
        // than overshooting and oscillating around it.
        Vec3 step = delta.m_82541_().m_82490_(Math.min(whirlGap.walkSpeed(), distance));
        neighbor.m_20256_(step);
        neighbor.m_6478_(MoverType.SELF, step);
        float yaw = (float) Math.toDegrees(Math.atan2(-step.f_82479_, step.f_82481_));
        neighbor.m_146922_(yaw);
        neighbor.m_5616_(yaw);
        neighbor.m_5618_(yaw);
    }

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

        // Reaching the top floor happens at most once per player. It removes that player's still
        // life and spawns the shared observer group, and later phases stop ticking the still life.
        if (!state.reachedTopFloor && isInsideBounds(player.m_20183_(), script.topFloorBounds())) {
            state.reachedTopFloor = true;
            state.discardStillLife();
            ensureLostHomesObservers(player.m_284548_(), script, session);
        }
        tickLostHomesObservers(player.m_284548_(), session);

        switch (state.phase) {
            case OPENING_THOUGHT -> tickLostHomesOpeningThought(player, script, state);
            case FINDING_SAFETY -> tickLostHomesFindSafety(player, script, state);
            case SAFETY_FOUND -> tickLostHomesSafetyFound(player, script, state);
            case INSPECTING_LIGHT -> tickLostHomesInspectLight(player, script, state);
            case BALCONY_PULL -> tickLostHomesBalconyPull(player, script, state);
            case COMPLETE -> tickLostHomesComplete(player, state);
        }
        // The still life only runs from SAFETY_FOUND onward and only until the top floor is
        // reached.
        if (state.phase != LostHomesPhase.OPENING_THOUGHT && state.phase != LostHomesPhase.FINDING_SAFETY && !state.reachedTopFloor) {
            tickLostHomesStillLife(player, script, state);
        }
    }

    private static void tickLostHomesOpeningThought(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        // Music is muted only on the first opening tick. The flag keeps later ticks from calling
        // the music manager again.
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

    private static void tickLostHomesSafetyFound(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        showTaskGuidance(player, "1/1 Find safety.");
        // The second still-life sound plays once, 10 ticks after safety is found. With 40
        // completion ticks it fires when 30 remain; with 10 or fewer it fires on the next tick.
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

    private static void tickLostHomesInspectLight(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes, LostHomesPlayerState state) {
        showTaskGuidance(player, "0/1 Inspect light source");
        boolean insideBalcony = isInsideBounds(player.m_20183_(), lostHomes.balconyBounds());
        if (!insideBalcony) {
            state.balconyTicks = 0;
            return;
        }

        state.balconyTicks++;
        // The player may stand on the balcony for balconyGraceTicks before the facing check
        // starts. Leaving the balcony resets this count.
        if (state.balconyTicks <= lostHomes.balconyGraceTicks()) {
            return;
        }

        float yaw = Mth.m_14177_(player.m_146908_());
        // The player is only pulled once the grace runs out while facing outside the safe yaw
        // range. The yaw is wrapped to [-180, 180) first, so the range must use those bounds.
        if (yaw >= lostHomes.balconySafeYawMin() && yaw <= lostHomes.balconySafeYawMax()) {
            return;
        }

        state.phase = LostHomesPhase.BALCONY_PULL;
        state.balconyPullStart = player.m_20182_();
        state.balconyPullTarget = state.balconyPullStart.m_82549_(lostHomes.balconyPullOffset());
        state.balconyReturnPos = player.m_20182_();
        state.balconyReturnYaw = player.m_146908_();
        state.balconyReturnPitch = player.m_146909_();
        // The position, rotation and gravity flag are saved before gravity is turned off, so a
        // failed return can put the player back exactly as they were.
        state.balconyOriginalNoGravity = player.m_20068_();
        state.balconyPullTicksElapsed = 0;
        DreamshiftPhasingState.setServerScriptedDrag(player.m_20148_(), true);
        DreamshiftNetwork.sendLostHomesDragStart(player, state.balconyPullStart, state.balconyPullTarget, lostHomes.balconyPullTicks());
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        // Velocity and fall distance are reset and a motion update is forced every pull tick. The
        // client runs the drag animation while the server holds the player still.
        player.m_183634_();
        player.f_19864_ = true;
    }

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
        // After the drag the player is sent back to the origin. If that fails, the phase returns
        // to INSPECTING_LIGHT and the saved balcony position is restored, so the player can be
        // pulled again.
        if (!returnLostHomesPlayerToOrigin(player, "balcony drag")) {
            state.phase = LostHomesPhase.INSPECTING_LIGHT;
            state.balconyTicks = 0;
            restoreLostHomesBalconyPosition(player, state);
        }
    }

    private static void tickLostHomesComplete(ServerPlayer player, LostHomesPlayerState state) {
        if (state.ticksRemaining > 0) {
            showTaskGuidance(player, "1/1 Inspect light source");
            state.ticksRemaining--;
            return;
        }

        clearTaskGuidance(player);
    }

    private static boolean isLostHomesSheltered(ServerPlayer player, DreamspaceEncounter.LostHomesEncounter lostHomes) {
        if (!isInsideBounds(player.m_20183_(), lostHomes.apartmentBounds())) {
            return false;
        }

        for (BlockPos doorPos : lostHomes.exteriorDoorPositions()) {
            BlockState state = player.m_284548_().m_8055_(doorPos);
            // Any exterior door position that isn't a door, or has no open property, counts as
            // unsheltered. Every listed door must be closed.
            if (!(state.m_60734_() instanceof DoorBlock) || !state.m_61138_(DoorBlock.f_52727_)) {
                return false;
            }
            if (state.m_61143_(DoorBlock.f_52727_)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isInsideBounds(BlockPos pos, DreamspaceEncounter.BlockBounds bounds) {
        // Bounds are inclusive on both ends on every axis.
        return pos.m_123341_() >= bounds.min().m_123341_() && pos.m_123341_() <= bounds.max().m_123341_()
                && pos.m_123342_() >= bounds.min().m_123342_() && pos.m_123342_() <= bounds.max().m_123342_()
                && pos.m_123343_() >= bounds.min().m_123343_() && pos.m_123343_() <= bounds.max().m_123343_();
    }

    private static void ensureLostHomesObservers(ServerLevel level, DreamspaceEncounter.LostHomesEncounter lostHomes, EncounterSession session) {
        // The flag is set before spawning, so a group that fails to spawn is not retried on every
        // tick. The warning is logged once instead.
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

    private static void tickLostHomesObservers(ServerLevel level, EncounterSession session) {
        if (!session.lostHomesObserversSpawned) {
            return;
        }

        Iterator<DreamspaceObserverEntity> iterator = session.lostHomesObservers.iterator();
        while (iterator.hasNext()) {
            DreamspaceObserverEntity observer = iterator.next();
            // Removed or null observers are dropped from the list. The rest face the nearest
            // player and float motionless with gravity off.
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
}
