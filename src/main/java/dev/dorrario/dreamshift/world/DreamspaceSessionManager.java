/*
 * Tracks server-side Dreamspace sessions, each binding one instance dimension to a Dreamspace
 * world, an entry kind, an optional slippage portal id, a lifecycle state and a set of participant
 * players. Every entry path (direct slips, generated-world preparation, slippage portals and
 * follow-slips from a leader's null zone) creates or joins a session, asks DreamspaceWorldManager
 * to install the dimension, then hands the player to RealitySlipManager. All state lives in static
 * maps keyed by session, dimension, player and slippage id, and each change writes a new immutable
 * session record back into SESSIONS_BY_ID. A post-tick pass fails dead installs, expires graces,
 * invites and null zones, and releases sessions left empty. init must run to hook these events,
 * and server stop clears all of it.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizon;
import dev.dorrario.dreamshift.scene.DreamspaceScene;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.slip.DreamspaceInventoryIsolation;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceSessionManager {
    /**
     * Grace window length: 20 ticks per second times 45 gives 900 ticks, during which a slippage
     * portal stays open for other players after the first one enters.
     */
    public static final int SLIPPAGE_GRACE_TICKS = 20 * 45;
    /**
     * Squared radius, compared against squared distance in snapshotNearbyPlayers, so players
     * within 16 blocks (16*16 = 256) are recorded as invited without a square root.
     */
    public static final double SLIPPAGE_INVITE_RADIUS_SQR = 16.0 * 16.0;
    /**
     * Half-width of the null-zone box on X and Z around the slip anchor, making the box 3 blocks
     * wide on each axis.
     */
    public static final double SLIP_NULL_ZONE_HORIZONTAL_RADIUS = 1.5D;
    /**
     * Height of the null-zone box above the anchor; the box also reaches 0.25 below it, giving
     * 2.75 blocks in total.
     */
    public static final double SLIP_NULL_ZONE_HEIGHT = 2.5D;
    /** How long a follow-slip invite stays actionable before the player misses it. */
    public static final int SLIP_FOLLOW_EXPIRY_TICKS = 30 * 20;

    /**
     * Primary store of session id to the current immutable record; the other maps hold only ids
     * that are resolved through this one.
     */
    private static final Map<UUID, DreamspaceSession> SESSIONS_BY_ID = new HashMap<>();
    /**
     * Reverse index from instance dimension to its session; written by createSession and removed
     * by releaseSession.
     */
    private static final Map<ResourceKey<Level>, UUID> SESSION_BY_DIMENSION = new HashMap<>();
    /**
     * Session each player is registered in as a participant; cleared by removeParticipant and
     * releaseSession.
     */
    private static final Map<UUID, UUID> PLAYER_SESSION = new HashMap<>();
    /**
     * Player to the session reserved for them whose entry has not finished; a session listed here
     * survives releaseVacantSessions even with no participants.
     */
    private static final Map<UUID, UUID> PENDING_ENTRY_SESSION_BY_PLAYER = new HashMap<>();
    /**
     * Running grace windows keyed by slippage id; while an entry exists, registerParticipant marks
     * that slippage's session GRACE instead of ACTIVE.
     */
    private static final Map<UUID, SlippageGrace> GRACES_BY_SLIPPAGE = new HashMap<>();

    /**
     * Follow invites keyed by the follower's id, each naming the leader to join; consumed by the
     * follower's next SLIPPAGE slip.
     */
    private static final Map<UUID, SlipFollowInvite> FOLLOW_INVITES = new HashMap<>();
    /**
     * Null zones keyed by leader id, so a leader has at most one; a later slip start overwrites
     * the earlier zone.
     */
    private static final Map<UUID, SlipNullZone> SLIP_NULL_ZONES = new HashMap<>();
    /**
     * Members of the current grouped slip; while the leader and a player are both members,
     * isAnotherPlayerSlipping reports false for that player.
     */
    private static final Set<UUID> GROUPED_SLIP_PLAYERS = new HashSet<>();
    /**
     * Player whose slip started most recently; set by onSlipStarted, cleared by any entry attempt,
     * by the leader quitting and by clearAll.
     */
    private static UUID activeSlipLeader;

    private DreamspaceSessionManager() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceSessionManager::tick);
        PlayerEvent.PLAYER_QUIT.register(DreamspaceSessionManager::onPlayerQuit);
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceSessionManager::onChangeDimension);
        LifecycleEvent.SERVER_STOPPING.register(server -> clearAll());
    }

    /**
     * True only while a grace exists and its expiry tick is still ahead of the current tick; at
     * the expiry tick itself it is already false, matching tickSlippageGraces, which removes the
     * grace once now reaches expiresAtTick.
     */
    public static boolean isSlippageInGrace(UUID slippageId, MinecraftServer server) {
        SlippageGrace grace = GRACES_BY_SLIPPAGE.get(slippageId);
        return grace != null && grace.expiresAtTick() > server.m_129783_().m_46467_();
    }

    public static void cancelSlippageGrace(UUID slippageId) {
        // Nothing to do when no grace was running for this slippage.
        if (GRACES_BY_SLIPPAGE.remove(slippageId) == null) {
            return;
        }
        // Only a session still in GRACE goes back to ACTIVE; a session in any other state keeps
        // its state.
        sessionForSlippage(slippageId)
                .filter(session -> session.state() == DreamspaceSessionState.GRACE)
                .ifPresent(session -> SESSIONS_BY_ID.put(session.id(), session.withState(DreamspaceSessionState.ACTIVE)));
    }

    /**
     * Resolves through the session map, so a player whose session was already released yields
     * empty even if a stale id remains.
     */
    public static Optional<DreamspaceSession> sessionForPlayer(UUID playerId) {
        UUID sessionId = PLAYER_SESSION.get(playerId);
        return sessionId == null ? Optional.empty() : Optional.ofNullable(SESSIONS_BY_ID.get(sessionId));
    }

    public static Optional<DreamspaceSession> sessionForDimension(ResourceKey<Level> dimension) {
        UUID sessionId = SESSION_BY_DIMENSION.get(dimension);
        return sessionId == null ? Optional.empty() : Optional.ofNullable(SESSIONS_BY_ID.get(sessionId));
    }

    /**
     * Copy taken so callers can iterate while ticks change the map; it holds sessions in every
     * state, INSTALLING included.
     */
    public static List<DreamspaceSession> activeSessions() {
        return List.copyOf(SESSIONS_BY_ID.values());
    }

    /**
     * Checks presence only; an expired invite still counts until the tick pass or the player's
     * next slip removes it.
     */
    public static boolean hasPendingFollowInvite(UUID playerId) {
        return FOLLOW_INVITES.containsKey(playerId);
    }

    /**
     * Group members get false while the leader is also a member; otherwise true whenever some
     * other player is the recorded leader. Example: leader A with group {A, B}: B gets false, C
     * gets true, A gets false.
     */
    public static boolean isAnotherPlayerSlipping(UUID playerId) {
        if (activeSlipLeader != null && GROUPED_SLIP_PLAYERS.contains(activeSlipLeader) && GROUPED_SLIP_PLAYERS.contains(playerId)) {
            return false;
        }
        return activeSlipLeader != null && !activeSlipLeader.equals(playerId);
    }

    /**
     * Replaces any earlier group rather than merging into it.
     */
    public static void beginGroupedSlip(Collection<UUID> playerIds) {
        GROUPED_SLIP_PLAYERS.clear();
        GROUPED_SLIP_PLAYERS.addAll(playerIds);
    }

    public static void onSlipStarted(ServerPlayer leader, RealitySlipManager.ReturnTarget anchor, ResourceLocation targetWorldId, SlipReason reason) {
        MinecraftServer server = leader.m_20194_();
        long now = server.m_129783_().m_46467_();
        // The leader is recorded before the reason check, so every slip reason sets it even when
        // no null zone is made.
        activeSlipLeader = leader.m_20148_();

        // Only RANDOM, VOID_FALL and COMMAND slips leave a null zone that can pull nearby players
        // after the leader.
        if (!createsSlipNullZone(reason)) {
            return;
        }

        // The zone ends 600 ticks after the slip starts; its playersInside set starts empty and is
        // filled by tickSlipNullZones.
        AABB bounds = createSlipNullZoneBounds(anchor);
        SLIP_NULL_ZONES.put(leader.m_20148_(), new SlipNullZone(leader.m_20148_(), anchor, bounds, targetWorldId, now + SLIP_FOLLOW_EXPIRY_TICKS, new HashSet<>()));
    }

    /**
     * Plain alias of enterViaSlip.
     */
    public static boolean enterDirect(ServerPlayer player, SlipReason reason, RealitySlipManager.ReturnTarget returnTarget, boolean quiet, ResourceLocation targetWorldId) {
        return enterViaSlip(player, reason, returnTarget, quiet, targetWorldId);
    }

    /**
     * Reserves an INSTALLING session for a generated world before the player slips, so
     * installation can run ahead. Returns true when the instance is ready or still installing and
     * false when it cannot be prepared; the player is recorded as pending so polls and the final
     * entry find the same session.
     */
    public static boolean prepareGeneratedSlip(ServerPlayer player, DreamspaceWorld world,
            FamiliarBackroomsGenerator.GenerationContext context) {
        // Packaged worlds are not prepared this way.
        if (!world.isGenerated()) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        Optional<DreamspaceSession> existing = pendingSessionForPlayer(player.m_20148_(), world.id());
        // A repeat call reuses the pending session: any pending Pocket Horizon instance is
        // accepted, while Familiar Backrooms needs the dimension derived from this same context
        // id.
        if (existing.isPresent()) {
            if (world.generationType() == DreamspaceGenerationType.POCKET_HORIZON) {
                return true;
            }
            return context != null && existing.get().dimension().equals(DreamspaceRegistry.instanceDimensionKeyFor(world.id(), context.id()));
        }
        // Familiar Backrooms uses the snapshot context id, Pocket Horizon a fresh random id, and
        // any other type yields null and aborts.
        UUID instanceId = directGeneratedInstanceId(world.generationType(), context == null ? null : context.id(), UUID.randomUUID());
        if (instanceId == null) {
            return false;
        }
        ResourceKey<Level> dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), instanceId);
        // A dimension still resetting cannot be reused yet.
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            return false;
        }
        DreamspaceSession session = createSession(server, dimension, world.id(), DreamspaceEntryKind.SLIP, null, DreamspaceSessionState.INSTALLING);
        // Marked pending before the install so the vacancy sweep keeps the empty session while an
        // install is deferred.
        PENDING_ENTRY_SESSION_BY_PLAYER.put(player.m_20148_(), session.id());
        // Immediate success promotes to ACTIVE; the pending marker stays until the player actually
        // enters.
        if (installWorld(server, dimension, world, context)) {
            SESSIONS_BY_ID.put(session.id(), session.withState(DreamspaceSessionState.ACTIVE));
            return true;
        }
        // A deferred install still reports success; pollGeneratedSlipPreparation finishes it.
        if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return true;
        }
        // Consumes any recorded failure so a later attempt on this dimension starts clean, then
        // drops the session.
        DreamspaceWorldManager.consumeInstallFailure(dimension);
        releaseSession(server, session.id(), "generated slip preparation failed");
        return false;
    }

    /**
     * Advances a session reserved by prepareGeneratedSlip: FAILED when the reservation, world or
     * context is gone or the install failed, WAITING while the install is deferred or the level is
     * not loaded, READY once the level exists. Each FAILED branch releases the session, which also
     * clears the pending entry.
     */
    public static PreparationStatus pollGeneratedSlipPreparation(ServerPlayer player, ResourceLocation worldId) {
        Optional<DreamspaceSession> pending = pendingSessionForPlayer(player.m_20148_(), worldId);
        if (pending.isEmpty()) {
            return PreparationStatus.FAILED;
        }
        MinecraftServer server = player.m_20194_();
        DreamspaceSession session = pending.get();
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(server, worldId);
        if (world.isEmpty()) {
            releaseSession(server, session.id(), "generated slip preparation world disappeared");
            return PreparationStatus.FAILED;
        }
        // Familiar Backrooms installs need the context bound to this dimension; other generation
        // types install without one.
        FamiliarBackroomsGenerator.GenerationContext context = world.get().generationType()
                == DreamspaceGenerationType.FAMILIAR_BACKROOMS
                ? FamiliarBackroomsGenerator.contextForDimension(session.dimension()).orElse(null)
                : null;
        if (world.get().generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS && context == null) {
            releaseSession(server, session.id(), "generated slip preparation context disappeared");
            return PreparationStatus.FAILED;
        }
        // Checked before the ACTIVE shortcut, so a recorded failure is consumed and reported even
        // for a session already promoted.
        if (DreamspaceWorldManager.consumeInstallFailure(session.dimension())) {
            releaseSession(server, session.id(), "generated slip preparation install failed");
            return PreparationStatus.FAILED;
        }
        // Promoted by an earlier call; READY only once the server returns a level for the
        // dimension.
        if (session.state() == DreamspaceSessionState.ACTIVE) {
            return server.m_129880_(session.dimension()) != null ? PreparationStatus.READY : PreparationStatus.WAITING;
        }
        // Retrying lets a deferred install complete on this poll.
        if (installWorld(server, session.dimension(), world.get(), context)) {
            SESSIONS_BY_ID.put(session.id(), session.withState(DreamspaceSessionState.ACTIVE));
            return PreparationStatus.READY;
        }
        if (DreamspaceWorldManager.isInstallInProgress(session.dimension())) {
            return PreparationStatus.WAITING;
        }
        releaseSession(server, session.id(), "generated slip preparation stopped unexpectedly");
        return PreparationStatus.FAILED;
    }

    /**
     * Boolean view of attemptEnterViaSlip; INSTALLING counts as not entered.
     */
    public static boolean enterViaSlip(ServerPlayer player, SlipReason reason, RealitySlipManager.ReturnTarget returnTarget, boolean quiet, ResourceLocation targetWorldId) {
        return attemptEnterViaSlip(player, reason, returnTarget, quiet, targetWorldId).status() == EntryStatus.ENTERED;
    }

    /**
     * Picks where a slipping player goes: a live follow invite joins the leader's session, else a
     * resolved world gets a new or joinable session, and only if no world resolves does the player
     * go to the default scene or the plain slip entry. INSTALLING is returned when the instance
     * install was deferred.
     */
    public static EntryAttempt attemptEnterViaSlip(ServerPlayer player, SlipReason reason,
                                                  RealitySlipManager.ReturnTarget returnTarget,
                                                  boolean quiet,
                                                  ResourceLocation targetWorldId) {
        // Any entry attempt ends the recorded leader's slip and takes this player out of the
        // grouped slip.
        activeSlipLeader = null;
        GROUPED_SLIP_PLAYERS.remove(player.m_20148_());
        if (GROUPED_SLIP_PLAYERS.isEmpty()) {
            GROUPED_SLIP_PLAYERS.clear();
        }
        // Only a SLIPPAGE-reason slip can act on a follow invite; any other slip discards it.
        Optional<SlipFollowInvite> invite = Optional.empty();
        if (reason == SlipReason.SLIPPAGE) {
            invite = Optional.ofNullable(FOLLOW_INVITES.remove(player.m_20148_()));
        } else {
            FOLLOW_INVITES.remove(player.m_20148_());
        }
        // The invite was already removed above, so an expired one is simply dropped.
        if (invite.isPresent() && invite.get().isExpired(player.m_20194_().m_129783_().m_46467_())) {
            invite = Optional.empty();
        }
        if (invite.isPresent()) {
            // The leader must still be a participant of their session, else the follower falls
            // through to a normal slip; a joined attempt reports the leader's world, not
            // targetWorldId.
            Optional<DreamspaceSession> leaderSession = sessionForPlayer(invite.get().leaderId());
            if (leaderSession.isPresent() && leaderSession.get().hasParticipant(invite.get().leaderId())) {
                boolean entered = joinExistingSession(player, leaderSession.get(), reason, returnTarget, quiet);
                return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, leaderSession.get().worldId());
            }
        }

        Optional<DreamspaceWorld> world = resolveTargetWorld(player, targetWorldId);
        // With no world, a default scene takes priority, and targetWorldId is returned unchanged
        // in either case.
        if (world.isEmpty()) {
            Optional<DreamspaceScene> scene = DreamspaceSceneManager.getDefaultScene();
            if (scene.isPresent()) {
                boolean entered = RealitySlipManager.enterDreamspace(player, reason, scene.get(), returnTarget, quiet);
                return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, targetWorldId);
            }
            boolean entered = RealitySlipManager.enterDreamspace(player, reason, returnTarget, quiet, targetWorldId);
            return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, targetWorldId);
        }
        return attemptWorldSessionAndEnter(player, reason, world.get(), returnTarget, quiet, DreamspaceEntryKind.SLIP, null);
    }

    /**
     * Handles a player stepping through an open slippage portal: finds the face in the origin
     * level, resolves its target world, joins or creates that slippage's session and restarts its
     * grace. Each failed lookup returns without doing anything.
     */
    public static void onSlippagePortalEntered(ServerPlayer player, ResourceKey<Level> originDimension, UUID slippageId) {
        MinecraftServer server = player.m_20194_();
        ServerLevel originLevel = server.m_129880_(originDimension);
        if (originLevel == null) return;
        SlippageFace face = findSlippageFace(originLevel, slippageId);
        if (face == null) return;

        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world == null) return;
        // Pocket Horizon entries get their inventory prepared before any session work.
        if (PocketHorizon.WORLD_ID.equals(world.id())) {
            DreamspaceInventoryIsolation.preparePocketHorizonInventory(player);
        }

        Optional<DreamspaceSession> existing = sessionForSlippage(slippageId);
        // The first player through creates an ACTIVE session and installs the world; later players
        // join that same session.
        DreamspaceSession session = existing.orElseGet(() -> createSessionForSlippage(server, face, world));
        session = registerParticipant(session, player);
        FamiliarityTracker.recordDreamspaceVisit(player, world.id());
        // Restarted on every entry, so the expiry moves to 900 ticks after the latest entrant and
        // the invited set is taken again.
        startSlippageGrace(server, originLevel, face, session);
        // Runs after registration so the entrant counts; if every online player is now inside, the
        // grace just started is dropped at once.
        closeSlippageIfAllOnlinePlayersEntered(server, face, session);
        Dreamshift.LOGGER.info("Player {} entered Dreamspace session {} via slippage {} (grace active).",
                player.m_36316_().getName(), session.id(), slippageId);
    }

    /**
     * Older entry path through a slippage face: for generated worlds the portal instance must be
     * prepared first, then the player enters with the SLIPPAGE entry kind so the session is keyed
     * to the face id.
     */
    public static boolean enterViaLegacySlippage(ServerPlayer player, SlippageFace face) {
        MinecraftServer server = player.m_20194_();
        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world == null) {
            return false;
        }
        ServerLevel sourceLevel = server.m_129880_(face.dimension());
        if (world.isGenerated() && (sourceLevel == null || !prepareSlippagePortal(sourceLevel, face, world))) {
            return false;
        }
        // A stored return target is reused only when it points at the portal's own dimension;
        // otherwise the player's current spot is captured.
        RealitySlipManager.ReturnTarget returnTarget = RealitySlipManager.getStoredReturnTarget(player)
            .filter(target -> target.dimension().equals(face.dimension().m_135782_()))
            .orElseGet(() -> RealitySlipManager.captureReturnTarget(player));
        // Entry is quiet here, so failure messages to the player are suppressed.
        boolean entered = attemptWorldSessionAndEnter(player, SlipReason.SLIPPAGE, world, returnTarget, true, DreamspaceEntryKind.SLIPPAGE, face.id())
            .status() == EntryStatus.ENTERED;
        if (!entered) return false;
        // Keep portal open through the grace window for other players.
        ServerLevel originLevel = server.m_129880_(face.dimension());
        if (originLevel != null) {
            sessionForSlippage(face.id()).ifPresent(session -> {
                startSlippageGrace(server, originLevel, face, session);
                closeSlippageIfAllOnlinePlayersEntered(server, face, session);
            });
        }
        return true;
    }

    /**
     * Maps a generation type to the id used in its instance dimension key: the context id for
     * Familiar Backrooms, the supplied fresh id for Pocket Horizon, and null for any other type,
     * which callers treat as not preparable.
     */
    static UUID directGeneratedInstanceId(DreamspaceGenerationType generationType,
            UUID familiarContextId, UUID freshPocketHorizonId) {
        if (generationType == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            return familiarContextId;
        }
        if (generationType == DreamspaceGenerationType.POCKET_HORIZON) {
            return freshPocketHorizonId;
        }
        return null;
    }

    /**
     * Makes sure the instance behind a slippage portal is installed and synced before the portal
     * opens; true once ready or already loaded, false to retry on a later pass or after a failure.
     * The key combines world id and face id, so each face gets its own instance.
     */
    public static boolean prepareSlippagePortal(ServerLevel sourceLevel, SlippageFace face, DreamspaceWorld world) {
        MinecraftServer server = sourceLevel.m_7654_();
        ResourceKey<Level> dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id());
        FamiliarBackroomsGenerator.GenerationContext generatedContext = null;
        if (world.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            // Context lookup order: one already bound to this dimension, then one stored for the
            // slippage, and only then a new snapshot prepared from the source level.
            Optional<FamiliarBackroomsGenerator.GenerationContext> prepared = FamiliarBackroomsGenerator.contextForDimension(dimension)
                    .or(() -> FamiliarBackroomsGenerator.contextForSlippage(face.id()))
                    .or(() -> FamiliarBackroomsGenerator.prepareForSlippage(sourceLevel, face));
            if (prepared.isEmpty()) {
                return false;
            }
            generatedContext = prepared.get();
        }
        Dreamshift.LOGGER.info("Opening slippage {} source={} pos={} face={} requested={} resolved={}",
                face.id(), sourceLevel.m_46472_().m_135782_(), face.pos(), face.face(),
                face.targetWorldId() == null ? world.id() : face.targetWorldId(), dimension.m_135782_());
        // A failure left from an earlier pass is consumed first; an INSTALLING session for this
        // face is released and its transaction failed, while a session in another state is left as
        // is.
        if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
            Optional<DreamspaceSession> failedSession = sessionForSlippage(face.id());
            if (failedSession.isPresent() && failedSession.get().state() == DreamspaceSessionState.INSTALLING) {
                DreamspaceRuntimeManager.failOpenTransaction(dimension);
                releaseSession(server, failedSession.get().id(), "slippage portal install timed out");
            }
            return false;
        }
        Optional<DreamspaceSession> existing = sessionForSlippage(face.id());
        if (existing.isPresent()) {
            DreamspaceSession session = existing.get();
            // Same world and dimension: finish a pending install, report a loaded level as ready,
            // or reinstall an unloaded one.
            if (session.worldId().equals(world.id()) && session.dimension().equals(dimension)) {
                if (session.state() == DreamspaceSessionState.INSTALLING) {
                    return tryCompleteSlippageInstall(server, dimension, world, session, face.id(), generatedContext);
                }
                if (server.m_129880_(dimension) != null) {
                    return true;
                }
                return installWorld(server, dimension, world, generatedContext) && server.m_129880_(dimension) != null;
            }
            // A live session for this face pointing elsewhere blocks reopening; one in another
            // state falls through and a new session may be created beside it.
            if (session.state() == DreamspaceSessionState.ACTIVE || session.state() == DreamspaceSessionState.GRACE) {
                return false;
            }
        }
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            Dreamshift.LOGGER.debug("Dreamspace {} reset in progress; deferring portal {} until next pass.",
                dimension.m_135782_(), face.id());
            return false;
        }
        // The open transaction starts before the session so every outcome below can complete or
        // fail it.
        DreamspaceRuntimeManager.beginOpenTransaction(dimension, world.id());
        DreamspaceSession session = createSession(server, dimension, world.id(), DreamspaceEntryKind.SLIPPAGE, face.id(), DreamspaceSessionState.INSTALLING);
        if (tryCompleteSlippageInstall(server, dimension, world, session, face.id(), generatedContext)) {
            return true;
        }
        // Waiting on client sync or a deferred install keeps the INSTALLING session and
        // transaction for the next pass; tickInstallingSessions fails them if the install later
        // reports failure.
        if (DreamspaceWorldManager.isPortalSyncPending(server, dimension)) {
            return false;
        }
        if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
            return false;
        }
        if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
            DreamspaceRuntimeManager.failOpenTransaction(dimension);
            releaseSession(server, session.id(), "slippage portal install failed");
            return false;
        }
        DreamspaceRuntimeManager.failOpenTransaction(dimension);
        releaseSession(server, session.id(), "slippage portal install failed");
        return false;
    }

    /**
     * Two stages: the level must exist and clients must have synced the dimension before the
     * session is promoted and the transaction completed. Installed but unsynced returns false and
     * leaves the session INSTALLING for a retry.
     */
    private static boolean tryCompleteSlippageInstall(MinecraftServer server, ResourceKey<Level> dimension,
                                                      DreamspaceWorld world, DreamspaceSession session,
                                                      UUID slippageId,
                                                      FamiliarBackroomsGenerator.GenerationContext generatedContext) {
        if (installWorld(server, dimension, world, generatedContext) && server.m_129880_(dimension) != null) {
            if (!DreamspaceWorldManager.isReadyForPortalSync(server, dimension)) {
                Dreamshift.LOGGER.debug("Dreamspace {} is installed; deferring portal {} until client dimension sync settles.",
                    dimension.m_135782_(), slippageId);
                return false;
            }
            DreamspaceSession activeSession = session.withState(DreamspaceSessionState.ACTIVE);
            SESSIONS_BY_ID.put(activeSession.id(), activeSession);
            DreamspaceRuntimeManager.completeOpenTransaction(dimension, slippageId);
            return true;
        }
        return false;
    }

    /**
     * Called when a player leaves a Dreamspace or an entry fails; the sweep right after can
     * release a session this exit left empty.
     */
    public static void onParticipantReturned(ServerPlayer player) {
        removeParticipant(player.m_20194_(), player.m_20148_());
        releaseVacantSessions(player.m_20194_());
    }

    private static void removeParticipant(MinecraftServer server, UUID playerId) {
        // The player mapping is removed first, so the player no longer points at a session even if
        // that session is already gone.
        UUID sessionId = PLAYER_SESSION.remove(playerId);
        DreamspaceSession session = sessionId == null ? null : SESSIONS_BY_ID.get(sessionId);
        if (session == null) {
            return;
        }
        Set<UUID> participants = participantsAfterExit(session.participants(), playerId);
        DreamspaceSession updated = session.withParticipants(participants);
        SESSIONS_BY_ID.put(updated.id(), updated);
        // Emptying a slippage session closes its portal at once instead of waiting for the grace
        // to run out.
        if (shouldCloseSlippageAfterExit(participants, updated.slippageId())) {
            closeSlippageForVacantSession(server, updated);
        }
    }

    /**
     * Works on a copy, leaving the input untouched, and returns an immutable set. Example: {A, B}
     * minus A gives {B}; a player not in the set leaves it unchanged.
     */
    static Set<UUID> participantsAfterExit(Set<UUID> currentParticipants, UUID exitingPlayer) {
        Set<UUID> remaining = new HashSet<>(currentParticipants);
        remaining.remove(exitingPlayer);
        return Set.copyOf(remaining);
    }

    /**
     * Only slippage-backed sessions close a portal. Example: empty set with id X gives true; empty
     * set with null gives false; {B} gives false.
     */
    static boolean shouldCloseSlippageAfterExit(Set<UUID> remainingParticipants, UUID slippageId) {
        return remainingParticipants.isEmpty() && slippageId != null;
    }

    /**
     * With a grace entry the origin dimension is known; otherwise each loaded level is searched
     * and the first holding the face is used.
     */
    private static void closeSlippageForVacantSession(MinecraftServer server, DreamspaceSession session) {
        UUID slippageId = session.slippageId();
        if (slippageId == null) {
            return;
        }
        SlippageGrace grace = GRACES_BY_SLIPPAGE.remove(slippageId);
        if (grace != null) {
            SlippageManager.removeFaceAfterGrace(server, grace.originDimension(), slippageId);
            Dreamshift.LOGGER.info("Closed slippage {} because the last participant exited session {}.",
                    slippageId, session.id());
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            if (SlippageManager.getFace(level, slippageId) == null) {
                continue;
            }
            SlippageManager.removeFaceAfterGrace(server, level.m_46472_(), slippageId);
            Dreamshift.LOGGER.info("Closed slippage {} because the last participant exited session {}.",
                    slippageId, session.id());
            return;
        }
    }

    /**
     * A session survives if it has participants, a pending entrant, an unexpired grace, or is
     * waiting on an install or an open slippage portal; all others are released. Iterates a copy
     * because releaseSession removes from the map.
     */
    public static void releaseVacantSessions(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (DreamspaceSession session : new ArrayList<>(SESSIONS_BY_ID.values())) {
            if (!session.participants().isEmpty()) {
                continue;
            }
            if (PENDING_ENTRY_SESSION_BY_PLAYER.containsValue(session.id())) {
                continue;
            }
            if (sessionHasActiveGrace(session, now)) {
                continue;
            }
            if (sessionIsWaitingForSlippageEntry(server, session)) {
                continue;
            }
            releaseSession(server, session.id(), "session vacant");
        }
    }

    /**
     * Failed installs and expired graces are handled first, so the closing vacancy sweep sees
     * sessions already freed of dead graces.
     */
    private static void tick(MinecraftServer server) {
        tickInstallingSessions(server);
        tickSlippageGraces(server);
        tickSlipNullZones(server);
        releaseVacantSessions(server);
    }

    /**
     * Sessions without a slippage id are skipped; an install that is neither running nor failed is
     * left alone.
     */
    private static void tickInstallingSessions(MinecraftServer server) {
        for (DreamspaceSession session : new ArrayList<>(SESSIONS_BY_ID.values())) {
            if (session.state() != DreamspaceSessionState.INSTALLING || session.slippageId() == null) {
                continue;
            }
            if (DreamspaceWorldManager.isInstallInProgress(session.dimension())) {
                continue;
            }
            if (DreamspaceWorldManager.consumeInstallFailure(session.dimension())) {
                DreamspaceRuntimeManager.failOpenTransaction(session.dimension());
                releaseSession(server, session.id(), "install timed out");
            }
        }
    }

    /**
     * Expired graces are removed through the iterator, avoiding changes to the map mid-iteration,
     * and their portal faces closed; the session is left for the vacancy sweep in this same tick.
     */
    private static void tickSlippageGraces(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, SlippageGrace>> iterator = GRACES_BY_SLIPPAGE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, SlippageGrace> entry = iterator.next();
            SlippageGrace grace = entry.getValue();
            // A grace ends once now reaches expiresAtTick, including that exact tick.
            if (now < grace.expiresAtTick()) {
                continue;
            }
            iterator.remove();
            SlippageManager.removeFaceAfterGrace(server, grace.originDimension(), grace.slippageId());
            Dreamshift.LOGGER.info("Slippage grace expired for {}; removing portal marker.", grace.slippageId());
        }
    }

    /**
     * Expired invites are pruned first; then each live zone whose leader is inside a session scans
     * online players, and a player newly standing in it gets an invite and a quiet SLIPPAGE slip
     * toward the leader's target world.
     */
    private static void tickSlipNullZones(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, SlipFollowInvite>> inviteIterator = FOLLOW_INVITES.entrySet().iterator();
        while (inviteIterator.hasNext()) {
            if (inviteIterator.next().getValue().expiresAtTick() <= now) {
                inviteIterator.remove();
            }
        }
        Iterator<Map.Entry<UUID, SlipNullZone>> iterator = SLIP_NULL_ZONES.entrySet().iterator();
        while (iterator.hasNext()) {
            SlipNullZone zone = iterator.next().getValue();
            if (zone.expiresAtTick() <= now) {
                iterator.remove();
                continue;
            }
            // A leader not yet in a session leaves the zone dormant; it is removed only when it
            // expires.
            Optional<DreamspaceSession> leaderSession = sessionForPlayer(zone.leaderId());
            if (leaderSession.isEmpty() || !leaderSession.get().hasParticipant(zone.leaderId())) {
                continue;
            }
            for (ServerPlayer follower : server.m_6846_().m_11314_()) {
                // The leader, players already in a Dreamspace and players mid-transition are never
                // pulled.
                if (follower.m_20148_().equals(zone.leaderId()) || RealitySlipManager.isInDreamspace(follower) || SlipTransitionManager.isShifting(follower)) {
                    continue;
                }
                boolean inside = isInsideSlipNullZone(follower, zone.anchor().dimension(), zone.bounds());
                // Leaving the zone forgets the player, so walking back in triggers the follow
                // again.
                if (!inside) {
                    zone.playersInside().remove(follower.m_20148_());
                    continue;
                }
                // add returns false for a player already recorded, so each entry into the zone
                // triggers at most one slip.
                if (!zone.playersInside().add(follower.m_20148_())) {
                    continue;
                }
                // The invite ends at the earlier of the zone's end and 600 ticks from now.
                // Example: zone ends at 1000, now 700: the invite ends at 1000, not 1300.
                FOLLOW_INVITES.put(follower.m_20148_(), new SlipFollowInvite(zone.leaderId(), zone.anchor(), zone.targetWorldId(),
                        Math.min(zone.expiresAtTick(), now + SLIP_FOLLOW_EXPIRY_TICKS)));
                // If the slip does not start, the invite and inside marker are undone so the
                // player is retried next tick while still in the zone.
                if (!SlipTransitionManager.startSlip(follower, SlipReason.SLIPPAGE, zone.targetWorldId(), true)) {
                    FOLLOW_INVITES.remove(follower.m_20148_());
                    zone.playersInside().remove(follower.m_20148_());
                }
            }
        }
    }

    /**
     * Clears every trace of the quitting player: participation, invites, their own zone,
     * membership in other zones, group membership, pending entry and leader marker, then sweeps
     * for sessions this left empty.
     */
    private static void onPlayerQuit(ServerPlayer player) {
        removeParticipant(player.m_20194_(), player.m_20148_());
        FOLLOW_INVITES.remove(player.m_20148_());
        SLIP_NULL_ZONES.remove(player.m_20148_());
        SLIP_NULL_ZONES.values().forEach(zone -> zone.playersInside().remove(player.m_20148_()));
        GROUPED_SLIP_PLAYERS.remove(player.m_20148_());
        cancelPendingEntry(player);
        if (player.m_20148_().equals(activeSlipLeader)) {
            activeSlipLeader = null;
        }
        releaseVacantSessions(player.m_20194_());
    }

    /**
     * Releases the session reserved for this player, if any, and drops their null zone.
     */
    public static void cancelPendingEntry(ServerPlayer player) {
        cancelPendingEntry(player.m_20194_(), player.m_20148_());
        SLIP_NULL_ZONES.remove(player.m_20148_());
    }

    /**
     * Releasing the session also removes pending entries of any other players that pointed at it.
     */
    public static void cancelPendingEntry(MinecraftServer server, UUID playerId) {
        UUID sessionId = PENDING_ENTRY_SESSION_BY_PLAYER.remove(playerId);
        if (sessionId != null) {
            releaseSession(server, sessionId, "pending player entry cancelled");
        }
        SLIP_NULL_ZONES.remove(playerId);
    }

    /**
     * Only a move out of a Dreamspace into a non-Dreamspace dimension counts as returning; moves
     * into a Dreamspace keep the participation.
     */
    private static void onChangeDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        if (DreamspaceRegistry.isDreamspaceDimension(to)) {
            return;
        }
        if (from != null && DreamspaceRegistry.isDreamspaceDimension(from)) {
            onParticipantReturned(player);
        }
    }

    /**
     * Core entry into a world: picks the instance dimension, reuses a pending or joinable session
     * if one exists, else creates an INSTALLING session and installs it, then registers and
     * transfers the player. A deferred install returns INSTALLING with the player pending, and a
     * later call for the same world picks that session up.
     */
    private static EntryAttempt attemptWorldSessionAndEnter(ServerPlayer player,
                                                            SlipReason reason,
                                                            DreamspaceWorld world,
                                                            RealitySlipManager.ReturnTarget returnTarget,
                                                            boolean quiet,
                                                            DreamspaceEntryKind entryKind,
                                                            UUID slippageId) {
        if (!RealitySlipManager.validateCanEnterDreamspace(player, quiet)) {
            return new EntryAttempt(EntryStatus.FAILED, world.id());
        }
        MinecraftServer server = player.m_20194_();
        // Starts from the world's own dimension; slippage entries, Familiar Backrooms and Pocket
        // Horizon each switch to a per-instance key.
        ResourceKey<Level> dimension = world.dimensionKey();
        FamiliarBackroomsGenerator.GenerationContext generatedContext = null;
        if (entryKind == DreamspaceEntryKind.SLIPPAGE && slippageId != null) {
            dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), slippageId);
        } else if (world.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            Optional<FamiliarBackroomsGenerator.GenerationContext> prepared = FamiliarBackroomsGenerator.contextForPlayer(player.m_20148_());
            if (prepared.isEmpty()) {
                if (!quiet) {
                    player.m_213846_(Component.m_237113_("Familiar Backrooms snapshot is no longer available."));
                }
                return new EntryAttempt(EntryStatus.FAILED, world.id());
            }
            generatedContext = prepared.get();
            dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), generatedContext.id());
        } else if (world.generationType() == DreamspaceGenerationType.POCKET_HORIZON) {
            // A fresh random id per entry, so each Pocket Horizon entry gets its own instance
            // unless a pending session replaces the dimension below.
            dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), UUID.randomUUID());
        }
        // A pending session wins; joining by world is tried only for non-generated worlds.
        Optional<DreamspaceSession> joinable = pendingSessionForPlayer(player.m_20148_(), world.id());
        if (joinable.isEmpty() && !world.isGenerated()) {
            joinable = findJoinableSession(server, world.id(), slippageId);
        }
        if (joinable.isPresent()) {
            DreamspaceSession session = joinable.get();
            // The joined session's dimension replaces the one chosen above.
            dimension = session.dimension();
            if (session.state() == DreamspaceSessionState.INSTALLING) {
                if (!installWorld(server, dimension, world, generatedContext)) {
                    if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
                        releaseSession(server, session.id(), "install failed");
                        return new EntryAttempt(EntryStatus.FAILED, world.id());
                    }
                    if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
                        PENDING_ENTRY_SESSION_BY_PLAYER.put(player.m_20148_(), session.id());
                        return new EntryAttempt(EntryStatus.INSTALLING, world.id());
                    }
                    releaseSession(server, session.id(), "install failed");
                    return new EntryAttempt(EntryStatus.FAILED, world.id());
                }
                session = session.withState(DreamspaceSessionState.ACTIVE);
                SESSIONS_BY_ID.put(session.id(), session);
            }
            // The pending marker is cleared before joining, so the session no longer counts as
            // reserved for this player.
            PENDING_ENTRY_SESSION_BY_PLAYER.remove(player.m_20148_());
            boolean entered = joinExistingSession(player, session, reason, returnTarget, quiet);
            if (!entered) {
                onParticipantReturned(player);
            }
            return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, world.id());
        }
        // Checked only when creating a new session; joining skips it.
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            if (!quiet) {
                player.m_213846_(Component.m_237113_("Dreamspace is resetting. Try again in a moment."));
            }
            return new EntryAttempt(EntryStatus.FAILED, world.id());
        }
        // Created before installing so the session is in the maps while installation runs.
        DreamspaceSession session = createSession(server, dimension, world.id(), entryKind, slippageId, DreamspaceSessionState.INSTALLING);
        if (!installWorld(server, dimension, world, generatedContext)) {
            if (DreamspaceWorldManager.consumeInstallFailure(dimension)) {
                releaseSession(server, session.id(), "install failed");
                if (!quiet) {
                    player.m_213846_(Component.m_237113_("Dreamspace is still unloading. Try slipping again in a moment."));
                }
                return new EntryAttempt(EntryStatus.FAILED, world.id());
            }
            if (DreamspaceWorldManager.isInstallInProgress(dimension)) {
                Dreamshift.LOGGER.info("Dreamspace session {} is waiting for deferred install of {}.", session.id(), dimension.m_135782_());
                PENDING_ENTRY_SESSION_BY_PLAYER.put(player.m_20148_(), session.id());
                return new EntryAttempt(EntryStatus.INSTALLING, world.id());
            }
            releaseSession(server, session.id(), "install failed");
            if (!quiet) {
                player.m_213846_(Component.m_237113_("Dreamspace is still unloading. Try slipping again in a moment."));
            }
            return new EntryAttempt(EntryStatus.FAILED, world.id());
        }
        // Re-read from the map, as the stored record may have changed during the install.
        session = SESSIONS_BY_ID.get(session.id()).withState(DreamspaceSessionState.ACTIVE);
        SESSIONS_BY_ID.put(session.id(), session);
        PENDING_ENTRY_SESSION_BY_PLAYER.remove(player.m_20148_());
        // Registered before the transfer so a failed transfer can be undone through
        // onParticipantReturned.
        registerParticipant(session, player);

        boolean entered = RealitySlipManager.enterPreparedWorldSession(player, reason, world, dimension, returnTarget, quiet);
        if (!entered) {
            onParticipantReturned(player);
        } else {
            FamiliarityTracker.recordDreamspaceVisit(player, world.id());
        }
        return new EntryAttempt(entered ? EntryStatus.ENTERED : EntryStatus.FAILED, world.id());
    }

    /**
     * Registers, then transfers; on failure the registration is undone and the sweep may release
     * the session. If the world id no longer resolves it fails without registering.
     */
    private static boolean joinExistingSession(ServerPlayer player,
                                               DreamspaceSession session,
                                               SlipReason reason,
                                               RealitySlipManager.ReturnTarget returnTarget,
                                               boolean quiet) {
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(player.m_20194_(), session.worldId());
        if (world.isEmpty()) {
            return false;
        }
        registerParticipant(session, player);
        boolean entered = RealitySlipManager.enterPreparedWorldSession(player, reason, world.get(), session.dimension(), returnTarget, quiet);
        if (entered) {
            FamiliarityTracker.recordDreamspaceVisit(player, world.get().id());
        } else {
            onParticipantReturned(player);
        }
        return entered;
    }

    /**
     * With a slippage id, only that slippage's session for the same world qualifies. Without one,
     * the first session of the world that is not RELEASING and is installing, occupied or
     * slippage-backed is returned, hash-map order deciding between several.
     */
    private static Optional<DreamspaceSession> findJoinableSession(MinecraftServer server,
                                                                   ResourceLocation worldId,
                                                                   UUID slippageId) {
        if (slippageId != null) {
            Optional<DreamspaceSession> bySlippage = sessionForSlippage(slippageId);
            if (bySlippage.isPresent() && bySlippage.get().worldId().equals(worldId)) {
                return bySlippage;
            }
            return Optional.empty();
        }
        for (DreamspaceSession session : SESSIONS_BY_ID.values()) {
            if (!session.worldId().equals(worldId)
                    || session.state() == DreamspaceSessionState.RELEASING
                    || (session.state() != DreamspaceSessionState.INSTALLING
                    && session.participants().isEmpty()
                    && session.slippageId() == null)) {
                continue;
            }
            return Optional.of(session);
        }
        return Optional.empty();
    }

    /**
     * Empty when the pending session is gone or belongs to another world; the stale pending entry
     * is left in place.
     */
    private static Optional<DreamspaceSession> pendingSessionForPlayer(UUID playerId, ResourceLocation worldId) {
        UUID sessionId = PENDING_ENTRY_SESSION_BY_PLAYER.get(playerId);
        DreamspaceSession session = sessionId == null ? null : SESSIONS_BY_ID.get(sessionId);
        if (session == null || !session.worldId().equals(worldId)) {
            return Optional.empty();
        }
        return Optional.of(session);
    }

    /**
     * True when the dimension's session is installing, occupied or tied to a slippage; false when
     * there is no session.
     */
    public static boolean hasSessionReference(ResourceKey<Level> dimension) {
        return sessionForDimension(dimension)
            .map(session -> session.state() == DreamspaceSessionState.INSTALLING
                || !session.participants().isEmpty()
                || session.slippageId() != null)
            .orElse(false);
    }

    /**
     * The session is created ACTIVE; when the dimension is already loaded with this world no
     * install runs, otherwise the install result is ignored.
     */
    private static DreamspaceSession createSessionForSlippage(MinecraftServer server, SlippageFace face, DreamspaceWorld world) {
        ResourceKey<Level> dimension = DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id());
        DreamspaceSession session = createSession(server, dimension, world.id(), DreamspaceEntryKind.SLIPPAGE, face.id(), DreamspaceSessionState.ACTIVE);
        if (DreamspaceWorldManager.getLoadedWorld(server, dimension)
            .map(w -> w.id().equals(world.id()))
            .orElse(false)) {
            return session;
        }
        FamiliarBackroomsGenerator.GenerationContext generatedContext = world.generationType()
                == DreamspaceGenerationType.FAMILIAR_BACKROOMS
                ? FamiliarBackroomsGenerator.contextForDimension(dimension).orElse(null)
                : null;
        installWorld(server, dimension, world, generatedContext);
        // Re-read the stored session in case it changed during the install.
        return SESSIONS_BY_ID.get(session.id());
    }

    /** Destination dimension of the session opened for a slippage portal. */
    public static Optional<ResourceKey<Level>> destinationDimensionForSlippage(UUID slippageId) {
        return sessionForSlippage(slippageId).map(DreamspaceSession::dimension);
    }

    /**
     * Each new session gets a random id, the current tick and no participants, and overwrites any
     * earlier mapping for the same dimension.
     */
    private static DreamspaceSession createSession(MinecraftServer server,
                                                   ResourceKey<Level> dimension,
                                                   ResourceLocation worldId,
                                                   DreamspaceEntryKind entryKind,
                                                   UUID slippageId,
                                                   DreamspaceSessionState state) {
        DreamspaceSession session = new DreamspaceSession(UUID.randomUUID(), dimension, worldId, entryKind, slippageId, state,
            server.m_129783_().m_46467_(), new HashSet<>());
        SESSIONS_BY_ID.put(session.id(), session);
        SESSION_BY_DIMENSION.put(dimension, session.id());
        Dreamshift.LOGGER.info("Created Dreamspace session {} dimension={} world={} kind={} slippage={} state={}.",
                session.id(), dimension.m_135782_(), worldId, entryKind, slippageId == null ? "none" : slippageId, state);
        return session;
    }

    /**
     * Re-adding a present player changes nothing in the set. The state becomes GRACE while a grace
     * exists for the session's slippage and ACTIVE otherwise, so registering also promotes an
     * INSTALLING session.
     */
    private static DreamspaceSession registerParticipant(DreamspaceSession session, ServerPlayer player) {
        Set<UUID> participants = new HashSet<>(session.participants());
        participants.add(player.m_20148_());
        DreamspaceSession updated = session.withParticipants(participants)
                .withState(session.slippageId() != null && GRACES_BY_SLIPPAGE.containsKey(session.slippageId())
                        ? DreamspaceSessionState.GRACE : DreamspaceSessionState.ACTIVE);
        SESSIONS_BY_ID.put(updated.id(), updated);
        PLAYER_SESSION.put(player.m_20148_(), updated.id());
        return updated;
    }

    /**
     * Overwrites any earlier grace for this slippage, resetting its expiry and invited snapshot.
     */
    private static void startSlippageGrace(MinecraftServer server, ServerLevel originLevel, SlippageFace face, DreamspaceSession session) {
        long expiresAt = server.m_129783_().m_46467_() + SLIPPAGE_GRACE_TICKS;
        // Records players in the origin level within 16 blocks of the face's center.
        Set<UUID> invited = snapshotNearbyPlayers(originLevel, portalCenter(face), SLIPPAGE_INVITE_RADIUS_SQR);
        GRACES_BY_SLIPPAGE.put(face.id(), new SlippageGrace(face.id(), face.dimension(), expiresAt, invited));
        DreamspaceSession graceSession = session.withState(DreamspaceSessionState.GRACE);
        SESSIONS_BY_ID.put(graceSession.id(), graceSession);
        Dreamshift.LOGGER.info("Slippage {} grace started for session {} until tick {} ({} invited).",
                face.id(), session.id(), expiresAt, invited.size());
    }

    /**
     * With nobody online the portal is left alone; one online player outside the session keeps it
     * open.
     */
    private static void closeSlippageIfAllOnlinePlayersEntered(MinecraftServer server, SlippageFace face, DreamspaceSession session) {
        if (server.m_6846_().m_11314_().isEmpty()) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!session.participants().contains(player.m_20148_())) {
                return;
            }
        }
        GRACES_BY_SLIPPAGE.remove(face.id());
        SlippageManager.removeFaceAfterGrace(server, face.dimension(), face.id());
        Dreamshift.LOGGER.info("Closed slippage {} immediately because every online player entered session {}.",
            face.id(), session.id());
    }

    /**
     * Tears down a session and every reference to it: dimension index, participant mappings,
     * pending entries, generated install state for generated worlds or dimensions with a bound
     * context, and grace and portal state for slippage sessions. An unknown id does nothing.
     */
    private static void releaseSession(MinecraftServer server, UUID sessionId, String reason) {
        DreamspaceSession session = SESSIONS_BY_ID.remove(sessionId);
        if (session == null) {
            return;
        }
        SESSION_BY_DIMENSION.remove(session.dimension());
        for (UUID participant : session.participants()) {
            PLAYER_SESSION.remove(participant);
        }
        // Removes every pending entry naming this session, not just one player's.
        PENDING_ENTRY_SESSION_BY_PLAYER.values().removeIf(sessionId::equals);
        Optional<DreamspaceWorld> releasedWorld = DreamspaceWorldManager.getWorld(server, session.worldId());
        if (releasedWorld.map(DreamspaceWorld::isGenerated).orElse(false)
                || FamiliarBackroomsGenerator.contextForDimension(session.dimension()).isPresent()) {
            DreamspaceWorldManager.cancelPendingInstall(session.dimension());
            FamiliarBackroomsGenerator.releaseDimension(session.dimension());
        }
        if (session.slippageId() != null) {
            GRACES_BY_SLIPPAGE.remove(session.slippageId());
            // A failure in the portal compatibility layer is logged so the rest of the release
            // still runs.
            try {
                PortalCompatManager.get().removeSlippagePortal(server, session.slippageId());
            } catch (RuntimeException exception) {
                Dreamshift.LOGGER.warn("Portal compat removal threw for vacant session {}.", sessionId, exception);
            }
            // Keep the runtime reference while the slippage portal is still open.
            if (SlippageManager.hasOpenSlippagePortal(server, session.slippageId())) {
                Dreamshift.LOGGER.debug("Preserving Dreamspace {} runtime reference because slippage {} is still open.",
                        session.dimension().m_135782_(), session.slippageId());
            } else if (DreamspaceRuntimeManager.hasOpenSlippageReference(session.dimension(), session.slippageId())) {
                DreamspaceRuntimeManager.onSlippageRemoved(session.dimension(), session.slippageId());
            }
        }
        Dreamshift.LOGGER.info("Releasing Dreamspace session {} dimension={} world={} reason={}.",
                sessionId, session.dimension().m_135782_(), session.worldId(), reason);
    }

    /**
     * Success needs both the installer's report and a loaded level for the dimension.
     */
    private static boolean installWorld(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
        return DreamspaceWorldManager.ensureInstalled(server, world, dimension)
                && server.m_129880_(dimension) != null;
    }

    /**
     * Dispatches by generation type: Familiar Backrooms fails at once without a context, Pocket
     * Horizon uses its own installer, and other types use the plain install.
     */
    private static boolean installWorld(MinecraftServer server, ResourceKey<Level> dimension,
        DreamspaceWorld world, FamiliarBackroomsGenerator.GenerationContext generatedContext) {
        if (world.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            return generatedContext != null
                    && DreamspaceWorldManager.ensureGeneratedInstalled(server, world, dimension, generatedContext)
                    && server.m_129880_(dimension) != null;
        }
        if (world.generationType() == DreamspaceGenerationType.POCKET_HORIZON) {
            return DreamspaceWorldManager.ensurePocketHorizonInstalled(server, world, dimension)
                    && server.m_129880_(dimension) != null;
        }
        return installWorld(server, dimension, world);
    }

    /**
     * Linear scan of all sessions; if several share a slippage id, the first in hash-map order is
     * returned.
     */
    private static Optional<DreamspaceSession> sessionForSlippage(UUID slippageId) {
        return SESSIONS_BY_ID.values().stream()
            .filter(session -> slippageId.equals(session.slippageId()))
            .findFirst();
    }

    /**
     * Same strict comparison as isSlippageInGrace: a grace at its expiry tick is no longer active.
     */
    private static boolean sessionHasActiveGrace(DreamspaceSession session, long now) {
        if (session.slippageId() == null) {
            return false;
        }
        SlippageGrace grace = GRACES_BY_SLIPPAGE.get(session.slippageId());
        return grace != null && grace.expiresAtTick() > now;
    }

    /**
     * An INSTALLING session is kept while its install runs, its level is loaded or a transaction
     * is pending. Otherwise only an ACTIVE slippage session with an open portal is kept; GRACE
     * sessions rely on sessionHasActiveGrace.
     */
    private static boolean sessionIsWaitingForSlippageEntry(MinecraftServer server, DreamspaceSession session) {
        if (session.state() == DreamspaceSessionState.INSTALLING) {
            return DreamspaceWorldManager.isInstallInProgress(session.dimension())
                    || server.m_129880_(session.dimension()) != null
                    || DreamspaceRuntimeManager.hasPendingTransaction(session.dimension());
        }
        if (session.slippageId() == null) {
            return false;
        }
        if (session.state() != DreamspaceSessionState.ACTIVE) {
            return false;
        }
        return SlippageManager.hasOpenSlippagePortal(server, session.slippageId());
    }

    /**
     * With no target id the choice is left to selectPackaged with a null hint.
     */
    private static Optional<DreamspaceWorld> resolveTargetWorld(ServerPlayer player, ResourceLocation targetWorldId) {
        if (targetWorldId != null) {
            return DreamspaceWorldManager.getWorld(player.m_20194_(), targetWorldId);
        }
        return DreamspaceWorldManager.selectPackaged(player, null);
    }

    /**
     * Returns null instead of Optional; a face without a target uses the default world.
     */
    private static DreamspaceWorld resolveWorldForSlippage(MinecraftServer server, SlippageFace face) {
        if (face.targetWorldId() != null) {
            return DreamspaceWorldManager.getWorld(server, face.targetWorldId()).orElse(null);
        }
        return DreamspaceWorldManager.getDefaultWorld(server).orElse(null);
    }

    private static SlippageFace findSlippageFace(ServerLevel level, UUID slippageId) {
        return SlippageManager.getFace(level, slippageId);
    }

    /**
     * Scans all online players and keeps those in the same dimension whose squared distance to
     * center is at most radiusSqr.
     */
    private static Set<UUID> snapshotNearbyPlayers(ServerLevel level, Vec3 center, double radiusSqr) {
        Set<UUID> invited = new HashSet<>();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (!player.m_284548_().m_46472_().equals(level.m_46472_())) {
                continue;
            }
            if (player.m_20182_().m_82557_(center) <= radiusSqr) {
                invited.add(player.m_20148_());
            }
        }
        return invited;
    }

    private static boolean createsSlipNullZone(SlipReason reason) {
        return reason == SlipReason.RANDOM || reason == SlipReason.VOID_FALL || reason == SlipReason.COMMAND;
    }

    /**
     * Example: anchor (10, 64, 10) gives a box from (8.5, 63.75, 8.5) to (11.5, 66.5, 11.5).
     */
    private static AABB createSlipNullZoneBounds(RealitySlipManager.ReturnTarget anchor) {
        return new AABB(
                anchor.x() - SLIP_NULL_ZONE_HORIZONTAL_RADIUS, anchor.y() - 0.25D, anchor.z() - SLIP_NULL_ZONE_HORIZONTAL_RADIUS,
                anchor.x() + SLIP_NULL_ZONE_HORIZONTAL_RADIUS, anchor.y() + SLIP_NULL_ZONE_HEIGHT, anchor.z() + SLIP_NULL_ZONE_HORIZONTAL_RADIUS);
    }

    /**
     * Uses box intersection, so a player counts as inside once any part of their bounding box
     * overlaps the zone.
     */
    private static boolean isInsideSlipNullZone(ServerPlayer player, ResourceLocation dimension, AABB bounds) {
        if (!player.m_284548_().m_46472_().m_135782_().equals(dimension)) {
            return false;
        }
        return player.m_20191_().m_82381_(bounds);
    }

    /**
     * Adds 0.5 plus half of the face direction's horizontal components to the block's X and Z,
     * pushing the point toward the face; Y stays at the block coordinate.
     */
    private static Vec3 portalCenter(SlippageFace face) {
        Direction direction = face.face();
        return new Vec3(face.pos().m_123341_() + 0.5 + (direction.m_122429_() * 0.5),
                face.pos().m_123342_(), face.pos().m_123343_() + 0.5 + (direction.m_122431_() * 0.5));
    }

    /**
     * Runs on server stop so no session, grace, invite or zone carries over to a later server
     * start.
     */
    private static void clearAll() {
        SESSIONS_BY_ID.clear();
        SESSION_BY_DIMENSION.clear();
        PLAYER_SESSION.clear();
        PENDING_ENTRY_SESSION_BY_PLAYER.clear();
        GRACES_BY_SLIPPAGE.clear();
        FOLLOW_INVITES.clear();
        SLIP_NULL_ZONES.clear();
        GROUPED_SLIP_PLAYERS.clear();
        activeSlipLeader = null;
    }

    /**
     * Session lifecycle; the code moves sessions from INSTALLING to ACTIVE and between ACTIVE and
     * GRACE, and findJoinableSession skips RELEASING ones.
     */
    public enum DreamspaceSessionState {
        RESERVING,
        INSTALLING,
        ACTIVE,
        GRACE,
        RELEASING
    }

    public enum DreamspaceEntryKind {
        SLIP,
        SLIPPAGE,
        CHAIN
    }

    /**
     * INSTALLING means the player was recorded as pending and the entry can be retried once the
     * install finishes.
     */
    public enum EntryStatus {
        ENTERED,
        INSTALLING,
        FAILED
    }

    public enum PreparationStatus {
        WAITING,
        READY,
        FAILED
    }

    /**
     * targetWorldId is the world the attempt concerned, which for a followed invite is the
     * leader's session world.
     */
    public record EntryAttempt(EntryStatus status, ResourceLocation targetWorldId) {
    }

    /**
     * Immutable session snapshot; changes build a new record through the with-methods and store it
     * back in SESSIONS_BY_ID.
     */
    public record DreamspaceSession(
            UUID id,
            ResourceKey<Level> dimension,
            ResourceLocation worldId,
            DreamspaceEntryKind entryKind,
            UUID slippageId,
            DreamspaceSessionState state,
            long createdAtTick,
            Set<UUID> participants
    ) {
        /**
         * Keeps the same participants set instance.
         */
        DreamspaceSession withState(DreamspaceSessionState newState) {
            return new DreamspaceSession(id, dimension, worldId, entryKind, slippageId, newState, createdAtTick, participants);
        }

        DreamspaceSession withParticipants(Set<UUID> newParticipants) {
            // Stores an unmodifiable copy, so later edits to the passed set do not reach the
            // session.
            return new DreamspaceSession(id, dimension, worldId, entryKind, slippageId, state, createdAtTick, Set.copyOf(newParticipants));
        }

        boolean hasParticipant(UUID playerId) {
            return participants.contains(playerId);
        }
    }

    /**
     * A running grace for one slippage: the dimension holding its face and the tick at which it
     * ends.
     */
    private record SlippageGrace(UUID slippageId, ResourceKey<Level> originDimension, long expiresAtTick, Set<UUID> invitedPlayerIds) {
    }

    private record SlipFollowInvite(UUID leaderId, RealitySlipManager.ReturnTarget anchor,
                                    ResourceLocation targetWorldId, long expiresAtTick) {
        /**
         * Expired from the expiry tick onward, matching the tick sweep's <= check.
         */
        boolean isExpired(long now) {
            return now >= expiresAtTick;
        }
    }

    /**
     * playersInside is mutated in place across ticks to spot each player's entry into the zone,
     * even though the record fields are fixed.
     */
    private record SlipNullZone(UUID leaderId, RealitySlipManager.ReturnTarget anchor, AABB bounds,
                                ResourceLocation targetWorldId, long expiresAtTick, Set<UUID> playersInside) {
    }
}
