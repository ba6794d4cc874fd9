package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.dreamspace.DreamspaceSpecialItems;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drives scripted observer encounters one server tick at a time; each tick method advances an
 * EncounterSession through EncounterPhase and drops to COMPLETE whenever an entity it depends on
 * cannot be spawned or has been removed.
 */
public final class DreamspaceEncounterManager {

    private static void ensureUnauthorizedAudienceObservers(
            ServerLevel level,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session) {
        // Spawns only the missing observers, in list order, so calling this every tick refills
        // gaps without duplicating; the list index always matches the spawn index because entries
        // are only appended.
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
            // Stops on a failed spawn instead of looping, since the list would never grow and the
            // while loop would never end; the next call retries the same spawn.
            if (observer == null) {
                return;
            }

            observer.setSittingPose(true);
            session.unauthorizedAudienceObservers.add(observer);
        }
    }

    private static void animateUnauthorizedAudience(
            ServerPlayer player,
            DreamspaceObserverEntity dreamcatcher,
            DreamspaceEncounter.UnauthorizedChurchEncounter unauthorizedChurch,
            EncounterSession session) {
        // The elapsed counter feeds the staggered gaze schedule, so it must be bumped before any
        // look target is computed.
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
     * Worked example: at tick 90 observer 3 gets step floorDiv(90 + 33, 45) = 2, which is neither
     * a multiple of 7 nor of 5, so it looks at a neighbour; step 0 makes every observer look at
     * the player first because 0 % 7 == 0.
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
        // Even positions in the row look right and odd ones look left, pairing seats 0-1, 2-3 and
        // so on; an odd-sized row leaves its last seat clamped onto itself.
        int offset = (observerIndex - rowStart) % 2 == 0 ? 1 : -1;
        int partnerIndex = Mth.m_14045_(observerIndex + offset, rowStart, rowEnd - 1);
        // A self-partner only happens at the clamped end of a row, so it is redirected to the
        // row's first seat; a single-seat row keeps looking at itself.
        if (partnerIndex == observerIndex && rowEnd - rowStart > 1) {
            partnerIndex = rowStart;
        }

        // The seat position is raised by 1.2 so the gaze aims at roughly head height instead of
        // the seat's base.
        return unauthorizedChurch.audienceObserverSpawns().get(partnerIndex).pos().m_82520_(0.0D, 1.2D, 0.0D);
    }

    private static void facePosition(
            DreamspaceObserverEntity observer,
            Vec3 target) {
        Vec3 delta = target.m_82546_(observer.m_20182_());
        // Subtracting 90 degrees converts atan2 over z and x into Minecraft's yaw, where 0 faces
        // positive z; the same formula is repeated in yawToward.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.m_7094_(), delta.m_7096_())) - 90.0D);
        double horizontalDistance = Math.sqrt(delta.m_7096_() * delta.m_7096_() + delta.m_7094_() * delta.m_7094_());
        // Pitch is negated because Minecraft treats positive pitch as looking down; it is clamped
        // to plus or minus 45 so nearby targets do not bend the head too far.
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.m_7098_(), horizontalDistance));
        // Body, head and body-rotation yaw are all set so the model does not snap back to an older
        // body angle on the next tick.
        observer.m_146922_(yaw);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(Mth.m_14036_(pitch, -45.0F, 45.0F));
    }

    private static float yawToward(
            Vec3 from,
            Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        return (float) (Math.toDegrees(Math.atan2(delta.m_7094_(), delta.m_7096_())) - 90.0D);
    }

    private static void tickIdle(
            ServerPlayer player,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        tickInitialObserver(player, encounter, session);
        // The initial observer is still ticked on the tick the trigger fires so its despawn-radius
        // check runs before it is discarded.
        if (!hasReachedTrigger(player, encounter)) {
            return;
        }

        session.discardInitialObserver();
        session.queueReveal(encounter.revealDelayTicks());
    }

    private static void tickQueuedReveal(
            ServerPlayer player,
            DreamspaceEncounter encounter,
            EncounterSession session) {
        // Decrements and checks separately so a delay of 0 reveals on the first tick instead of
        // wrapping negative.
        if (session.revealTicksRemaining > 0) {
            session.revealTicksRemaining--;
        }

        if (session.revealTicksRemaining > 0) {
            return;
        }

        revealObserver(player.m_284548_(), encounter, session);
    }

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

        // The attack wind-up is a fixed 4 ticks, independent of the encounter's configured delays.
        session.startAttack(4);
        observer.m_21011_(InteractionHand.MAIN_HAND, true);
    }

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

        // hitApplied guards against a second hit if the phase has not yet moved on after
        // startStep.
        if (session.hitApplied) {
            return;
        }

        // The step target is taken before the attack because knockback changes the player's
        // position during performScriptedAttack.
        Vec3 stepTarget = resolveStepTarget(player, encounter);
        performScriptedAttack(player, observer, encounter);
        session.hitApplied = true;
        session.startStep(encounter.stepTicks(), stepTarget);
    }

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
            // A failed spawn is marked as despawned so the spawn is not retried every tick.
            if (session.initialObserver == null) {
                session.initialObserverDespawned = true;
                return;
            }
        }

        // Squared radii are compared against squared distance to avoid a square root per tick; the
        // trigger check below does the same.
        double despawnRadiusSqr = initial.despawnRadius() * initial.despawnRadius();
        if (player.m_20182_().m_82557_(initial.pos()) <= despawnRadiusSqr) {
            session.discardInitialObserver();
            session.initialObserverDespawned = true;
        }
    }

    private static boolean hasReachedTrigger(
            ServerPlayer player,
            DreamspaceEncounter encounter) {
        double triggerRadiusSqr = encounter.triggerRadius() * encounter.triggerRadius();
        if (player.m_20182_().m_82557_(encounter.triggerPos()) > triggerRadiusSqr) {
            return false;
        }

        // Both vectors are flattened before normalizing so looking up or down does not affect the
        // facing test; a zero-length vector, such as looking straight up, never triggers.
        Vec3 look = horizontal(player.m_20154_());
        Vec3 required = horizontal(encounter.facingRequirement().direction());
        if (look.m_82556_() <= 0.0D || required.m_82556_() <= 0.0D) {
            return false;
        }

        double dot = look.m_82541_().m_82526_(required.m_82541_());
        return dot >= encounter.facingRequirement().minDot();
    }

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

    private static DreamspaceObserverEntity spawnObserver(
            ServerLevel level,
            Vec3 pos,
            float yaw,
            float pitch) {
        return spawnScriptedEntity(level, pos, yaw, pitch, DreamspaceObserverEntity.Appearance.WHITE, null);
    }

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

    private static boolean isInPlayerSight(
            ServerPlayer player,
            DreamspaceObserverEntity observer,
            double sightDotThreshold) {
        Vec3 toObserver = observer.m_20191_().m_82399_().m_82546_(player.m_146892_());
        // When the player's eyes are almost at the observer's centre the direction cannot be
        // normalized, so it counts as seen.
        if (toObserver.m_82556_() <= 0.0001D) {
            return true;
        }

        Vec3 look = player.m_20154_().m_82541_();
        if (look.m_82526_(toObserver.m_82541_()) < sightDotThreshold) {
            return false;
        }

        // The cone test runs first as the cheaper check; the line-of-sight call then rules out
        // observers behind blocks.
        return player.m_142582_(observer);
    }

    private static void performScriptedAttack(
            ServerPlayer player,
            DreamspaceObserverEntity observer,
            DreamspaceEncounter encounter) {
        if (encounter.damage() > 0.0F) {
            player.m_6469_(player.m_269291_().m_269333_(observer), encounter.damage());
        }

        player.m_20256_(encounter.knockback());
        // Marking hurtMarked makes the server send the new velocity to the client, otherwise the
        // knockback would not reach the player.
        player.f_19864_ = true;
    }

    private static Vec3 resolveStepTarget(
            ServerPlayer player,
            DreamspaceEncounter encounter) {
        Vec3 playerPosition = player.m_20182_();
        // Falls back to the configured step position when the player position is NaN or infinite,
        // so the step never targets an unusable point.
        if (!Double.isFinite(playerPosition.m_7096_())
                || !Double.isFinite(playerPosition.m_7098_())
                || !Double.isFinite(playerPosition.m_7094_())) {
            return encounter.stepToPos();
        }

        return playerPosition;
    }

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

        // The clock-in player becomes the session target before music stops and the sound plays,
        // and the phase only advances after both.
        session.currentTargetPlayerId = player.m_20148_();
        DreamspaceMusicManager.stopDreamspaceMusic(player);
        playClockInSound(player, timezones);
        session.phase = EncounterPhase.TIMEZONES_OBSERVER_WAITING;
    }

    private static void tickTimezonesObserverWaiting(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        DreamspaceObserverEntity observer = ensureTimezonesObserver(player.m_284548_(), timezones, session);
        if (observer == null) {
            session.phase = EncounterPhase.COMPLETE;
            return;
        }

        // The extra 0.125 widens the look radius slightly so a player standing right at the edge
        // still counts as in range.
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

        // The phase is set before the transition runs so a failed dreamcatcher spawn inside it can
        // still override it with COMPLETE.
        session.phase = EncounterPhase.TIMEZONES_BREAKING_END_RODS;
        runTimezonesTransition(player, timezones, session);
    }

    private static void runTimezonesTransition(
            ServerPlayer player,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        ServerLevel level = player.m_284548_();
        breakEndRods(level, timezones.endRodBounds());
        playTimezonesShatterSound(player, timezones);
        session.discardMainObserver();
        // The guidance flash lasts 20 game ticks from the transition.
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
        // The hit waits at least the configured delay, then keeps counting while the dreamcatcher
        // closes in, landing only once the player is within attack range.
        if (session.dreamcatcherAttackTicksElapsed < session.dreamcatcherHitDelayTicks) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }

        if (!isWithinAttackRange(dreamcatcher, player, timezones.dreamcatcherAttackRange())) {
            session.dreamcatcherAttackTicksElapsed++;
            return;
        }

        // The phase and hitApplied change before the hit because the hit may move the player to
        // another level; the original level is saved first so the next target is found in the
        // dimension the encounter ran in.
        session.hitApplied = true;
        session.phase = EncounterPhase.TIMEZONES_RETURNING_PLAYER;
        ServerLevel originalLevel = player.m_284548_();
        performDreamcatcherHit(player, dreamcatcher, timezones);
        continueTimezonesForRemainingPlayers(player, originalLevel, timezones, session);
    }

    private static void continueTimezonesForRemainingPlayers(
            ServerPlayer caughtPlayer,
            ServerLevel level,
            DreamspaceEncounter.TimezonesEncounter timezones,
            EncounterSession session) {
        ServerPlayer nextPlayer = firstOtherPlayerInDimension(
                caughtPlayer.m_20194_(),
                level.m_46472_(),
                caughtPlayer.m_20148_());
        // With no other player left in the dimension, the session clears its target and ends;
        // otherwise a fresh dreamcatcher is spawned for the next player and the look phase starts
        // again.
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

        // Only one item is taken from the dropped stack; the rest stays on the ground.
        observer.m_8061_(EquipmentSlot.MAINHAND, consumeOneIndustrialRebirth(droppedRebirth));
        observer.m_21011_(InteractionHand.MAIN_HAND, true);
        session.startDystopicPotionDelay(dystopicRuins.potionThrowDelayTicks());
    }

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

    private static ItemEntity findDroppedIndustrialRebirth(ServerLevel level, Vec3 center, double radius) {
        AABB searchBox = new AABB(center, center).m_82400_(radius);
        ItemEntity closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;
        // Picks the closest live Industrial Rebirth inside the cube; when none qualifies, null is
        // returned and the observer keeps waiting.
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

    private static ItemStack consumeOneIndustrialRebirth(ItemEntity itemEntity) {
        ItemStack droppedStack = itemEntity.m_32055_();
        // The held item is a one-count copy and the dropped stack is shrunk by one; an emptied
        // entity is removed, otherwise the shrunk stack is set back on it so the change reaches
        // clients.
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

    private static void spawnStaleLightPotion(ServerLevel level, Vec3 landingPos) {
        ItemEntity potion = new ItemEntity(
                level,
                landingPos.m_7096_(),
                landingPos.m_7098_(),
                landingPos.m_7094_(),
                DreamspaceSpecialItems.staleLightPotion());
        // Zero velocity leaves the potion at the landing position instead of giving it a random
        // drop motion.
        potion.m_20256_(Vec3.f_82478_);
        level.m_7967_(potion);
    }
}
