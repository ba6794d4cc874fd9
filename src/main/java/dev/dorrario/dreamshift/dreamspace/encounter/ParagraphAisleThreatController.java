package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Authority-owned physical unseen/loud/book-5 pressure for Paragraph Aisle. */
final class ParagraphAisleThreatController {
    private final ServerLevel level;
    private final List<Vec3> anchors;
    private final Random random;

    private DreamspaceObserverEntity presence;
    private UUID targetId;
    private ThreatState threatState = ThreatState.HIDDEN;
    private int stateTicks;
    private int locateCooldown = 20;
    private int retargetGrace;
    private UUID forcedBookFiveTarget;
    private UUID forcedInvestigationTarget;

    ParagraphAisleThreatController(ServerLevel level, List<Vec3> anchors, long seed) {
        this.level = level;
        this.anchors = List.copyOf(anchors);
        // XOR keeps this stream distinct from other generators built from the same seed; a given
        // seed always replays the same spawn choices.
        this.random = new Random(seed ^ 0x5A17_C0DEL);
    }

    void tick(ParagraphAisleEncounterFlow.RuntimeState session) {
        List<ServerPlayer> contributors = session.liveContributorPlayers();
        // With no live contributors the presence is removed so nothing lingers in an empty aisle.
        if (contributors.isEmpty()) {
            hide();
            return;
        }
        if (retargetGrace > 0) {
            retargetGrace--;
        }
        // Forced requests only act while no presence exists and are consumed either way, so a
        // target who left the level drops the request instead of retrying it.
        if (forcedBookFiveTarget != null && presence == null) {
            ServerPlayer target = level.getServer().getPlayerList()
                .getPlayer(forcedBookFiveTarget);
            forcedBookFiveTarget = null;
            if (target != null && target.serverLevel() == level) {
                manifestBookFive(session, target);
            }
        }
        if (forcedInvestigationTarget != null && presence == null) {
            ServerPlayer target = level.getServer().getPlayerList()
                .getPlayer(forcedInvestigationTarget);
            forcedInvestigationTarget = null;
            if (target != null && target.serverLevel() == level) {
                manifestUnseen(session, target, false);
                // Set only after the spawn succeeded, since manifestUnseen may find no unobserved
                // anchor.
                if (presence != null) threatState = ThreatState.INVESTIGATING;
            }
        }

        boolean hunting = session.phase == ParagraphAisleEncounterFlow.Phase.FINALE;
        if (presence == null) {
            // Spawn attempts start at progress 3 and wait out the grace period after a hide or
            // catch.
            if (session.progress < 3 || retargetGrace > 0) return;
            locateCooldown--;
            if (locateCooldown > 0) return;
            locateCooldown = 20;

            ServerPlayer loudest = contributors.stream()
                .max(Comparator.comparingDouble(player ->
                    session.alert(player.getUUID()))).orElse(null);
            if (loudest == null) return;
            double pressure = Mth.clamp(
                session.alert(loudest.getUUID()) / 100.0, 0.0, 1.0);
            // Chance per attempt is pressure times stage, e.g. alert 50 at progress 4 gives 0.5 *
            // 0.28 = 0.14; progress 7 and above uses 1.0.
            double stage = switch (session.progress) {
                case 3 -> 0.18; case 4 -> 0.28; case 5 -> 0.42;
                case 6 -> 0.58; default -> 1.0;
            };
            if (hunting || random.nextDouble() < pressure * stage) {
                manifestUnseen(session, loudest, hunting);
            }
            return;
        }

        stateTicks++;
        ServerPlayer target = targetId == null ? null
            : level.getServer().getPlayerList().getPlayer(targetId);
        // A target who logged out, stopped contributing or changed level ends the manifestation
        // and starts a 30-tick grace.
        if (target == null || !session.contributors.contains(target.getUUID())
            || target.serverLevel() != level) {
            hide();
            retargetGrace = 30;
            return;
        }

        face(target);
        boolean observed = isObservedByAny(session, presence.position(), 0.72D);
        // Being looked at dismisses it only after 12 ticks, never during the finale or a book-five
        // manifestation, and lowers that target's alert by 10.
        if (!hunting && threatState != ThreatState.MANIFESTED_BOOK_FIVE && observed
            && stateTicks > 12) {
            threatState = ThreatState.LOST;
            hide();
            session.reduceAlert(target.getUUID(), 10.0D);
            return;
        }

        // Advances during the finale, at progress 5 or more after 28 ticks, or once the target's
        // alert reaches 82.
        if (hunting || (session.progress >= 5 && stateTicks > 28)
            || session.alert(target.getUUID()) >= 82.0D) {
            threatState = hunting
                ? ThreatState.HUNTING : ThreatState.AISLE_ADVANCE;
            advanceToward(target, ParagraphAisleRules.threatAdvanceSpeed(hunting));
        }
        // This is 1.55 squared, so contact needs the centres within 1.55 blocks.
        if (presence.distanceToSqr(target) <= 2.4025000000000003D
            && session.canCatch(target)) {
            hide();
            retargetGrace = 30;
            ParagraphAisleEncounterFlow.catchParticipant(session, target);
            return;
        }
        // Book five lasts 50 ticks, a hunt 100 and other manifestations 85; a hunt relocates
        // instead of hiding.
        int maximumManifest = threatState == ThreatState.MANIFESTED_BOOK_FIVE ? 50
            : hunting
            ? 100 : 85;
        if (stateTicks >= maximumManifest) {
            if (hunting) relocateUnseen(session, target);
            else hide();
        }
    }

    void forceBookFive(ServerPlayer reader) {
        forcedBookFiveTarget = reader.getUUID();
        // Removes the current presence so the forced spawn can happen on the next tick.
        hide();
    }

    void noticeAfterBookThree(ServerPlayer reader) {
        forcedInvestigationTarget = reader.getUUID();
    }

    void onParticipantLost(UUID playerId) {
        if (playerId.equals(targetId)) {
            hide();
            retargetGrace = 30;
        }
    }

    void stop() {
        forcedBookFiveTarget = null;
        forcedInvestigationTarget = null;
        hide();
    }

    private void manifestUnseen(ParagraphAisleEncounterFlow.RuntimeState session,
                                ServerPlayer target, boolean hunting) {
        // Anchors must be 10 to 30 blocks from the target, 25 when hunting, and not currently seen
        // by any contributor.
        List<Vec3> candidates = validAnchors(target, 10.0D, hunting ? 25.0D : 30.0D)
            .stream().filter(anchor -> !isObservedByAny(session, anchor, 0.58D))
            .toList();
        if (candidates.isEmpty()) return;
        spawnAt(candidates.get(random.nextInt(candidates.size())), target,
            hunting ? ThreatState.HUNTING : ThreatState.MANIFESTED);
    }

    private void manifestBookFive(ParagraphAisleEncounterFlow.RuntimeState session,
                                  ServerPlayer target) {
        Vec3 eyes = target.getEyePosition();
        Vec3 look = target.getLookAngle();
        // Picks the reachable anchor closest to the centre of the reader's view, so it appears
        // where they are looking.
        Vec3 anchor = validAnchors(target, 12.0D, 30.0D).stream()
            .filter(candidate -> clearLine(eyes, candidate.add(0.0D, 1.4D, 0.0D),
                target))
            .max(Comparator.comparingDouble(candidate ->
                look.dot(candidate.add(0.0D, 1.2D, 0.0D).subtract(eyes)
                    .normalize()))).orElse(null);
        if (anchor != null) spawnAt(anchor, target, ThreatState.MANIFESTED_BOOK_FIVE);
    }

    private void relocateUnseen(ParagraphAisleEncounterFlow.RuntimeState session,
                                ServerPlayer target) {
        hide();
        manifestUnseen(session, target, true);
    }

    private void spawnAt(Vec3 position, ServerPlayer target, ThreatState newState) {
        DreamspaceObserverEntity entity = new DreamspaceObserverEntity(
            ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        entity.setAppearance(DreamspaceObserverEntity.Appearance.PARAGRAPH_AISLE);
        entity.setInvulnerable(true);
        entity.moveTo(position.x, position.y, position.z,
            yawTo(position, target.position()), 0.0F);
        // If the level rejects the entity, state stays as it was and no presence is tracked.
        if (!level.addFreshEntity(entity)) return;
        presence = entity;
        targetId = target.getUUID();
        threatState = newState;
        stateTicks = 0;
    }

    private void advanceToward(ServerPlayer target, double speed) {
        Vec3 current = presence.position();
        Vec3 delta = target.position().subtract(current);
        // Only advance while roughly aligned with the target along one axis; Y stays fixed.
        if (Math.abs(delta.x) > 2.25D && Math.abs(delta.z) > 2.25D) return;
        Vec3 horizontal = new Vec3(delta.x, 0.0D, delta.z);
        if (horizontal.lengthSqr() < 0.01D) return;
        // Step is capped at the remaining distance so it never overshoots the target.
        Vec3 step = horizontal.normalize().scale(Math.min(speed,
            horizontal.length()));
        Vec3 next = current.add(step);
        if (!safeFeet(next)) return;
        if (!clearLine(current.add(0.0D, 1.0D, 0.0D),
            next.add(0.0D, 1.0D, 0.0D), target)) return;
        presence.setPos(next);
    }

    private List<Vec3> validAnchors(ServerPlayer target, double minimum,
                                    double maximum) {
        List<Vec3> result = new ArrayList<>();
        double minSqr = minimum * minimum;
        double maxSqr = maximum * maximum;
        for (Vec3 anchor : anchors) {
            double distance = anchor.distanceToSqr(target.position());
            if (distance >= minSqr && distance <= maxSqr && safeFeet(anchor)) {
                result.add(anchor);
            }
        }
        return result;
    }

    /**
     * Two empty blocks for body and head above a solid block to stand on.
     */
    private boolean safeFeet(Vec3 position) {
        BlockPos feet = BlockPos.containing(position);
        return level.getBlockState(feet)
            .getCollisionShape(level, feet).isEmpty()
            && level.getBlockState(feet.above())
            .getCollisionShape(level, feet.above()).isEmpty()
            && !level.getBlockState(feet.below())
            .getCollisionShape(level, feet.below()).isEmpty();
    }

    private boolean isObservedByAny(ParagraphAisleEncounterFlow.RuntimeState session,
                                    Vec3 position, double threshold) {
        for (ServerPlayer player : session.liveContributorPlayers()) {
            Vec3 direction = position.add(0.0D, 1.4D, 0.0D)
                .subtract(player.getEyePosition());
            // Players at the head point, or facing it with a dot below threshold, do not count;
            // 0.72 is about a 44 degree cone, 0.58 about 55.
            if (direction.lengthSqr() <= 0.01D
                || player.getLookAngle().dot(direction.normalize()) < threshold) {
                continue;
            }
            if (clearLine(player.getEyePosition(),
                position.add(0.0D, 1.4D, 0.0D), player)) return true;
        }
        return false;
    }

    private boolean clearLine(Vec3 from, Vec3 to, ServerPlayer context) {
        return level.clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context))
            .getType() == HitResult.Type.MISS;
    }

    private void face(ServerPlayer target) {
        float yaw = yawTo(presence.position(), target.position());
        presence.setYRot(yaw);
        presence.setYHeadRot(yaw);
        presence.setYBodyRot(yaw);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // Minecraft yaw is measured from south, hence the 90 degree offset from atan2.
        return (float) (Mth.atan2(delta.z, delta.x) * (180.0D / Math.PI)) - 90.0F;
    }

    private void hide() {
        if (presence != null && !presence.isRemoved()) presence.discard();
        presence = null;
        targetId = null;
        stateTicks = 0;
        threatState = ThreatState.HIDDEN;
    }

    /**
     * LOST is set only just before hide, which resets it to HIDDEN.
     */
    private enum ThreatState {
        HIDDEN, INVESTIGATING, MANIFESTED, MANIFESTED_BOOK_FIVE,
        AISLE_ADVANCE, LOST, HUNTING
    }
}
