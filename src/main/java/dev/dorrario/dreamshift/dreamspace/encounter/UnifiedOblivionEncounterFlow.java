/*
 * Runs a scripted dreamspace encounter. When a player carries a custom-named paper note near a
 * configured chest, it summons a floating observer entity. The observer rises to a set height and
 * then chases that player until it comes within contact range, at which point the player is
 * returned from the dreamspace. Encounter state lives in a static map of sessions keyed by
 * dimension and encounter id. Each player's tick advances their own region tooltips, while the
 * shared phase machine (WAITING_FOR_NOTE, RISING, CHASING, COMPLETE) advances at most once per
 * game tick. guidanceFor reads the session to choose on-screen text, and tickOrphaned, clearPlayer
 * and clear tear sessions down and discard their observers.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class UnifiedOblivionEncounterFlow {
    /**
     * One session per dimension and encounter id, shared by every player there. Entries are
     * created lazily in tick and removed only by tickOrphaned and clear.
     */
    private static final Map<SessionKey, Session> SESSIONS = new HashMap<>();

    private UnifiedOblivionEncounterFlow() {
    }

    /**
     * Returns before creating a session when the encounter has no unified-oblivion config. Region
     * tooltips are handled for the calling player before the once-per-tick guard, so every
     * player's countdown moves on each of their own calls.
     */
    public static void tick(ServerPlayer player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.UnifiedOblivionEncounter config = encounter.unifiedOblivion().orElse(null);
        if (config == null) {
            return;
        }

        ServerLevel level = player.m_284548_();
        SessionKey key = new SessionKey(level.m_46472_(), encounter.id());
        // A new session starts in WAITING_FOR_NOTE with lastTick at Long.MIN_VALUE, so the first
        // call always runs the phase logic.
        Session session = SESSIONS.computeIfAbsent(key, ignored -> new Session());
        tickRegionTooltips(player, config, session);

        // Phase logic runs only once per game tick, however many players share the session.
        long gameTime = level.m_46467_();
        if (session.lastTick == gameTime) {
            return;
        }
        session.lastTick = gameTime;

        switch (session.phase) {
            case WAITING_FOR_NOTE -> findNoteHolderAndSummon(level, config, session);
            case RISING -> tickRising(level, config, session);
            case CHASING -> tickChase(level, config, session);
            // COMPLETE is terminal: nothing moves the session out of it, and the encounter only
            // restarts after tickOrphaned removes the entry and a later tick recreates it.
            case COMPLETE -> {
            }
        }
    }

    /**
     * Never creates a session. The target sees the summon text while rising and its countdown
     * lasts, and the chase text for the whole chase. Any other case, including the target's, falls
     * back to the player's own active region tooltip.
     */
    public static Optional<String> guidanceFor(ServerPlayer player, DreamspaceEncounter encounter) {
        DreamspaceEncounter.UnifiedOblivionEncounter config = encounter.unifiedOblivion().orElse(null);
        if (config == null) {
            return Optional.empty();
        }

        Session session = SESSIONS.get(new SessionKey(player.m_284548_().m_46472_(), encounter.id()));
        if (session == null) {
            return Optional.empty();
        }
        if (player.m_20148_().equals(session.targetPlayerId)) {
            if (session.phase == Phase.RISING && session.summonTooltipTicksRemaining > 0) {
                return Optional.of(config.summonTooltip());
            }
            if (session.phase == Phase.CHASING) {
                return Optional.of(config.chaseTooltip());
            }
        }

        PlayerState state = session.players.get(player.m_20148_());
        return state != null && state.tooltipTicksRemaining > 0
                ? Optional.of(state.tooltipText)
                : Optional.empty();
    }

    /**
     * A session survives only if its dimension's dreamspace world is loaded, still lists an
     * encounter with the same id, and has at least one online player. Otherwise its observer is
     * discarded and the entry is removed through the iterator, which allows removal during the
     * loop.
     */
    public static void tickOrphaned(MinecraftServer server) {
        Iterator<Map.Entry<SessionKey, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SessionKey, Session> entry = iterator.next();
            SessionKey key = entry.getKey();
            boolean encounterStillLoaded = DreamspaceWorldManager.getLoadedWorld(server, key.dimension())
                    .map(world -> containsEncounter(world, key.encounterId()))
                    .orElse(false);
            if (encounterStillLoaded && hasPlayerInDimension(server, key.dimension())) {
                continue;
            }
            entry.getValue().discardObserver();
            iterator.remove();
        }
    }

    /**
     * Dropping the player's state means regions they already saw will show again. Only a session
     * where they were the target is ended and loses its observer.
     */
    public static void clearPlayer(UUID playerId) {
        for (Session session : SESSIONS.values()) {
            session.players.remove(playerId);
            if (!playerId.equals(session.targetPlayerId)) {
                continue;
            }
            session.targetPlayerId = null;
            session.phase = Phase.COMPLETE;
            session.discardObserver();
        }
    }

    public static void clear() {
        SESSIONS.values().forEach(Session::discardObserver);
        SESSIONS.clear();
    }

    /**
     * Moves at most speed along the straight line and snaps onto the target when within one step
     * or when both points nearly coincide, which also avoids dividing by a near-zero distance.
     * Example: from (0,0,0) toward (10,0,0) at speed 2, the scale is 0.2, giving (2,0,0); at speed
     * 12 it returns the target.
     */
    static Vec3 stepToward(Vec3 current, Vec3 target, double speed) {
        Vec3 delta = target.m_82546_(current);
        double distance = delta.m_82553_();
        if (distance <= speed || distance <= 0.000001D) {
            return target;
        }
        return current.m_82549_(delta.m_82490_(speed / distance));
    }

    /**
     * Bounds hold inclusive block coordinates, so each max gets +1 to cover the whole max block.
     * Example: min x 5 and max x 7 accept x in [5, 8).
     */
    static boolean contains(DreamspaceEncounter.BlockBounds bounds, Vec3 position) {
        return position.m_7096_() >= bounds.min().m_123341_()
                && position.m_7096_() < bounds.max().m_123341_() + 1.0D
                && position.m_7098_() >= bounds.min().m_123342_()
                && position.m_7098_() < bounds.max().m_123342_() + 1.0D
                && position.m_7094_() >= bounds.min().m_123343_()
                && position.m_7094_() < bounds.max().m_123343_() + 1.0D;
    }

    /**
     * While a tooltip counts down, no region is checked, so the next region waits until it
     * expires. Each region id shows at most once per player per session, and the first unseen
     * region in config order that contains the player wins. Example: durationTicks 40 is counted
     * down over 40 calls, and the following call clears the text and checks again.
     */
    private static void tickRegionTooltips(ServerPlayer player, DreamspaceEncounter.UnifiedOblivionEncounter config, Session session) {
        PlayerState state = session.players.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
        if (state.tooltipTicksRemaining > 0) {
            state.tooltipTicksRemaining--;
            return;
        }

        state.tooltipText = "";
        for (DreamspaceEncounter.RegionTooltip tooltip : config.regionTooltips()) {
            if (state.seenRegions.contains(tooltip.id())
                    || !contains(tooltip.bounds(), player.m_20182_())) {
                continue;
            }
            state.seenRegions.add(tooltip.id());
            state.tooltipText = tooltip.text();
            state.tooltipTicksRemaining = tooltip.durationTicks();
            return;
        }
    }

    /**
     * Picks the first living, non-spectating player in the level who is within notePickupRadius of
     * the chest block's centre and holds the named note. Squared distances are compared, so radius
     * 3 accepts a squared distance up to 9.
     */
    private static void findNoteHolderAndSummon(ServerLevel level, DreamspaceEncounter.UnifiedOblivionEncounter config, Session session) {
        ServerPlayer noteHolder = level.m_6907_().stream()
                .filter(player -> player.m_6084_() && !player.m_5833_())
                .filter(player -> player.m_20182_().m_82557_(Vec3.m_82512_(config.noteChestPos()))
                        <= config.notePickupRadius() * config.notePickupRadius())
                .filter(player -> hasNamedNote(player, config.noteItemName()))
                .findFirst()
                .orElse(null);
        if (noteHolder == null) {
            return;
        }

        // Requests the chunk at the spawn position so it is loaded before the entity is added.
        level.m_46745_(BlockPos.m_274446_(config.observerSpawnPos()));
        DreamspaceObserverEntity observer = new DreamspaceObserverEntity((EntityType) ModEntityTypes.DREAMSPACE_OBSERVER.get(), level);
        Vec3 spawn = config.observerSpawnPos();
        observer.m_7678_(spawn.m_7096_(), spawn.m_7098_(), spawn.m_7094_(), 0.0F, 0.0F);
        observer.m_5616_(0.0F);
        observer.m_5618_(0.0F);
        // The observer's position is set directly every tick, so it is made gravity-free, silent,
        // invulnerable and exempt from physics.
        observer.m_20242_(true);
        observer.m_20225_(true);
        observer.m_20331_(true);
        observer.setAppearance(DreamspaceObserverEntity.Appearance.WHITE);
        observer.f_19794_ = true;
        // If the level refuses the entity, the session ends with no observer and will not summon
        // again until it is removed.
        if (!level.m_7967_(observer)) {
            session.phase = Phase.COMPLETE;
            return;
        }

        session.observer = observer;
        // The target is fixed to the note holder at summon time, even if others later pick up
        // notes.
        session.targetPlayerId = noteHolder.m_20148_();
        session.summonTooltipTicksRemaining = config.summonTooltipTicks();
        session.phase = Phase.RISING;
        faceTarget(observer, noteHolder.m_146892_());
    }

    /**
     * Ends the session if the target is offline, in another level, dead or spectating, or if the
     * observer is gone. Only y changes, capped at observerRiseY: from y 60 with speed 0.5 and cap
     * 61, it moves to 60.5, then 61, and switches to chasing on that tick. A catch is checked
     * first, so contact at the top ends the encounter instead.
     */
    private static void tickRising(ServerLevel level, DreamspaceEncounter.UnifiedOblivionEncounter config, Session session) {
        ServerPlayer target = targetPlayer(level, session);
        DreamspaceObserverEntity observer = session.observer;
        if (target == null || observer == null || observer.m_213877_()) {
            session.phase = Phase.COMPLETE;
            session.discardObserver();
            return;
        }

        if (session.summonTooltipTicksRemaining > 0) {
            session.summonTooltipTicksRemaining--;
        }

        double nextY = Math.min(config.observerRiseY(), observer.m_20186_() + config.observerRiseSpeed());
        observer.m_6034_(observer.m_20185_(), nextY, observer.m_20189_());
        // Velocity is cleared because movement comes only from the direct position set.
        observer.m_20256_(Vec3.f_82478_);
        faceTarget(observer, target.m_146892_());
        if (hasCaught(observer, target, config.observerContactRange())) {
            catchTarget(target, session);
            return;
        }
        if (nextY >= config.observerRiseY()) {
            session.phase = Phase.CHASING;
        }
    }

    /**
     * Aims 0.35 above the target's position and closes by observerChaseSpeed once per game tick,
     * until a catch or until the target or observer becomes invalid.
     */
    private static void tickChase(ServerLevel level, DreamspaceEncounter.UnifiedOblivionEncounter config, Session session) {
        ServerPlayer target = targetPlayer(level, session);
        DreamspaceObserverEntity observer = session.observer;
        if (target == null || observer == null || observer.m_213877_()) {
            session.phase = Phase.COMPLETE;
            session.discardObserver();
            return;
        }

        Vec3 chaseTarget = target.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
        Vec3 next = stepToward(observer.m_20182_(), chaseTarget, config.observerChaseSpeed());
        observer.m_6034_(next.m_7096_(), next.m_7098_(), next.m_7094_());
        observer.m_20256_(Vec3.f_82478_);
        faceTarget(observer, target.m_146892_());
        if (hasCaught(observer, target, config.observerContactRange())) {
            catchTarget(target, session);
        }
    }

    /**
     * Clears the player's motion and fall distance and flags the entity so the change is sent out.
     * If the return fails, phase and observer are kept, and the catch is tried again on the next
     * tick while still in range.
     */
    private static void catchTarget(ServerPlayer target, Session session) {
        target.m_20256_(Vec3.f_82478_);
        target.m_183634_();
        target.f_19864_ = true;
        if (!RealitySlipManager.returnFromDreamspace(target)) {
            return;
        }
        session.phase = Phase.COMPLETE;
        session.targetPlayerId = null;
        session.discardObserver();
    }

    private static boolean hasCaught(DreamspaceObserverEntity observer, ServerPlayer player, double contactRange) {
        return observer.m_20182_().m_82557_(player.m_20182_()) <= contactRange * contactRange;
    }

    /**
     * Looks the player up by UUID in the server's player list and accepts them only if they are in
     * this same level, alive and not spectating.
     */
    private static ServerPlayer targetPlayer(ServerLevel level, Session session) {
        if (session.targetPlayerId == null) {
            return null;
        }
        ServerPlayer target = level.m_7654_().m_6846_().m_11259_(session.targetPlayerId);
        return target != null
                && target.m_284548_() == level
                && target.m_6084_()
                && !target.m_5833_() ? target : null;
    }

    private static boolean hasNamedNote(ServerPlayer player, String noteName) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (isNamedNote(player.m_150109_().m_8020_(slot), noteName)) {
                return true;
            }
        }
        return false;
    }

    static boolean isNamedNote(ItemStack stack, String noteName) {
        return matchesNoteIdentity(
                stack.m_150930_(Items.f_42516_),
                stack.m_41788_(),
                stack.m_41786_().getString(),
                noteName
        );
    }

    /**
     * All three conditions are needed, and the name comparison is exact and case-sensitive. Plain
     * paper is rejected even if its displayed name matches, because it has no custom name.
     */
    static boolean matchesNoteIdentity(boolean paper, boolean customName, String actualName, String expectedName) {
        return paper && customName && actualName.equals(expectedName);
    }

    /**
     * Aims from the observer's mid-height. yaw = degrees(atan2(-dx, dz)): a target straight along
     * +z gives 0, and one along +x gives -90. Pitch is negative when looking up: dy 5 over a
     * horizontal distance of 5 gives -45. The same yaw goes to body and head so they stay aligned.
     */
    private static void faceTarget(DreamspaceObserverEntity observer, Vec3 target) {
        Vec3 origin = observer.m_20182_().m_82520_(0.0D, observer.m_20206_() * 0.5D, 0.0D);
        Vec3 delta = target.m_82546_(origin);
        double horizontalDistance = Math.sqrt(delta.m_7096_() * delta.m_7096_() + delta.m_7094_() * delta.m_7094_());
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.m_7096_(), delta.m_7094_()));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.m_7098_(), horizontalDistance));
        observer.m_146922_(yaw);
        observer.m_5616_(yaw);
        observer.m_5618_(yaw);
        observer.m_146926_(pitch);
    }

    private static boolean containsEncounter(DreamspaceWorld world, ResourceLocation encounterId) {
        return world.encounters().stream()
                .anyMatch(encounter -> encounter.id().equals(encounterId));
    }

    private static boolean hasPlayerInDimension(MinecraftServer server,
                                                ResourceKey<Level> dimension) {
        return server.m_6846_().m_11314_().stream()
                .anyMatch(player -> player.m_284548_().m_46472_().equals(dimension));
    }

    private enum Phase {
        WAITING_FOR_NOTE,
        RISING,
        CHASING,
        COMPLETE
    }

    private record SessionKey(ResourceKey<Level> dimension, ResourceLocation encounterId) {
    }

    /**
     * targetPlayerId and observer stay null until a summon succeeds. lastTick holds the game time
     * of the last phase step.
     */
    private static final class Session {
        private final Map<UUID, PlayerState> players = new HashMap<>();
        private Phase phase = Phase.WAITING_FOR_NOTE;
        private UUID targetPlayerId;
        private DreamspaceObserverEntity observer;
        private int summonTooltipTicksRemaining;
        private long lastTick = Long.MIN_VALUE;

        /**
         * The entity is removed only if not already removed, and the reference is always cleared,
         * so repeated calls do nothing further.
         */
        private void discardObserver() {
            if (observer != null && !observer.m_213877_()) {
                observer.m_146870_();
            }
            observer = null;
        }
    }

    /**
     * Per-player tooltip state. seenRegions keeps each region from repeating within the session.
     */
    private static final class PlayerState {
        private final Set<String> seenRegions = new HashSet<>();
        private String tooltipText = "";
        private int tooltipTicksRemaining;
    }
}
