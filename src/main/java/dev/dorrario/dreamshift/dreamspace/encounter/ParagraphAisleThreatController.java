/*
 * Runs the server-side threat for Paragraph Aisle: it spawns one observer entity at a precomputed
 * anchor near a contributing player, moves it toward that player and removes it again. tick is the
 * only driver and reads the encounter's RuntimeState each call, while forceBookFive,
 * noticeAfterBookThree, onParticipantLost and stop only set fields or call hide for tick to act on
 * later. The fields presence, targetId, threatState and stateTicks are set together by spawnAt and
 * cleared together by hide. At most one presence exists at a time.
 */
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
    /**
     * Immutable copy of the candidate positions; List.copyOf also rejects null elements, so every
     * anchor is non-null.
     */
    private final List<Vec3> anchors;
    private final Random random;

    private DreamspaceObserverEntity presence;
    private UUID targetId;
    private ThreatState threatState = ThreatState.HIDDEN;
    private int stateTicks;
    private int locateCooldown = 20;
    /**
     * Ticks left before a new passive spawn may happen, set to 30 after a catch or after losing
     * the target.
     */
    private int retargetGrace;
    /**
     * Pending one-shot requests, consumed by the next tick in which no presence exists.
     */
    private UUID forcedBookFiveTarget;
    private UUID forcedInvestigationTarget;

    ParagraphAisleThreatController(ServerLevel level, List<Vec3> anchors, long seed) {
        this.level = level;
        this.anchors = List.copyOf(anchors);
        // Random sequence is deterministic for a given seed.
        this.random = new Random(seed ^ 0x5A17_C0DEL);
    }

    void tick(ParagraphAisleEncounterFlow.RuntimeState session) {
        List<ServerPlayer> contributors = session.liveContributorPlayers();
        // With no live contributors, any presence is removed and nothing else runs.
        if (contributors.isEmpty()) {
            hide();
            return;
        }
        if (retargetGrace > 0) {
            retargetGrace--;
        }
        // Book five is handled before investigation; if it spawns, presence is non-null, so a
        // pending investigation request stays queued until the presence goes away.
        if (forcedBookFiveTarget != null && presence == null) {
            ServerPlayer target = level.m_7654_().m_6846_()
                .m_11259_(forcedBookFiveTarget);
            // Cleared before the player is checked, so a request for an absent player or one in
            // another level is dropped, not retried.
            forcedBookFiveTarget = null;
            if (target != null && target.m_284548_() == level) {
                manifestBookFive(session, target);
            }
        }
        if (forcedInvestigationTarget != null && presence == null) {
            ServerPlayer target = level.m_7654_().m_6846_()
                .m_11259_(forcedInvestigationTarget);
            forcedInvestigationTarget = null;
            if (target != null && target.m_284548_() == level) {
                manifestUnseen(session, target, false);
                // Only set when manifestUnseen actually spawned; with no usable anchor the request
                // is simply lost.
                if (presence != null) threatState = ThreatState.INVESTIGATING;
            }
        }

        boolean hunting = session.phase == ParagraphAisleEncounterFlow.Phase.FINALE;
        if (presence == null) {
            // locateCooldown only counts down while spawning is allowed, so time spent below
            // progress 3 or in grace does not shorten the next wait.
            if (session.progress < 3 || retargetGrace > 0) return;
            locateCooldown--;
            if (locateCooldown > 0) return;
            locateCooldown = 20;

            ServerPlayer loudest = contributors.stream()
                .max(Comparator.comparingDouble(player ->
                    session.alert(player.m_20148_()))).orElse(null);
            if (loudest == null) return;
            double pressure = Mth.m_14008_(
                session.alert(loudest.m_20148_()) / 100.0, 0.0, 1.0);
            // Chance per check is pressure times stage, with one check every 20 ticks; alert 50 at
            // progress 4 gives 0.5 × 0.28 = 0.14, and alert above 100 clamps to 1.0. In the finale
            // the roll is skipped and a spawn is attempted every check.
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
            : level.m_7654_().m_6846_().m_11259_(targetId);
        // Losing the target, whether it disconnected, stopped being a contributor or changed
        // level, removes the presence and starts the 30-tick grace.
        if (target == null || !session.contributors.contains(target.m_20148_())
            || target.m_284548_() != level) {
            hide();
            retargetGrace = 30;
            return;
        }

        face(target);
        boolean observed = isObservedByAny(session, presence.m_20182_(), 0.72D);
        // Outside the finale, a non-book-five presence that is looked at after 12 ticks vanishes
        // and lowers that player's alert by 10. The 0.72 threshold here is stricter than the 0.58
        // used when choosing spawn anchors.
        if (!hunting && threatState != ThreatState.MANIFESTED_BOOK_FIVE && observed
            && stateTicks > 12) {
            threatState = ThreatState.LOST;
            hide();
            session.reduceAlert(target.m_20148_(), 10.0D);
            return;
        }

        // Advancing starts in the finale, at progress 5 or more after 28 ticks, or at alert 82 or
        // more. An INVESTIGATING or MANIFESTED state becomes AISLE_ADVANCE, while book five keeps
        // its state.
        if (hunting || (session.progress >= 5 && stateTicks > 28)
            || session.alert(target.m_20148_()) >= 82.0D) {
            threatState = hunting
                ? ThreatState.HUNTING : threatState == ThreatState.MANIFESTED_BOOK_FIVE
                ? ThreatState.MANIFESTED_BOOK_FIVE : ThreatState.AISLE_ADVANCE;
            advanceToward(target, ParagraphAisleRules.threatAdvanceSpeed(hunting));
        }
        if (presence.m_20280_(target) <= 2.4025000000000003D
            && session.canCatch(target)) {
            hide();
            retargetGrace = 30;
            ParagraphAisleEncounterFlow.catchParticipant(session, target);
            return;
        }
        // Lifetime limit: 50 ticks for book five (even in the finale), 100 while hunting, 85
        // otherwise. Hunting relocates to a new unseen anchor instead of ending.
        int maximumManifest = threatState == ThreatState.MANIFESTED_BOOK_FIVE ? 50
            : hunting
            ? 100 : 85;
        if (stateTicks >= maximumManifest) {
            if (hunting) relocateUnseen(session, target);
            else hide();
        }
    }

    void forceBookFive(ServerPlayer reader) {
        forcedBookFiveTarget = reader.m_20148_();
        // Hiding now guarantees presence is null on the next tick, so the request is always
        // attempted.
        hide();
    }

    void noticeAfterBookThree(ServerPlayer reader) {
        forcedInvestigationTarget = reader.m_20148_();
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
        // Anchors must be 10 to 30 blocks from the target (25 while hunting) and not observed at
        // threshold 0.58, so an anchor scoring 0.65 counts as seen here even though it would not
        // trigger the vanish check.
        List<Vec3> candidates = validAnchors(target, 10.0D, hunting ? 25.0D : 30.0D)
            .stream().filter(anchor -> !isObservedByAny(session, anchor, 0.58D))
            .toList();
        if (candidates.isEmpty()) return;
        spawnAt(candidates.get(random.nextInt(candidates.size())), target,
            hunting ? ThreatState.HUNTING : ThreatState.MANIFESTED);
    }

    private void manifestBookFive(ParagraphAisleEncounterFlow.RuntimeState session,
                                  ServerPlayer target) {
        Vec3 eyes = target.m_146892_();
        Vec3 look = target.m_20154_();
        // Unlike manifestUnseen, this keeps only anchors the reader has a clear line to and picks
        // the one scoring highest against the reader's look vector, so it appears in view.
        Vec3 anchor = validAnchors(target, 12.0D, 30.0D).stream()
            .filter(candidate -> clearLine(eyes, candidate.m_82520_(0.0D, 1.4D, 0.0D),
                target))
            .max(Comparator.comparingDouble(candidate ->
                look.m_82526_(candidate.m_82520_(0.0D, 1.2D, 0.0D).m_82546_(eyes)
                    .m_82541_()))).orElse(null);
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
        entity.m_20331_(true);
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
            yawTo(position, target.m_20182_()), 0.0F);
        // If the level refuses the entity, no state changes and the controller stays hidden.
        if (!level.m_7967_(entity)) return;
        presence = entity;
        targetId = target.m_20148_();
        threatState = newState;
        stateTicks = 0;
    }

    private void advanceToward(ServerPlayer target, double speed) {
        Vec3 current = presence.m_20182_();
        Vec3 delta = target.m_20182_().m_82546_(current);
        // Only advance while roughly aligned with the target along one axis; Y stays fixed.
        if (Math.abs(delta.f_82479_) > 2.25D && Math.abs(delta.f_82481_) > 2.25D) return;
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        if (horizontal.m_82556_() < 0.01D) return;
        // The step length is the smaller of speed and the remaining horizontal distance, so one
        // step never passes the target.
        Vec3 step = horizontal.m_82541_().m_82490_(Math.min(speed,
            horizontal.m_82553_()));
        Vec3 next = current.m_82549_(step);
        // A step into unsafe footing or through a collider is skipped for this tick, not
        // shortened.
        if (!safeFeet(next)) return;
        if (!clearLine(current.m_82520_(0.0D, 1.0D, 0.0D),
            next.m_82520_(0.0D, 1.0D, 0.0D), target)) return;
        presence.m_146884_(next);
    }

    private List<Vec3> validAnchors(ServerPlayer target, double minimum,
                                    double maximum) {
        List<Vec3> result = new ArrayList<>();
        // Bounds are squared to match the squared distance, so 10 to 30 becomes 100 to 900.
        double minSqr = minimum * minimum;
        double maxSqr = maximum * maximum;
        for (Vec3 anchor : anchors) {
            double distance = anchor.m_82557_(target.m_20182_());
            if (distance >= minSqr && distance <= maxSqr && safeFeet(anchor)) {
                result.add(anchor);
            }
        }
        return result;
    }

    /**
     * Requires the feet block and the block above to test empty and the block below to test
     * non-empty, giving two blocks of room on something solid.
     */
    private boolean safeFeet(Vec3 position) {
        BlockPos feet = BlockPos.m_274446_(position);
        return level.m_8055_(feet)
            .m_60812_(level, feet).m_83281_()
            && level.m_8055_(feet.m_7494_())
            .m_60812_(level, feet.m_7494_()).m_83281_()
            && !level.m_8055_(feet.m_7495_())
            .m_60812_(level, feet.m_7495_()).m_83281_();
    }

    private boolean isObservedByAny(ParagraphAisleEncounterFlow.RuntimeState session,
                                    Vec3 position, double threshold) {
        for (ServerPlayer player : session.liveContributorPlayers()) {
            Vec3 direction = position.m_82520_(0.0D, 1.4D, 0.0D)
                .m_82546_(player.m_146892_());
            // A player whose eyes are almost at the point, or whose score is below threshold, does
            // not count; a player who does look still needs an unobstructed line.
            if (direction.m_82556_() <= 0.01D
                || player.m_20154_().m_82526_(direction.m_82541_()) < threshold) {
                continue;
            }
            if (clearLine(player.m_146892_(),
                position.m_82520_(0.0D, 1.4D, 0.0D), player)) return true;
        }
        return false;
    }

    private boolean clearLine(Vec3 from, Vec3 to, ServerPlayer context) {
        // Only block colliders stop the ray and fluids are ignored; true only on a complete miss.
        return level.m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context))
            .m_6662_() == HitResult.Type.MISS;
    }

    private void face(ServerPlayer target) {
        float yaw = yawTo(presence.m_20182_(), target.m_20182_());
        presence.m_146922_(yaw);
        presence.m_5616_(yaw);
        presence.m_5618_(yaw);
    }

    private static float yawTo(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        // The m_14136_ result is converted from radians to degrees and then offset by 90.
        return (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * (180.0D / Math.PI)) - 90.0F;
    }

    private void hide() {
        // Discards the entity only if it is not already removed. retargetGrace and pending
        // requests are left unchanged; stop clears those separately.
        if (presence != null && !presence.m_213877_()) presence.m_146870_();
        presence = null;
        targetId = null;
        stateTicks = 0;
        threatState = ThreatState.HIDDEN;
    }

    private enum ThreatState {
        HIDDEN, INVESTIGATING, MANIFESTED, MANIFESTED_BOOK_FIVE,
        AISLE_ADVANCE, LOST, HUNTING
    }
}
