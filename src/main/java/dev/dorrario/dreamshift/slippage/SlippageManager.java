/*
 * Runs the server-side life of slippage faces: creating them, changing their state, validating
 * them, removing them, spawning them near players and syncing them to clients. Face records live
 * in per-level SlippageSavedData, while this class keeps only in-memory maps: last-synced ids and
 * dimension per player, last portal contact, last observed dimension, and open-portal decay
 * deadlines. Event hooks registered in init keep these maps in step. Each enabled tick handles
 * dimension changes first, then validation, spawn rolls and sync on their own counters, then
 * per-player portal contact and legacy entry, and finally decay. Opening a face binds it to a
 * Dreamspace world and creates a seamless portal through PortalCompatManager when possible;
 * otherwise players enter through the legacy overlap path.
 */
package dev.dorrario.dreamshift.slippage;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceGenerationType;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SlippageManager {
    /**
     * A validation pass over every level happens once each time this many enabled ticks have been
     * counted.
     */
    private static final int VALIDATION_INTERVAL_TICKS = 40;
    /**
     * Interval for the per-player nearby sync done by syncNearby.
     */
    private static final int CLIENT_SYNC_INTERVAL_TICKS = 20;
    /**
     * Chebyshev radius in chunks for sync, so a player receives the faces in the 9x9 chunk square
     * around their chunk.
     */
    private static final int CHUNK_SYNC_RADIUS = 4;
    /**
     * Squared distance, so a portal counts as near when its center is within 4 blocks of the
     * player's position.
     */
    private static final double PORTAL_ENTRY_TRACKING_DISTANCE_SQR = 16.0d;
    /**
     * A recorded portal contact stays usable for this many game ticks, both for return-position
     * refresh and for crediting a dimension change.
     */
    private static final long PORTAL_ENTRY_TRACKING_MAX_AGE_TICKS = 40L;
    /**
     * 600 ticks: an open face still open and not in session grace when its deadline passes is
     * removed by tickOpenPortalDecay.
     */
    private static final long OPEN_PORTAL_DECAY_TICKS = 20L * 30L;

    /**
     * These three counters only advance on ticks where faces are enabled. Each resets to zero when
     * it reaches its interval.
     */
    private static int validationTickCounter;
    private static int scanTickCounter;
    private static int syncTickCounter;
    private static boolean initialized;
    /**
     * Set by suspendRuntime and cleared by resumeRuntime, so onServerTick runs each of them once
     * per config flip rather than every tick.
     */
    private static boolean runtimeSuspended;
    private static final Random RANDOM = new Random();
    /**
     * Per player, the face ids sent on the last syncNearby. This set is the baseline for the next
     * delta, and broadcastRemoveTo prunes ids from it so a removal is not sent twice.
     */
    private static final Map<UUID, Set<UUID>> LAST_SYNCED_FACE_IDS = new HashMap<>();
    /**
     * Dimension of each player's last sync. A missing or different value forces a full sync
     * instead of a delta.
     */
    private static final Map<UUID, ResourceKey<Level>> LAST_SYNCED_DIMENSIONS = new HashMap<>();
    /**
     * Per player, the most recent open face they were near. consumeEnteredSlippage takes it out on
     * a dimension change to decide which slippage was entered.
     */
    private static final Map<UUID, SlippagePortalContact> LAST_PORTAL_CONTACTS = new HashMap<>();
    /**
     * Last dimension seen for each player, written by both the change event and the per-tick poll
     * so that one change is only handled once.
     */
    private static final Map<UUID, ResourceKey<Level>> LAST_OBSERVED_PLAYER_DIMENSIONS = new HashMap<>();
    /**
     * Slippage id mapped to the game time at which its open portal decays. The game time comes
     * from server.m_129783_().
     */
    private static final Map<UUID, Long> OPEN_PORTAL_DECAY_DEADLINES = new HashMap<>();

    private SlippageManager() {
    }

    /**
     * Registers the hooks only once; later calls return early, so the same listeners are never
     * registered twice.
     */
    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        TickEvent.SERVER_POST.register(SlippageManager::onServerTick);
        // On quit, drops all per-player state. Decay deadlines are keyed by slippage, not player,
        // so they stay.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            clearPlayerSyncState(player.m_20148_());
            LAST_PORTAL_CONTACTS.remove(player.m_20148_());
            LAST_OBSERVED_PLAYER_DIMENSIONS.remove(player.m_20148_());
        });
        PlayerEvent.CHANGE_DIMENSION.register(SlippageManager::handlePlayerDimensionChange);
        // Static maps outlive a single server instance inside the JVM, so everything is cleared
        // here and the suspended flag is reset for the next start.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            LAST_SYNCED_FACE_IDS.clear();
            LAST_SYNCED_DIMENSIONS.clear();
            LAST_PORTAL_CONTACTS.clear();
            LAST_OBSERVED_PLAYER_DIMENSIONS.clear();
            OPEN_PORTAL_DECAY_DEADLINES.clear();
            runtimeSuspended = false;
        });
        LifecycleEvent.SERVER_STARTED.register(SlippageManager::initializeRuntimeState);
    }

    /**
     * Shortcut for a face with no target world, no chunk-limit bypass and no preferred player.
     */
    public static SlippageFace addFace(
            ServerLevel level,
            BlockPos pos,
            Direction face,
            SlippageType type,
            SlippageState state,
            int variant,
            float intensity
    ) {
        return addFace(level, pos, face, type, state, variant, intensity, null);
    }

    /**
     * Adds a target world id and keeps the per-chunk limit in force.
     */
    public static SlippageFace addFace(
            ServerLevel level,
            BlockPos pos,
            Direction face,
            SlippageType type,
            SlippageState state,
            int variant,
            float intensity,
            ResourceLocation targetWorldId
    ) {
        return addFace(level, pos, face, type, state, variant, intensity, targetWorldId, false);
    }

    /**
     * bypassChunkLimit skips the maxSlippageFacesPerChunk check, which allows more faces in a
     * chunk than config permits.
     */
    public static SlippageFace addFace(
            ServerLevel level,
            BlockPos pos,
            Direction face,
            SlippageType type,
            SlippageState state,
            int variant,
            float intensity,
            ResourceLocation targetWorldId,
            boolean bypassChunkLimit
    ) {
        return addFace(level, pos, face, type, state, variant, intensity, targetWorldId, bypassChunkLimit, null);
    }

    /**
     * Returns null without storing anything when faces are disabled, when the level is a
     * Dreamspace dimension, or when the chunk is full. Otherwise it saves, rebuilds no-clip data
     * and broadcasts, and opens a portal right away for PORTAL_OPEN faces.
     */
    private static SlippageFace addFace(
            ServerLevel level,
            BlockPos pos,
            Direction face,
            SlippageType type,
            SlippageState state,
            int variant,
            float intensity,
            ResourceLocation targetWorldId,
            boolean bypassChunkLimit,
            UUID preferencePlayerId
    ) {
        if (!DreamshiftConfig.get().enableSlippageFaces
                || DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            return null;
        }

        // The count is taken before the new face exists. With a cap of 3 and 3 faces already in
        // the chunk, the face is rejected.
        if (!bypassChunkLimit && isChunkLimitReached(level, pos)) {
            return null;
        }

        UUID id = UUID.randomUUID();
        SlippageFace slippage = new SlippageFace(
                level.m_46472_(),
                pos,
                face,
                id,
                type,
                state,
                variant,
                intensity,
                targetWorldId
        );

        // A world is chosen here only for a player-driven creation with no explicit target. Other
        // null targets are bound later by bindTargetWorldIfNeeded inside openPortal.
        if (targetWorldId == null && preferencePlayerId != null) {
            Optional<DreamspaceWorld> selected = DreamspaceWorldManager.selectForSlippage(level, slippage, null, preferencePlayerId);
            if (selected.isPresent()) {
                slippage = slippage.withTargetWorldId(selected.get().id());
            }
        }

        // The face is stored before openPortal, because binding there re-puts the record under the
        // same id and later lookups read saved data.
        SlippageSavedData.get(level).put(slippage);
        SlippageNoClip.rebuildServerLevel(level);
        broadcastAddTo(level, slippage);
        if (state == SlippageState.PORTAL_OPEN) {
            // The deadline is set before openPortal, so the face still decays if portal creation
            // is skipped or throws.
            scheduleOpenPortalDecay(level, slippage);
            openPortal(level, slippage);
        }
        return slippage;
    }

    /**
     * facesInChunk scans every face in the level, so this check costs time linear in the level's
     * face count.
     */
    private static boolean isChunkLimitReached(ServerLevel level, BlockPos pos) {
        int maxFaces = DreamshiftConfig.get().maxSlippageFacesPerChunk;
        return facesInChunk(level, new ChunkPos(pos)).size() >= maxFaces;
    }

    public static SlippageFace getFace(ServerLevel level, UUID id) {
        return SlippageSavedData.get(level).get(id);
    }

    /**
     * Returns false and keeps the face while the session manager holds it in grace.
     * forceRemoveFace cancels the grace first.
     */
    public static boolean removeFace(MinecraftServer server, ResourceKey<Level> dimension, UUID id) {
        if (DreamspaceSessionManager.isSlippageInGrace(id, server)) {
            return false;
        }
        return removeFaceAfterGrace(server, dimension, id);
    }

    public static boolean forceRemoveFace(MinecraftServer server, ResourceKey<Level> dimension, UUID id) {
        DreamspaceSessionManager.cancelSlippageGrace(id);
        return removeFaceAfterGrace(server, dimension, id);
    }

    /**
     * Returns true only when a saved face was removed. The order is: drop the deadline, remove the
     * record, notify the generator, remove the compat portal, release the runtime and destination,
     * rebuild no-clip, notify clients, then free vacant sessions.
     */
    public static boolean removeFaceAfterGrace(MinecraftServer server, ResourceKey<Level> dimension, UUID id) {
        OPEN_PORTAL_DECAY_DEADLINES.remove(id);
        ServerLevel level = server.m_129880_(dimension);
        // Without a level or a record, cleanup still runs by id alone, so a stale compat portal or
        // destination is not left behind.
        if (level == null) {
            cleanupOrphanedPortal(server, id, "source level is unavailable");
            return false;
        }

        SlippageFace removed = SlippageSavedData.get(level).remove(id);
        if (removed == null) {
            cleanupOrphanedPortal(server, id, "saved marker is already missing");
            return false;
        }

        FamiliarBackroomsGenerator.onSlippageRemoved(removed);
        // Worked out from the removed record: the session's mapping is used first, then the world
        // resolved from the face.
        Optional<ResourceKey<Level>> destination = destinationDimensionForSlippage(server, removed);
        Dreamshift.LOGGER.info(
                "Removing slippage {} destination={}",
                removed.id(),
                destination.isPresent() ? destination.get().m_135782_() : "unknown");
        // The compat call is wrapped so that a failure there still lets session, no-clip and
        // client cleanup run.
        try {
            PortalCompatManager.get().removeSlippagePortal(server, removed.id());
            Dreamshift.LOGGER.info("Removed IP portal entity for {}", removed.id());
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat removal threw for slippage {}.", removed.id(), exception);
        }
        if (destination.isPresent()) {
            DreamspaceRuntimeManager.onSlippageRemoved(destination.get(), removed.id());
            // The removed id is passed as ignored, so it can never keep its own destination held.
            cleanupDreamspacePortalStateIfUnused(server, destination.get(), removed.id());
        }
        SlippageNoClip.rebuildServerLevel(level);
        broadcastRemoveTo(level, removed.id());
        Dreamshift.LOGGER.info("Removed SlippageFace {}", removed.id());
        DreamspaceSessionManager.releaseVacantSessions(server);
        return true;
    }

    /**
     * Works without a face record. The destination comes only from the session mapping; when there
     * is none, every known world's dimension key is checked for release.
     */
    private static void cleanupOrphanedPortal(MinecraftServer server, UUID id, String reason) {
        OPEN_PORTAL_DECAY_DEADLINES.remove(id);
        Dreamshift.LOGGER.warn("Forcing cleanup for slippage {} because {}.", id, reason);
        try {
            PortalCompatManager.get().removeSlippagePortal(server, id);
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat removal threw during orphan cleanup for {}.", id, exception);
        }
        Optional<ResourceKey<Level>> destination =
                DreamspaceSessionManager.destinationDimensionForSlippage(id);
        if (destination.isPresent()) {
            DreamspaceRuntimeManager.onSlippageRemoved(destination.get(), id);
            cleanupDreamspacePortalStateIfUnused(server, destination.get(), id);
        } else {
            cleanupDreamspacePortalStateIfUnused(server, id);
        }
        DreamspaceSessionManager.releaseVacantSessions(server);
    }

    /**
     * Returns null for an unknown id. Setting the same state again returns the existing face with
     * no save, broadcast or effect.
     */
    public static SlippageFace updateState(ServerLevel level, UUID id, SlippageState newState) {
        SlippageSavedData data = SlippageSavedData.get(level);
        SlippageFace existing = data.get(id);
        if (existing == null) {
            return null;
        }

        if (existing.state() == newState) {
            return existing;
        }

        SlippageFace updated = existing.withState(newState);
        data.put(updated);
        SlippageNoClip.rebuildServerLevel(level);
        broadcastUpdateTo(level, updated);
        playStateChangeEffect(level, updated);
        // Every transition into PORTAL_OPEN restarts the 600-tick deadline. Every other state
        // clears it, so only open faces decay.
        if (newState == SlippageState.PORTAL_OPEN) {
            scheduleOpenPortalDecay(level, updated);
            openPortal(level, updated);
        } else {
            OPEN_PORTAL_DECAY_DEADLINES.remove(id);
        }
        return updated;
    }

    /**
     * The value is stored as given, with no range check. The face is saved, rebuilt and broadcast
     * even when the intensity is unchanged.
     */
    public static SlippageFace updateIntensity(ServerLevel level, UUID id, float intensity) {
        SlippageSavedData data = SlippageSavedData.get(level);
        SlippageFace existing = data.get(id);
        if (existing == null) {
            return null;
        }

        SlippageFace updated = existing.withIntensity(intensity);
        data.put(updated);
        SlippageNoClip.rebuildServerLevel(level);
        broadcastUpdateTo(level, updated);
        return updated;
    }

    /**
     * Keeps faces whose chunk lies within chunkRadius on both chunk axes, which is a square. With
     * radius 2 around chunk (0,0), a face in (2,-2) is kept and one in (3,0) is not.
     */
    public static List<SlippageFace> facesNear(ServerLevel level, BlockPos center, int chunkRadius) {
        SlippageSavedData data = SlippageSavedData.get(level);
        List<SlippageFace> result = new ArrayList<>();
        ChunkPos centerChunk = new ChunkPos(center);
        for (SlippageFace face : data.all().values()) {
            ChunkPos faceChunk = new ChunkPos(face.pos());
            if (Math.abs(faceChunk.f_45578_ - centerChunk.f_45578_) <= chunkRadius
                    && Math.abs(faceChunk.f_45579_ - centerChunk.f_45579_) <= chunkRadius) {
                result.add(face);
            }
        }
        return result;
    }

    /**
     * Exact chunk match over a full scan of the level's faces.
     */
    public static List<SlippageFace> facesInChunk(ServerLevel level, ChunkPos chunkPos) {
        SlippageSavedData data = SlippageSavedData.get(level);
        List<SlippageFace> result = new ArrayList<>();
        for (SlippageFace face : data.all().values()) {
            if (new ChunkPos(face.pos()).equals(chunkPos)) {
                result.add(face);
            }
        }
        return result;
    }

    /**
     * A face whose position fails m_46805_ is kept as valid without inspection. Otherwise the
     * candidate scanner's diagnosis of the block and face decides.
     */
    public static boolean validate(ServerLevel level, SlippageFace face) {
        if (!level.m_46805_(face.pos())) {
            return true;
        }

        return SlippageCandidateScanner.diagnose(level, face.pos(), face.face()).accepted();
    }

    /**
     * Linear search that returns the first face with this position and direction, or null.
     */
    public static SlippageFace findFaceAt(ServerLevel level, BlockPos pos, Direction faceDirection) {
        for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
            if (face.pos().equals(pos) && face.face() == faceDirection) {
                return face;
            }
        }
        return null;
    }

    /**
     * Returns how many faces the pass removed.
     */
    public static int validateNow(ServerLevel level) {
        return validateLevel(level);
    }

    /**
     * True as soon as any level holds any face in PORTAL_OPEN, whatever its target world.
     */
    public static boolean hasOpenDreamspaceSlippagePortals(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() == SlippageState.PORTAL_OPEN) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasOpenSlippagePortal(MinecraftServer server, UUID slippageId) {
        for (ServerLevel level : server.m_129785_()) {
            SlippageFace face = SlippageSavedData.get(level).get(slippageId);
            if (face != null && face.state() == SlippageState.PORTAL_OPEN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Open faces with no resolvable Dreamspace world are skipped even if a destination could be
     * derived from their target id.
     */
    public static boolean hasOpenSlippageToDimension(
            MinecraftServer server,
            ResourceKey<Level> destination
    ) {
        for (ServerLevel level : server.m_129785_()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() != SlippageState.PORTAL_OPEN) {
                    continue;
                }

                DreamspaceWorld world = resolveWorldForSlippage(server, face);
                if (world == null) {
                    continue;
                }

                if (destinationDimensionForSlippage(server, face).map(destination::equals).orElse(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null ignored id means every open face counts as a user of each destination.
     */
    public static void cleanupDreamspacePortalStateIfUnused(MinecraftServer server) {
        cleanupDreamspacePortalStateIfUnused(server, null);
    }

    /**
     * Only the compat portal entities go away; the faces stay PORTAL_OPEN in saved data.
     */
    public static void removeSeamlessPortalsForLegacyClients(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() != SlippageState.PORTAL_OPEN) {
                    continue;
                }

                try {
                    PortalCompatManager.get().removeSlippagePortal(server, face.id());
                } catch (RuntimeException exception) {
                    Dreamshift.LOGGER.warn(
                            "Portal compat removal threw while disabling seamless slippage portal {} for legacy clients.",
                            face.id(),
                            exception);
                }
            }
        }
    }

    /**
     * While disabled, it suspends once and then does nothing. On the first enabled tick after that
     * it resumes before any other work.
     */
    private static void onServerTick(MinecraftServer server) {
        if (!DreamshiftConfig.get().enableSlippageFaces) {
            if (!runtimeSuspended) {
                suspendRuntime(server);
            }
            return;
        }

        if (runtimeSuspended) {
            resumeRuntime(server);
        }

        // Runs before the other steps, so a dimension change the event missed is handled using the
        // contact recorded on earlier ticks.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            detectPlayerDimensionChange(player);
        }

        validationTickCounter++;
        scanTickCounter++;
        syncTickCounter++;

        if (validationTickCounter >= VALIDATION_INTERVAL_TICKS) {
            validationTickCounter = 0;
            for (ServerLevel level : server.m_129785_()) {
                validateLevel(level);
            }
        }

        int spawnCheckInterval = DreamshiftConfig.get().slippageSpawnCheckIntervalTicks;
        // The comparison is >=, so lowering the interval in config below the current count fires
        // on the next tick. The interval is also passed on as the elapsed tick count for each
        // player's timer.
        if (scanTickCounter >= spawnCheckInterval) {
            scanTickCounter = 0;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                maybeSpawnSlippageNear(player, spawnCheckInterval);
            }
        }

        if (syncTickCounter >= CLIENT_SYNC_INTERVAL_TICKS) {
            syncTickCounter = 0;
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                syncNearby(player);
            }
        }

        // Runs every tick, so portal contact and legacy overlap are seen without waiting for the
        // sync or scan intervals.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            trackOpenPortalContact(player);
            tickLegacySlippageEntry(player);
        }

        tickOpenPortalDecay(server);
    }

    /**
     * The deadline uses m_129783_'s game time whatever level the face is in; tickOpenPortalDecay
     * reads the same clock, so the two agree. At time 1000, the deadline is 1600.
     */
    private static void scheduleOpenPortalDecay(ServerLevel level, SlippageFace face) {
        OPEN_PORTAL_DECAY_DEADLINES.put(face.id(), level.m_7654_().m_129783_().m_46467_() + OPEN_PORTAL_DECAY_TICKS);
    }

    /**
     * Iterates a copy because removeFaceAfterGrace removes entries from the map during the loop.
     */
    private static void tickOpenPortalDecay(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(OPEN_PORTAL_DECAY_DEADLINES.entrySet())) {
            UUID slippageId = entry.getKey();
            if (now < entry.getValue()) {
                continue;
            }

            // A face in grace loses its deadline entry here instead of being removed.
            if (DreamspaceSessionManager.isSlippageInGrace(slippageId, server)) {
                OPEN_PORTAL_DECAY_DEADLINES.remove(slippageId);
                continue;
            }

            // If the face is gone or no longer open in any level, only the deadline entry is
            // dropped.
            SlippageFace face = findOpenSlippageFace(server, slippageId);
            if (face == null) {
                OPEN_PORTAL_DECAY_DEADLINES.remove(slippageId);
                continue;
            }

            Dreamshift.LOGGER.info("Open slippage {} decayed after {} ticks without entry.", slippageId, OPEN_PORTAL_DECAY_TICKS);
            removeFaceAfterGrace(server, face.dimension(), slippageId);
        }
    }

    /**
     * Returns the face only while it is still PORTAL_OPEN, searching every level.
     */
    private static SlippageFace findOpenSlippageFace(MinecraftServer server, UUID slippageId) {
        for (ServerLevel level : server.m_129785_()) {
            SlippageFace face = SlippageSavedData.get(level).get(slippageId);
            if (face != null && face.state() == SlippageState.PORTAL_OPEN) {
                return face;
            }
        }
        return null;
    }

    /**
     * Returns the number of faces removed. In a Dreamspace level every face is removed, because
     * faces are not allowed there.
     */
    private static int validateLevel(ServerLevel level) {
        SlippageSavedData data = SlippageSavedData.get(level);
        if (DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            List<SlippageFace> invalidDreamspaceFaces = new ArrayList<>(data.all().values());
            for (SlippageFace face : invalidDreamspaceFaces) {
                removeFaceAfterGrace(level.m_7654_(), level.m_46472_(), face.id());
            }
            SlippageNoClip.rebuildServerLevel(level);
            return invalidDreamspaceFaces.size();
        }

        List<SlippageFace> removed = new ArrayList<>();
        // A copy of the values is iterated, and removals wait until after the loop, because
        // removeFaceAfterGrace changes saved data.
        for (SlippageFace face : new ArrayList<>(data.all().values())) {
            if (!validate(level, face)) {
                removed.add(face);
                continue;
            }
            if (face.state() == SlippageState.PORTAL_OPEN) {
                // For faces that pass validation and are open, this retries portal creation when
                // an earlier openPortal was skipped or failed.
                ensurePortalOpen(level, face);
            }
        }

        if (!removed.isEmpty()) {
            for (SlippageFace face : removed) {
                removeFaceAfterGrace(level.m_7654_(), level.m_46472_(), face.id());
            }
        }
        SlippageNoClip.rebuildServerLevel(level);
        return removed.size();
    }

    /**
     * The eligible-time timer grows by elapsedTicks up to the configured maximum. A forced spawn
     * skips both the due check and the chance roll. If no candidate survives or addFace returns
     * null, the timer is not reset, so eligible time keeps building toward a forced spawn.
     */
    private static void maybeSpawnSlippageNear(ServerPlayer player, int elapsedTicks) {
        DreamshiftConfig config = DreamshiftConfig.get();
        // Ineligible players return before their timer advances, so only eligible time counts.
        if (!isEligibleForNaturalSlippageTimer(player, config)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        SlippageSpawnTimerSavedData timers = SlippageSpawnTimerSavedData.get(player.m_20194_());
        int eligibleTicks = timers.advance(
                player.m_20148_(),
                elapsedTicks,
                config.slippageSpawnMaximumEligibleTicks);
        boolean forced = SlippageSpawnTiming.isForced(
                eligibleTicks,
                config.slippageSpawnMaximumEligibleTicks);
        if (!forced && !SlippageSpawnTiming.isRollDue(
                eligibleTicks,
                config.slippageSpawnMinimumEligibleTicks)) {
            return;
        }
        if (!forced && RANDOM.nextDouble() >= config.slippageSpawnChance) {
            return;
        }

        // The filter below applies the same per-chunk cap that addFace checks, so pick never
        // chooses a candidate that addFace would reject for a full chunk.
        List<SlippageCandidateScanner.Candidate> candidates = SlippageCandidateScanner.findCandidatesNear(level, player, 4, 2);
        candidates.removeIf(candidate -> !isNaturalSpawnCandidateAllowed(level, candidate, config));
        SlippageCandidateScanner.Candidate chosen = SlippageCandidateScanner.pick(candidates, RANDOM);
        if (chosen == null) {
            return;
        }

        // The type is uniform over every SlippageType. The variant is 0 or 1, and natural faces
        // are created already open at intensity 1 with the player as world preference.
        SlippageType type = randomEnum(SlippageType.values());
        int variant = RANDOM.nextInt(2);
        SlippageFace created = addFace(
                level,
                chosen.pos(),
                chosen.face(),
                type,
                SlippageState.PORTAL_OPEN,
                variant,
                1.0f,
                null,
                false,
                player.m_20148_());
        if (created != null) {
            timers.reset(player.m_20148_());
        }
    }

    /**
     * Any cap of 0 or less, or a chance of 0 or less, turns off natural spawns completely,
     * including forced ones. The area check counts faces in the 5x5 chunk square around the
     * player.
     */
    private static boolean isEligibleForNaturalSlippageTimer(
            ServerPlayer player,
            DreamshiftConfig config
    ) {
        if (config.maxSlippageFacesPerPlayerArea <= 0
                || config.slippageSpawnChance <= 0.0) {
            return false;
        }

        ServerLevel level = player.m_284548_();
        if (level == null || DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            return false;
        }

        ChunkPos playerChunk = new ChunkPos(player.m_20183_());
        // With familiarity tracking on, only chunks FamiliarityTracker reports as familiar can
        // build timer progress.
        if (config.enableFamiliarityTracking
                && !FamiliarityTracker.isFamiliar(level, playerChunk)) {
            return false;
        }

        return facesNear(level, player.m_20183_(), 2).size()
                < config.maxSlippageFacesPerPlayerArea;
    }

    private static boolean isNaturalSpawnCandidateAllowed(
            ServerLevel level,
            SlippageCandidateScanner.Candidate candidate,
            DreamshiftConfig config
    ) {
        ChunkPos candidateChunk = new ChunkPos(candidate.pos());
        return facesInChunk(level, candidateChunk).size() < config.maxSlippageFacesPerChunk;
    }

    /**
     * Uniform pick; throws if the array is empty.
     */
    private static <T> T randomEnum(T[] values) {
        return values[RANDOM.nextInt(values.length)];
    }

    /**
     * Sends a full snapshot when there is no baseline, the baseline is empty, or the dimension
     * changed; otherwise it sends only a delta. With previous {A,B} and current {B,C}, it sends an
     * add for C and a remove for A. Changes to faces already known arrive through
     * broadcastUpdateTo, not here.
     */
    private static void syncNearby(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (level == null) {
            return;
        }

        List<SlippageFace> nearby = facesNear(level, player.m_20183_(), CHUNK_SYNC_RADIUS);
        Set<UUID> currentIds = new HashSet<>();
        for (SlippageFace face : nearby) {
            currentIds.add(face.id());
        }

        Set<UUID> previous = LAST_SYNCED_FACE_IDS.computeIfAbsent(player.m_20148_(), id -> new HashSet<>());
        ResourceKey<Level> previousDimension = LAST_SYNCED_DIMENSIONS.get(player.m_20148_());

        // An empty baseline also forces a full sync, so a player with no nearby faces gets an
        // empty snapshot every sync interval.
        if (previous.isEmpty() || previousDimension == null || !previousDimension.equals(level.m_46472_())) {
            DreamshiftNetwork.sendSlippageSync(player, level.m_46472_(), nearby);
        } else {
            for (SlippageFace face : nearby) {
                if (!previous.contains(face.id())) {
                    DreamshiftNetwork.sendSlippageAddOrUpdate(player, face);
                }
            }
            for (UUID oldId : previous) {
                if (!currentIds.contains(oldId)) {
                    DreamshiftNetwork.sendSlippageRemove(player, oldId);
                }
            }
        }

        // The stored set is reused in place; the map entry created by computeIfAbsent stays the
        // same object.
        previous.clear();
        previous.addAll(currentIds);
        LAST_SYNCED_DIMENSIONS.put(player.m_20148_(), level.m_46472_());
    }

    /**
     * Finds the nearest open face within 4 blocks among the 3x3 chunks around the player. With <=,
     * a later face at the same distance replaces an earlier one. The contact time is refreshed
     * every tick the player stays near, so it remains fresh while they linger.
     */
    private static void trackOpenPortalContact(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (level == null) {
            LAST_PORTAL_CONTACTS.remove(player.m_20148_());
            return;
        }
        // In a Dreamspace level the old contact is kept unchanged, so consumeEnteredSlippage can
        // still read it.
        if (DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            return;
        }

        SlippageFace nearest = null;
        double nearestDistanceSqr = PORTAL_ENTRY_TRACKING_DISTANCE_SQR;
        Vec3 playerPosition = player.m_20182_();
        for (SlippageFace face : facesNear(level, player.m_20183_(), 1)) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }

            double distanceSqr = portalCenter(face).m_82557_(playerPosition);
            if (distanceSqr <= nearestDistanceSqr) {
                nearest = face;
                nearestDistanceSqr = distanceSqr;
            }
        }

        if (nearest == null) {
            return;
        }

        SlippagePortalContact previousContact = LAST_PORTAL_CONTACTS.get(player.m_20148_());
        boolean freshMatchingContact = previousContact != null
                && previousContact.originDimension().equals(level.m_46472_())
                && previousContact.slippageId().equals(nearest.id())
                && level.m_46467_() - previousContact.seenGameTime() <= PORTAL_ENTRY_TRACKING_MAX_AGE_TICKS;

        boolean intersectsPortalColumn = intersectsSlippageColumn(player.m_20191_().m_82400_(0.05D), nearest.pos());
        // Near but not overlapping uses the one-argument recording. Overlapping uses the portal
        // geometry position, but only when the contact is new, stale or for another face, or when
        // no return position is stored yet.
        if (!intersectsPortalColumn) {
            RealitySlipManager.recordReturnFromSlippageContact(player);
        } else if (!freshMatchingContact || !RealitySlipManager.hasStoredReturnPosition(player)) {
            RealitySlipManager.recordReturnFromSlippageContact(
                    player,
                    SlippagePortalGeometry.sourceReturnFeetPosition(level, nearest, player.m_20205_()));
        }

        LAST_PORTAL_CONTACTS.put(
                player.m_20148_(),
                new SlippagePortalContact(level.m_46472_(), nearest.id(), level.m_46467_()));
    }

    /**
     * Runs only outside Dreamspace, with no pending transfer, and only when seamless portals are
     * not in use, so legacy entry never competes with a compat portal.
     */
    private static void tickLegacySlippageEntry(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (level == null || DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            return;
        }
        if (DreamshiftTransitionMaskManager.isTransferPending(player)) {
            return;
        }

        if (shouldUseSeamlessPortal(level.m_7654_())) {
            return;
        }

        SlippageFace entered = findIntersectingOpenSlippage(level, player);
        if (entered == null) {
            return;
        }

        // A return target is ensured before entry, so the session manager can send the player back
        // to this level.
        ensureSlippageReturnPosition(player, level, entered);
        if (DreamspaceSessionManager.enterViaLegacySlippage(player, entered)) {
            Dreamshift.LOGGER.info(
                    "Started legacy Dreamspace entry for {} through slippage {} with grace window.",
                    player.m_36316_().getName(),
                    entered.id());
        }
    }

    /**
     * Returns the first open face in the 3x3 chunk area whose column overlaps the player's box.
     */
    private static SlippageFace findIntersectingOpenSlippage(ServerLevel level, ServerPlayer player) {
        // The box is grown by 0.05 on each side, so a player standing flush against the face still
        // counts as overlapping.
        AABB playerBounds = player.m_20191_().m_82400_(0.05D);
        for (SlippageFace face : facesNear(level, player.m_20183_(), 1)) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }
            if (!intersectsSlippageColumn(playerBounds, face.pos())) {
                continue;
            }
            return face;
        }
        return null;
    }

    /**
     * Either block overlapping is enough: the unit box at upperPos or the one at
     * upperPos.m_7495_().
     */
    private static boolean intersectsSlippageColumn(AABB bounds, BlockPos upperPos) {
        return bounds.m_82381_(new AABB(upperPos)) || bounds.m_82381_(new AABB(upperPos.m_7495_()));
    }

    /**
     * Keeps a stored target whose dimension id matches this level. Otherwise it records one from
     * the portal geometry and the player's m_20205_ value.
     */
    private static void ensureSlippageReturnPosition(ServerPlayer player, ServerLevel level, SlippageFace face) {
        Optional<RealitySlipManager.ReturnTarget> stored = RealitySlipManager.getStoredReturnTarget(player);
        if (stored.isPresent() && stored.get().dimension().equals(level.m_46472_().m_135782_())) {
            return;
        }

        RealitySlipManager.recordReturnFromSlippageContact(
                player,
                SlippagePortalGeometry.sourceReturnFeetPosition(level, face, player.m_20205_()));
    }

    /**
     * Only a move from a non-Dreamspace level into a Dreamspace one is credited; any other change
     * just drops the contact. The contact is always taken out of the map, so it is used at most
     * once.
     */
    private static void consumeEnteredSlippage(
            ServerPlayer player,
            ResourceKey<Level> oldDimension,
            ResourceKey<Level> newDimension
    ) {
        if (oldDimension == null
                || !DreamspaceRegistry.isDreamspaceDimension(newDimension)
                || DreamspaceRegistry.isDreamspaceDimension(oldDimension)) {
            LAST_PORTAL_CONTACTS.remove(player.m_20148_());
            return;
        }

        MinecraftServer server = player.m_20194_();
        ServerLevel originLevel = server.m_129880_(oldDimension);
        SlippagePortalContact contact = LAST_PORTAL_CONTACTS.remove(player.m_20148_());
        // The contact must come from the same origin and be at most 40 ticks old by the origin
        // level's clock. Seen at 5000 and checked at 5030 passes; checked at 5041 fails.
        if (originLevel != null
                && contact != null
                && contact.originDimension().equals(oldDimension)
                && originLevel.m_46467_() - contact.seenGameTime() <= PORTAL_ENTRY_TRACKING_MAX_AGE_TICKS) {
            DreamspaceSessionManager.onSlippagePortalEntered(player, oldDimension, contact.slippageId());
            return;
        }

        // Without a usable contact, the entry is credited only if the origin level has exactly one
        // open face; with none or several, nothing is credited.
        SlippageFace fallback = findSingleOpenPortal(originLevel);
        if (fallback != null) {
            DreamspaceSessionManager.onSlippagePortalEntered(player, oldDimension, fallback.id());
        }
    }

    /**
     * Called both by the change event and by the tick poll. Sync state is always cleared so the
     * next sync is full, and the observed-dimension check stops the second caller from crediting
     * the same change again.
     */
    private static void handlePlayerDimensionChange(
            ServerPlayer player,
            ResourceKey<Level> oldDimension,
            ResourceKey<Level> newDimension
    ) {
        clearPlayerSyncState(player.m_20148_());
        ResourceKey<Level> observedDimension = LAST_OBSERVED_PLAYER_DIMENSIONS.get(player.m_20148_());
        if (observedDimension != null && observedDimension.equals(newDimension)) {
            return;
        }

        LAST_OBSERVED_PLAYER_DIMENSIONS.put(player.m_20148_(), newDimension);
        consumeEnteredSlippage(player, oldDimension, newDimension);
    }

    private static void detectPlayerDimensionChange(ServerPlayer player) {
        ResourceKey<Level> currentDimension = player.m_284548_().m_46472_();
        ResourceKey<Level> previousDimension = LAST_OBSERVED_PLAYER_DIMENSIONS.get(player.m_20148_());
        // The first sight of a player only records their dimension; there is no old dimension to
        // compare with yet.
        if (previousDimension == null) {
            LAST_OBSERVED_PLAYER_DIMENSIONS.put(player.m_20148_(), currentDimension);
            return;
        }

        if (!previousDimension.equals(currentDimension)) {
            handlePlayerDimensionChange(player, previousDimension, currentDimension);
        }
    }

    /**
     * Returns null for a null level, for no open faces, or for more than one open face.
     */
    private static SlippageFace findSingleOpenPortal(ServerLevel level) {
        if (level == null) {
            return null;
        }

        SlippageFace result = null;
        for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
            if (face.state() != SlippageState.PORTAL_OPEN) {
                continue;
            }
            if (result != null) {
                return null;
            }
            result = face;
        }
        return result;
    }

    /**
     * Moves from the block center by half of the direction's m_122429_ and m_122431_ values, with
     * y at the block's own coordinate. For pos (10,64,20) with those values at 1 and 0, the center
     * is (11.0, 64.0, 20.5).
     */
    private static Vec3 portalCenter(SlippageFace face) {
        Direction direction = face.face();
        return new Vec3(
                face.pos().m_123341_() + 0.5D + direction.m_122429_() * 0.5D,
                face.pos().m_123342_(),
                face.pos().m_123343_() + 0.5D + direction.m_122431_() * 0.5D);
    }

    /**
     * Only players within 80 blocks are told. LAST_SYNCED_FACE_IDS is not updated, so syncNearby
     * may send the same face again as an add.
     */
    private static void broadcastAddTo(ServerLevel level, SlippageFace face) {
        forNearbyPlayers(level, face.pos(), player -> DreamshiftNetwork.sendSlippageAddOrUpdate(player, face));
    }

    private static void broadcastUpdateTo(ServerLevel level, SlippageFace face) {
        forNearbyPlayers(level, face.pos(), player -> DreamshiftNetwork.sendSlippageAddOrUpdate(player, face));
    }

    /**
     * Removals go to every player in the level, whatever their distance. Pruning the synced set
     * stops syncNearby from sending a second remove for the same id.
     */
    private static void broadcastRemoveTo(ServerLevel level, UUID id) {
        for (ServerPlayer player : level.m_6907_()) {
            DreamshiftNetwork.sendSlippageRemove(player, id);
            Set<UUID> previous = LAST_SYNCED_FACE_IDS.get(player.m_20148_());
            if (previous != null) {
                previous.remove(id);
            }
        }
    }

    private static void clearPlayerSyncState(UUID playerId) {
        LAST_SYNCED_FACE_IDS.remove(playerId);
        LAST_SYNCED_DIMENSIONS.remove(playerId);
    }

    /**
     * The squared distance to the block center is compared with 80 squared, which is 6400.
     */
    private static void forNearbyPlayers(ServerLevel level, BlockPos pos, Consumer<ServerPlayer> action) {
        int rangeBlocks = 80;
        int rangeBlocksSqr = rangeBlocks * rangeBlocks;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= rangeBlocksSqr) {
                action.accept(player);
            }
        }
    }

    /**
     * The particle point sits 0.55 along the face direction from the block center, just outside
     * the block. Only WATCHED_SLIT and BREACHING make sound or particles.
     */
    private static void playStateChangeEffect(ServerLevel level, SlippageFace face) {
        double x = face.pos().m_123341_() + 0.5D + face.face().m_122429_() * 0.55D;
        double y = face.pos().m_123342_() + 0.5D + face.face().m_122430_() * 0.55D;
        double z = face.pos().m_123343_() + 0.5D + face.face().m_122431_() * 0.55D;

        switch (face.state()) {
            case WATCHED_SLIT -> {
                level.m_5594_(null, face.pos(), SoundEvents.f_144243_, SoundSource.BLOCKS, 0.25f, 0.55f);
                level.m_8767_(ParticleTypes.f_123762_, x, y, z, 2, 0.02, 0.02, 0.02, 0.0);
            }
            case BREACHING -> {
                level.m_5594_(null, face.pos(), SoundEvents.f_12444_, SoundSource.BLOCKS, 0.35f, 0.55f);
                level.m_8767_(ParticleTypes.f_123789_, x, y, z, 6, 0.05, 0.05, 0.05, 0.01);
            }
            default -> {
            }
        }
    }

    /**
     * The steps, in order: bind a target world, resolve it, skip for legacy runtimes, let the
     * session manager prepare, pick the destination dimension, build the destination, then create
     * the compat portal. Any early return leaves the face open, so ensurePortalOpen in the next
     * validation pass tries again.
     */
    private static void openPortal(ServerLevel level, SlippageFace face) {
        MinecraftServer server = level.m_7654_();
        // Rebinding changes only this local variable; the caller's reference keeps the old record
        // even though saved data has the new one.
        face = bindTargetWorldIfNeeded(level, face);
        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world == null) {
            Dreamshift.LOGGER.warn(
                    "Skipping slippage portal {}: no eligible Dreamspace world enabled (dreamspace.json).",
                    face.id());
            return;
        }

        if (!shouldUseSeamlessPortal(server)) {
            Dreamshift.LOGGER.debug(
                    "Skipping seamless slippage portal {} because the active runtime will use legacy slippage entry.",
                    face.id());
            return;
        }

        if (!DreamspaceSessionManager.prepareSlippagePortal(level, face, world)) {
            Dreamshift.LOGGER.debug("Dreamspace session not ready for portal {} — will retry on next validation pass.", face.id());
            return;
        }

        try {
            Optional<ResourceKey<Level>> sessionDestination = DreamspaceSessionManager.destinationDimensionForSlippage(face.id());
            // The session's dimension is preferred; otherwise it falls back to the per-slippage
            // instance key for the world.
            ResourceKey<Level> destinationDimension = sessionDestination.isPresent()
                    ? sessionDestination.get()
                    : DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id());
            final SlippageDestination destination;
            if (world.generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
                // Generated worlds need a context registered for the destination dimension. A
                // missing one throws here, and the catch below logs it.
                FamiliarBackroomsGenerator.GenerationContext context = FamiliarBackroomsGenerator.contextForDimension(destinationDimension)
                        .orElseThrow(() -> new IllegalStateException("Generated slippage context is missing for "
                                + destinationDimension.m_135782_()));
                destination = SlippageDestination.forGeneratedWorld(face, destinationDimension, level, context);
            } else {
                destination = SlippageDestination.forWorld(face, world, destinationDimension, server);
            }
            Dreamshift.LOGGER.info(
                    "Creating IP portal {} -> {} @ {}",
                    face.id(),
                    destination.destinationDimension().m_135782_(),
                    destination.destinationCenter());
            PortalCompatManager.get().createSlippagePortal(level, face, destination);
            Dreamshift.LOGGER.info("Registered SlippageFace {}", face.id());
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat createSlippagePortal threw for slippage {}.", face.id(), exception);
        }
    }

    /**
     * Saves and broadcasts the bound face so clients see the target id. When no world is eligible,
     * it returns the unbound face unchanged.
     */
    private static SlippageFace bindTargetWorldIfNeeded(ServerLevel level, SlippageFace face) {
        if (face.targetWorldId() != null) {
            return face;
        }

        Optional<DreamspaceWorld> world = DreamspaceWorldManager.selectForSlippage(level, face, null);
        if (world.isEmpty()) {
            return face;
        }

        SlippageFace updated = face.withTargetWorldId(world.get().id());
        SlippageSavedData.get(level).put(updated);
        broadcastUpdateTo(level, updated);
        Dreamshift.LOGGER.info("Bound slippage {} to Dreamspace world {}.", updated.id(), updated.targetWorldId());
        return updated;
    }

    /**
     * Only asks the compat layer to open a portal when seamless portals are in use, compat is
     * available and the portal is not already open. A failure is logged and does not stop the
     * validation pass.
     */
    private static void ensurePortalOpen(ServerLevel level, SlippageFace face) {
        try {
            DreamshiftPortalCompat compat = PortalCompatManager.get();
            if (shouldUseSeamlessPortal(level.m_7654_()) && compat.isAvailable() && !compat.isPortalOpen(face.id())) {
                openPortal(level, face);
            }
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn("Portal compat status check threw for slippage {}.", face.id(), exception);
        }
    }

    private static boolean shouldUseSeamlessPortal(MinecraftServer server) {
        return shouldUseSeamlessSlippagePortals(server);
    }

    /**
     * False for a null server or while faces are disabled. Otherwise compat must be available and
     * connected clients must not require suppression.
     */
    public static boolean shouldUseSeamlessSlippagePortals(MinecraftServer server) {
        if (server == null || !DreamshiftConfig.get().enableSlippageFaces) {
            return false;
        }

        return PortalCompatManager.get().isAvailable()
                && !SlippageClientCapabilities.shouldSuppressSeamlessSlippagePortals(server);
    }

    /**
     * A face with a target id resolves only to that world, or null if it is unknown, and never
     * falls back to the default.
     */
    private static DreamspaceWorld resolveWorldForSlippage(MinecraftServer server, SlippageFace face) {
        if (face.targetWorldId() != null) {
            return DreamspaceWorldManager.getWorld(server, face.targetWorldId()).orElse(null);
        }
        return DreamspaceWorldManager.getDefaultWorld(server).orElse(null);
    }

    /**
     * Checks the base dimension key of every known world, not per-slippage instance keys.
     */
    private static void cleanupDreamspacePortalStateIfUnused(MinecraftServer server, UUID ignoredOpenSlippageId) {
        for (ResourceLocation worldId : DreamspaceWorldManager.knownWorldIds()) {
            cleanupDreamspacePortalStateIfUnused(
                    server,
                    DreamspaceRegistry.dimensionKeyFor(worldId),
                    ignoredOpenSlippageId);
        }
    }

    /**
     * The destination is released only when no open face other than the ignored one still resolves
     * to it.
     */
    private static void cleanupDreamspacePortalStateIfUnused(
            MinecraftServer server,
            ResourceKey<Level> destination,
            UUID ignoredOpenSlippageId) {
        if (hasOpenSlippagePortalsToDimensionExcept(server, destination, ignoredOpenSlippageId)) {
            return;
        }

        try {
            PortalCompatManager.get().releaseSlippageDestination(destination);
        } catch (RuntimeException exception) {
            Dreamshift.LOGGER.warn(
                    "Portal compat destination release threw for {}.",
                    destination.m_135782_(),
                    exception);
        }
    }

    private static boolean hasOpenSlippagePortalsToDimensionExcept(
            MinecraftServer server,
            ResourceKey<Level> destination,
            UUID ignoredSlippageId
    ) {
        for (ServerLevel level : server.m_129785_()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() != SlippageState.PORTAL_OPEN || face.id().equals(ignoredSlippageId)) {
                    continue;
                }

                DreamspaceWorld world = resolveWorldForSlippage(server, face);
                if (world == null) {
                    continue;
                }

                if (destinationDimensionForSlippage(server, face).map(destination::equals).orElse(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries the session mapping first, then the instance key of the resolved world, then the
     * instance key built from the target id even when that world is unknown. The result is empty
     * only when there is no target and no default world.
     */
    private static Optional<ResourceKey<Level>> destinationDimensionForSlippage(
            MinecraftServer server,
            SlippageFace face
    ) {
        Optional<ResourceKey<Level>> sessionDimension = DreamspaceSessionManager.destinationDimensionForSlippage(face.id());
        if (sessionDimension.isPresent()) {
            return sessionDimension;
        }

        DreamspaceWorld world = resolveWorldForSlippage(server, face);
        if (world != null) {
            return Optional.of(DreamspaceRegistry.instanceDimensionKeyFor(world.id(), face.id()));
        }
        if (face.targetWorldId() != null) {
            return Optional.of(DreamspaceRegistry.instanceDimensionKeyFor(face.targetWorldId(), face.id()));
        }
        return Optional.empty();
    }

    private static boolean hasOpenDreamspaceSlippagePortalsExcept(MinecraftServer server, UUID ignoredSlippageId) {
        for (ServerLevel level : server.m_129785_()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() == SlippageState.PORTAL_OPEN && !face.id().equals(ignoredSlippageId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records where the player stood, which open face was nearest, and the origin level's game
     * time at that moment.
     */
    private record SlippagePortalContact(
            ResourceKey<Level> originDimension,
            UUID slippageId,
            long seenGameTime) {
    }

    /**
     * Runs on server start with a clean flag. When disabled it suspends at once; otherwise it
     * validates every level, which also retries open portals, and rebuilds no-clip data.
     */
    private static void initializeRuntimeState(MinecraftServer server) {
        runtimeSuspended = false;
        if (!DreamshiftConfig.get().enableSlippageFaces) {
            suspendRuntime(server);
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            validateLevel(level);
        }
        SlippageNoClip.rebuildServerLevels(server);
    }

    /**
     * Saved faces are kept; only runtime state, no-clip data and compat portals are torn down.
     * Each player gets an empty sync, and their sync state is cleared so the first sync after
     * resuming is full.
     */
    private static void suspendRuntime(MinecraftServer server) {
        runtimeSuspended = true;
        OPEN_PORTAL_DECAY_DEADLINES.clear();
        LAST_PORTAL_CONTACTS.clear();
        LAST_OBSERVED_PLAYER_DIMENSIONS.clear();
        SlippageNoClip.clearServer();

        for (ServerLevel level : server.m_129785_()) {
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                try {
                    PortalCompatManager.get().removeSlippagePortal(server, face.id());
                } catch (RuntimeException exception) {
                    Dreamshift.LOGGER.warn(
                            "Portal compat removal threw while suspending disabled slippage {}.",
                            face.id(),
                            exception);
                }
            }
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            DreamshiftNetwork.sendSlippageSync(player, player.m_284548_().m_46472_(), List.of());
            clearPlayerSyncState(player.m_20148_());
        }

        Dreamshift.LOGGER.info("Reality Slippages are disabled; suspended saved faces and open portals.");
    }

    /**
     * Validates first so invalid faces are gone before new deadlines are set. Each face still open
     * then gets a fresh 600-tick deadline, since suspension cleared them all, and players are
     * synced at once instead of waiting for the interval.
     */
    private static void resumeRuntime(MinecraftServer server) {
        runtimeSuspended = false;
        LAST_SYNCED_FACE_IDS.clear();
        LAST_SYNCED_DIMENSIONS.clear();

        for (ServerLevel level : server.m_129785_()) {
            validateLevel(level);
            for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
                if (face.state() == SlippageState.PORTAL_OPEN) {
                    scheduleOpenPortalDecay(level, face);
                }
            }
        }

        SlippageNoClip.rebuildServerLevels(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncNearby(player);
        }

        Dreamshift.LOGGER.info("Reality Slippages were re-enabled; restored saved runtime faces.");
    }
}
