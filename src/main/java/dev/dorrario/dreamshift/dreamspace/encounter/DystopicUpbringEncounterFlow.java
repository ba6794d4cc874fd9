/*
 * Runs a scripted encounter on the server, keeping one session per dimension and encounter id in a
 * static map; each session holds an observer entity, its head-glance state and one finale record
 * per player. tick advances a session at most once per game tick: it respawns the observer if
 * needed, runs the glance state machine, then steps each participant's finale. A participant who
 * stays inside the finale bounds for the hold time is zapped from the rose until damage lands,
 * then a return from dreamspace is retried until it succeeds. tickOrphaned, clearPlayer and clear
 * prune the shared state.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class DystopicUpbringEncounterFlow {
    /**
     * Ticks from the start of the zap to the first damage attempt; zapTicks is incremented before
     * the check, so damage is first tried on the sixth zap tick.
     */
    private static final int ZAP_DAMAGE_DELAY_TICKS = 6;
    /**
     * Pause after a failed hit; nextDamageTick becomes zapTicks + 10, so a miss at tick 6 retries
     * at tick 16.
     */
    private static final int ZAP_RETRY_INTERVAL_TICKS = 10;
    /**
     * Duration sent to clients with each zap packet; the server keeps no timer of its own for it.
     */
    private static final int ZAP_VISUAL_DURATION_TICKS = 9;
    /**
     * Compared with == against holdTicks, which is checked before the hold limit, so the impact
     * sound plays once and only when finaleHoldTicks is at least 40.
     */
    static final int ROSE_SCI_FI_IMPACT_TICK = 40;
    static final float FROGLIGHT_IMPACT_VOLUME = 0.35F;
    /**
     * Upper bound for each damage attempt; tickZap takes the smaller of this and half the
     * participant's health, so 6.0 health gives 1.0 and 1.2 health gives 0.6.
     */
    private static final float MAX_LIGHTNING_DAMAGE = 1.0F;
    /**
     * Keyed by dimension plus encounter id, so the same encounter in two dimensions gets separate
     * observers and finales; entries stay until tickOrphaned or clear removes them.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

    private DystopicUpbringEncounterFlow() {
    }

    /**
     * Returns early for encounters without this config. Because the session is shared, several
     * players calling in the same tick advance it only once, and the participant list is built
     * from the whole level, not just the caller.
     */
    public static void tick(ServerPlayer player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.DystopicUpbringEncounter config = encounter.dystopicUpbring().orElse(null);
        if (config == null) return;

        ServerLevel level = player.m_284548_();
        SessionKey key = new SessionKey(level.m_46472_(), encounter.id());
        // A new session starts with lastTick at Long.MIN_VALUE, so the guard below never skips its
        // first call.
        Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
        long gameTime = level.m_46467_();
        // Each session advances once per game tick, no matter how many players trigger it.
        if (session.lastTick == gameTime) return;
        session.lastTick = gameTime;

        // Players in the caller's level that pass two entity checks; a player filtered out here
        // loses their finale in tickFinales.
        List<ServerPlayer> participants = level.m_6907_().stream()
                .filter(candidate -> candidate.m_6084_() && !candidate.m_5833_())
                .toList();

        // Order matters: the observer must exist before the glance step reads it, and finales run
        // last against the current participant set.
        ensureObserver(level, config, session);
        tickGlance(config, session, participants);
        tickFinales(level, config, session, participants);
    }

    /**
     * Drops a session when its dimension is not loaded, the loaded world no longer lists the
     * encounter id, or no online player is in that dimension. The dropped session's observer is
     * discarded first, and removal goes through the iterator so the map is not modified while
     * being iterated.
     */
    public static void tickOrphaned(MinecraftServer server) {
        Iterator<Map.Entry<SessionKey, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SessionKey, Session> entry = iterator.next();
            SessionKey key = entry.getKey();
            boolean correctWorldLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
                    .map(world -> containsEncounter(world, key.encounterId()))
                    .orElse(false);
            if (correctWorldLoaded && hasPlayerInDimension(server, key.dimension())) continue;
            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    /**
     * Removes the player's finale from every session without sending a charge stop; observers and
     * glance state are left alone.
     */
    public static void clearPlayer(UUID playerId) {
        for (Session session : SESSIONS.values()) {
            session.finales.remove(playerId);
        }
    }

    /**
     * Discards every observer before dropping the sessions, so no observer entity outlives its
     * session.
     */
    public static void clear() {
        SESSIONS.values().forEach(Session::discardObserver);
        SESSIONS.clear();
    }

    /**
     * Looks the session up without creating one; with no session or no finale the player counts as
     * neither zapping nor returning, so only the finale bounds decide.
     */
    static boolean shouldShowRoseGuidance(ServerPlayer player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.DystopicUpbringEncounter config = encounter.dystopicUpbring().orElse(null);
        if (config == null) return false;
        Session session = SESSIONS.get(new SessionKey(player.m_284548_().m_46472_(), encounter.id()));
        PlayerFinale finale = session == null ? null : session.finales.get(player.m_20148_());
        return shouldShowRoseGuidance(
                contains(config.finaleBounds(), player.m_20182_()),
                finale != null && finale.zapping,
                finale != null && finale.returnPending);
    }

    /**
     * Guidance shows only inside the bounds and before the zap; once zapping or returnPending is
     * set, it stays hidden until the finale is removed.
     */
    static boolean shouldShowRoseGuidance(boolean insideFinaleBounds, boolean zapping, boolean returnPending) {
        return insideFinaleBounds && !zapping && !returnPending;
    }

    private static boolean containsEncounter(DreamspaceWorld world, ResourceLocation encounterId) {
        return world.encounters().stream().anyMatch(encounter -> encounter.id().equals(encounterId));
    }

    /**
     * Does nothing while the current observer exists and is not removed; otherwise builds a fresh
     * one at the configured spawn.
     */
    private static void ensureObserver(ServerLevel level,
                                       DreamspaceEncounter.DystopicUpbringEncounter config,
                                       Session session) {
        if (session.observer != null && !session.observer.m_213877_()) return;

        DreamspaceEncounter.ObserverSpawn spawn = config.observerSpawn();
        level.m_46745_(net.minecraft.core.BlockPos.m_274446_(spawn.pos()));
        DreamspaceObserverEntity observer = new DreamspaceObserverEntity(ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        observer.m_7678_(spawn.pos().m_7096_(), spawn.pos().m_7098_(), spawn.pos().m_7094_(), spawn.yaw(), spawn.pitch());
        setHeadRotation(observer, spawn.yaw(), spawn.yaw(), spawn.pitch());
        observer.m_20242_(true);
        observer.m_20225_(true);
        observer.m_20331_(true);
        observer.setAppearance(DreamspaceObserverEntity.Appearance.DYSTOPIAN_STUDIO);
        // If adding the entity fails, observer stays null and the next tick tries the spawn again.
        // The glance is reset to IDLE either way, so a new observer never resumes a half-finished
        // turn.
        session.observer = level.m_7967_(observer) ? observer : null;
        session.glancePhase = GlancePhase.IDLE;
        session.glancePhaseTicks = 0;
    }

    /**
     * While IDLE and armed, a participant in range whose view points at the observer and who
     * passes the second sight check starts TURNING and disarms the glance.
     */
    private static void tickGlance(DreamspaceEncounter.DystopicUpbringEncounter config,
                                   Session session,
                                   List<ServerPlayer> participants) {
        DreamspaceObserverEntity observer = session.observer;
        if (observer == null || observer.m_213877_()) return;

        boolean anyoneInRange = participants.stream()
                .anyMatch(candidate -> isWithinGlanceRange(candidate, observer, config.glanceRange()));
        // The glance re-arms only once every player has left the range.
        if (!anyoneInRange) session.glanceArmed = true;
        // In IDLE the head is pinned to the spawn rotation each tick before a trigger is checked.
        if (session.glancePhase == GlancePhase.IDLE) {
            DreamspaceEncounter.ObserverSpawn home = config.observerSpawn();
            setHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
            if (session.glanceArmed) {
                boolean playerCanSeeObserver = participants.stream()
                        .anyMatch(candidate -> isWithinGlanceRange(candidate, observer, config.glanceRange())
                                && isInPlayerSight(candidate, observer, config.sightDotThreshold()));
                // Disarming here makes the glance play once per visit; it can fire again only
                // after a tick with nobody in range.
                if (playerCanSeeObserver) {
                    session.glanceArmed = false;
                    session.glancePhase = GlancePhase.TURNING;
                    session.glancePhaseTicks = 0;
                }
            }
        }
        // Runs on the same tick a glance is triggered, so TURNING takes its first step at once.
        tickGlanceAnimation(config, session, observer);
    }

    /**
     * Steps one phase per tick: TURNING eases the head from the spawn yaw and pitch to the glance
     * values, HOLDING keeps them, RETURNING eases back, then IDLE. Body yaw always stays at the
     * spawn yaw; only the head turns.
     */
    private static void tickGlanceAnimation(DreamspaceEncounter.DystopicUpbringEncounter config,
                                            Session session,
                                            DreamspaceObserverEntity observer) {
        DreamspaceEncounter.ObserverSpawn home = config.observerSpawn();
        switch (session.glancePhase) {
            case IDLE -> setHeadRotation(observer, home.yaw(), home.yaw(), home.pitch());
            case TURNING -> {
                // Uses glancePhaseTicks + 1 so the last tick of the phase reaches 1.0; with
                // glanceTurnTicks 10 the raw ratios run 0.1 through 1.0 before easing.
                float progress = easedProgress(session.glancePhaseTicks + 1, config.glanceTurnTicks());
                setHeadRotation(observer, home.yaw(),
                        Mth.m_14189_(progress, home.yaw(), config.glanceYaw()),
                        Mth.m_14179_(progress, home.pitch(), config.glancePitch()));
                // With glanceTurnTicks 0 or less the phase still lasts one tick, since the counter
                // reaches 1 before this check and easedProgress clamps the ratio to 1.
                if (++session.glancePhaseTicks >= config.glanceTurnTicks()) {
                    session.glancePhase = GlancePhase.HOLDING;
                    session.glancePhaseTicks = 0;
                }
            }
            case HOLDING -> {
                setHeadRotation(observer, home.yaw(), config.glanceYaw(), config.glancePitch());
                // With glanceHoldTicks 20 the glance pose is held for 20 ticks before RETURNING.
                if (++session.glancePhaseTicks >= config.glanceHoldTicks()) {
                    session.glancePhase = GlancePhase.RETURNING;
                    session.glancePhaseTicks = 0;
                }
            }
            case RETURNING -> {
                float progress = easedProgress(session.glancePhaseTicks + 1, config.glanceReturnTicks());
                setHeadRotation(observer, home.yaw(),
                        Mth.m_14189_(progress, config.glanceYaw(), home.yaw()),
                        Mth.m_14179_(progress, config.glancePitch(), home.pitch()));
                if (++session.glancePhaseTicks >= config.glanceReturnTicks()) {
                    session.glancePhase = GlancePhase.IDLE;
                    session.glancePhaseTicks = 0;
                }
            }
        }
    }

    /**
     * Drops the finales of players who are no longer participants and tells clients to stop their
     * charge effect. Then it steps each participant through charge, zap and return.
     */
    private static void tickFinales(ServerLevel level,
                                    DreamspaceEncounter.DystopicUpbringEncounter config,
                                    Session session,
                                    List<ServerPlayer> participants) {
        Set<UUID> participantIds = participants.stream().map(Entity::m_20148_).collect(Collectors.toSet());
        Iterator<Map.Entry<UUID, PlayerFinale>> finaleIterator = session.finales.entrySet().iterator();
        while (finaleIterator.hasNext()) {
            Map.Entry<UUID, PlayerFinale> entry = finaleIterator.next();
            if (participantIds.contains(entry.getKey())) continue;
            broadcastChargeStop(level, entry.getKey());
            finaleIterator.remove();
        }

        for (ServerPlayer participant : participants) {
            UUID playerId = participant.m_20148_();
            PlayerFinale finale = session.finales.get(playerId);
            // Once damage has landed, only the return is retried; the finale is kept until it
            // succeeds, so the player cannot start a new charge meanwhile.
            if (finale != null && finale.returnPending) {
                if (RealitySlipManager.returnFromDreamspace(participant)) {
                    session.finales.remove(playerId);
                }
                continue;
            }
            if (finale != null && finale.zapping) {
                tickZap(level, config, session, participant, finale);
                continue;
            }

            // Leaving the bounds before the zap cancels the charge and, by dropping the finale,
            // resets holdTicks; zapping or returning players are handled above and never reach
            // this check.
            if (!contains(config.finaleBounds(), participant.m_20182_())) {
                if (finale != null) broadcastChargeStop(level, participant.m_20148_());
                session.finales.remove(playerId);
                continue;
            }
            // The first tick inside the bounds starts the charge: clients receive the hold
            // duration and the three rose start sounds play.
            if (finale == null) {
                finale = new PlayerFinale();
                session.finales.put(playerId, finale);
                broadcastChargeStart(level, participant, config);
                playRoseEmissionStart(level, config.rosePos());
            }
            // holdTicks is 1 on the first tick inside, so with finaleHoldTicks 100 the zap fires
            // on the hundredth tick in a row.
            finale.holdTicks++;
            if (finale.holdTicks == ROSE_SCI_FI_IMPACT_TICK) {
                level.m_5594_(null, config.rosePos(), ModSoundEvents.DYSTOPIC_UPBRING_ROSE_SCI_FI_IMPACT.get(),
                        SoundSource.AMBIENT, 1.0F, 1.0F);
            }
            if (finale.holdTicks < config.finaleHoldTicks()) continue;
            // The charge visual stops as the zap begins, and nextDamageTick of 6 puts the first
            // damage attempt six ticks later.
            broadcastChargeStop(level, participant.m_20148_());

            finale.zapping = true;
            finale.zapTicks = 0;
            finale.nextDamageTick = ZAP_DAMAGE_DELAY_TICKS;
            emitFinalZap(level, config, participant);
        }
    }

    /**
     * Waits until zapTicks reaches nextDamageTick, then tries to damage the participant. A miss
     * sends the zap again and schedules a retry; a hit marks the finale returnPending and tries
     * the return at once.
     */
    private static void tickZap(ServerLevel level,
                                DreamspaceEncounter.DystopicUpbringEncounter config,
                                Session session,
                                ServerPlayer participant,
                                PlayerFinale finale) {
        finale.zapTicks++;
        if (finale.zapTicks < finale.nextDamageTick) return;

        // A value of zero or less skips the damage call and counts as a miss, so the zap keeps
        // retrying.
        float lightningDamage = Math.min(MAX_LIGHTNING_DAMAGE, participant.m_21223_() * 0.5F);
        boolean damaged = lightningDamage > 0.0F
                && participant.m_6469_(participant.m_269291_().m_269548_(), lightningDamage);
        participant.f_19864_ = true;
        if (!damaged) {
            // The hit did not land; zap again after a short pause.
            emitFinalZap(level, config, participant);
            finale.nextDamageTick = finale.zapTicks + ZAP_RETRY_INTERVAL_TICKS;
            return;
        }
        // Set before the return call so that, if the call fails, tickFinales retries only the
        // return on later ticks.
        finale.returnPending = true;
        if (RealitySlipManager.returnFromDreamspace(participant)) {
            session.finales.remove(participant.m_20148_());
        }
    }

    /**
     * Plays the froglight sound only when the block state really changed and either the old or the
     * new state is one of the three checked blocks; the caller passes the state from before the
     * change.
     */
    public static void onCommandBlockTargetChanged(ServerLevel level, BlockPos target, BlockState before) {
        BlockState after = level.m_8055_(target);
        if (before.equals(after) || (!isFroglight(before) && !isFroglight(after))) return;
        level.m_5594_(null, target, ModSoundEvents.DYSTOPIC_UPBRING_FROGLIGHT_IMPACT.get(),
                SoundSource.BLOCKS, FROGLIGHT_IMPACT_VOLUME, 1.0F);
    }

    /**
     * Three sounds at the rose, played together once when a player's charge starts.
     */
    private static void playRoseEmissionStart(ServerLevel level, BlockPos rosePos) {
        level.m_5594_(null, rosePos, ModSoundEvents.DYSTOPIC_UPBRING_ROSE_BRIGHT_HIT.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
        level.m_5594_(null, rosePos, ModSoundEvents.DYSTOPIC_UPBRING_ROSE_GLEAM.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
        level.m_5594_(null, rosePos, ModSoundEvents.DYSTOPIC_UPBRING_ROSE_SCI_FI_50.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
    }

    private static boolean isFroglight(BlockState state) {
        return state.m_60713_(Blocks.f_220859_)
                || state.m_60713_(Blocks.f_220861_)
                || state.m_60713_(Blocks.f_220860_);
    }

    /**
     * Sends to every player in the level, not just the charger, so all watchers see each charge.
     */
    private static void broadcastChargeStart(ServerLevel level,
                                             ServerPlayer chargingPlayer,
                                             DreamspaceEncounter.DystopicUpbringEncounter config) {
        for (ServerPlayer watcher : level.m_6907_()) {
            DreamshiftNetwork.sendDystopicUpbringChargeStart(watcher, chargingPlayer.m_20148_(),
                    level.m_46472_(), config.rosePos(), config.finaleHoldTicks());
        }
    }

    private static void broadcastChargeStop(ServerLevel level, UUID chargingPlayerId) {
        for (ServerPlayer watcher : level.m_6907_()) {
            DreamshiftNetwork.sendDystopicUpbringChargeStop(watcher, chargingPlayerId);
        }
    }

    /**
     * One random seed is drawn per zap and the same value is sent to every watcher. The origin is
     * the rose block centre raised by 0.08 and the end is the centre of the target's box.
     */
    private static void emitFinalZap(ServerLevel level,
                                     DreamspaceEncounter.DystopicUpbringEncounter config,
                                     ServerPlayer target) {
        Vec3 roseCenter = Vec3.m_82512_(config.rosePos()).m_82520_(0.0D, 0.08D, 0.0D);
        Vec3 targetCenter = target.m_20191_().m_82399_();
        long seed = level.f_46441_.m_188505_();
        for (ServerPlayer watcher : level.m_6907_()) {
            DreamshiftNetwork.sendDystopicUpbringZap(watcher, level.m_46472_(), roseCenter,
                    targetCenter, seed, ZAP_VISUAL_DURATION_TICKS);
        }
        level.m_5594_(null, config.rosePos(), SoundEvents.f_12089_, SoundSource.AMBIENT, 1.25F, 1.6F);
    }

    /**
     * An axis-aligned box test between eye positions, not a sphere: with range 8, a player 8
     * blocks off on each of x, y and z, about 13.9 blocks away, still counts.
     */
    private static boolean isWithinGlanceRange(ServerPlayer player,
                                              DreamspaceObserverEntity observer,
                                              double range) {
        Vec3 playerEye = player.m_146892_();
        Vec3 observerEye = observer.m_146892_();
        return Math.abs(playerEye.m_7096_() - observerEye.m_7096_()) <= range
                && Math.abs(playerEye.m_7098_() - observerEye.m_7098_()) <= range
                && Math.abs(playerEye.m_7094_() - observerEye.m_7094_()) <= range;
    }

    /**
     * A target almost at the eye, with squared distance at most 0.0001, always counts. Otherwise
     * the dot product of the normalized view and the normalized direction to the observer's box
     * centre must reach the threshold, and the second check must also pass; && binds tighter than
     * ||.
     */
    private static boolean isInPlayerSight(ServerPlayer player,
                                           DreamspaceObserverEntity observer,
                                           double sightDotThreshold) {
        Vec3 toObserver = observer.m_20191_().m_82399_().m_82546_(player.m_146892_());
        return toObserver.m_82556_() <= 0.0001D
                || player.m_20154_().m_82541_().m_82526_(toObserver.m_82541_()) >= sightDotThreshold
                && player.m_142582_(observer);
    }

    // Bounds are inclusive block coordinates, so the max edge extends to the far side of its block.
    private static boolean contains(DreamspaceEncounter.BlockBounds bounds, Vec3 pos) {
        return pos.m_7096_() >= bounds.min().m_123341_() && pos.m_7096_() < bounds.max().m_123341_() + 1.0D
                && pos.m_7098_() >= bounds.min().m_123342_() && pos.m_7098_() < bounds.max().m_123342_() + 1.0D
                && pos.m_7094_() >= bounds.min().m_123343_() && pos.m_7094_() < bounds.max().m_123343_() + 1.0D;
    }

    /**
     * Smoothstep of the clamped ratio: 0.5 maps to 0.5 and 0.25 to 0.15625, and ratios outside 0
     * to 1 are clamped first.
     */
    private static float easedProgress(int elapsedTicks, int durationTicks) {
        float linear = Mth.m_14036_((float) elapsedTicks / durationTicks, 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    private static void setHeadRotation(DreamspaceObserverEntity observer,
                                        float bodyYaw,
                                        float headYaw,
                                        float headPitch) {
        observer.m_146922_(bodyYaw);
        observer.m_5618_(bodyYaw);
        observer.m_5616_(headYaw);
        observer.m_146926_(headPitch);
    }

    /**
     * Checks every online player's dimension, not only players already known to a session.
     */
    private static boolean hasPlayerInDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        return server.m_6846_().m_11314_().stream()
                .anyMatch(player -> player.m_284548_().m_46472_().equals(dimension));
    }

    /**
     * The glance cycles IDLE, TURNING, HOLDING, RETURNING and back to IDLE.
     */
    private enum GlancePhase {
        IDLE,
        TURNING,
        HOLDING,
        RETURNING
    }

    private record SessionKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    /**
     * State for one encounter in one dimension; glanceArmed starts true so the first sighting can
     * trigger a glance.
     */
    private static final class Session {
        private DreamspaceObserverEntity observer;
        private GlancePhase glancePhase = GlancePhase.IDLE;
        private int glancePhaseTicks;
        private boolean glanceArmed = true;
        private long lastTick = Long.MIN_VALUE;
        private final Map<UUID, PlayerFinale> finales = new HashMap<>();

        /**
         * Also clears every finale, without sending charge stop packets for them.
         */
        private void discardObserver() {
            if (observer != null && !observer.m_213877_()) {
                observer.m_146870_();
            }
            observer = null;
            finales.clear();
        }
    }

    /**
     * holdTicks counts charge ticks, zapTicks and nextDamageTick schedule damage attempts, and
     * zapping, then returnPending, mark the later phases.
     */
    private static final class PlayerFinale {
        private int holdTicks;
        private int zapTicks;
        private int nextDamageTick;
        private boolean zapping;
        private boolean returnPending;
    }
}
