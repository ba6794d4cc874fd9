/*
 * Catalogs Dreamspace world templates, picks one by weight for a slip or slippage, and installs it
 * into a per-dimension save folder, tracking each dimension's install, suspension and clear state
 * in static maps keyed by dimension. refresh rebuilds the catalog from dreamspace.json or
 * level.dat resources under dreamspaces/ plus subfolders of the game's custom_dreamspaces
 * directory, and parseWorld validates the JSON, including every encounter type. Packaged and
 * custom templates are copied file by file into region, poi and entities, while generated types
 * only clear those folders. When the target level is not yet live the install waits in
 * PENDING_INSTALLS until tick finishes it through finalizeInstall, which notifies the other
 * Dreamspace managers. The server tick also suspends vacant loaded Dreamspace levels and performs
 * clears requested through clearWhenVacant, and server stop wipes all of this state.
 */
package dev.dorrario.dreamshift.world;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounter;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceWorldManager {
    /**
     * Used only to read the metadata stream into a JsonElement tree; every field is then pulled
     * from that tree through GsonHelper, so Gson never binds JSON directly to classes here.
     */
    private static final Gson GSON = new Gson();
    /**
     * Resource folder scanned for packaged templates; a world's files live under
     * dreamspaces/<world path>/ in whatever namespace provides them, and the segment after
     * dreamspaces/ becomes the world id's path.
     */
    private static final String DIRECTORY = "dreamspaces";
    /**
     * Folder under the game directory holding custom templates, one subfolder per world; it is
     * created at init and again before each custom scan.
     */
    private static final String CUSTOM_DIRECTORY = "custom_dreamspaces";
    private static final String METADATA_FILE = "dreamspace.json";
    /**
     * A bare level.dat is enough for a packaged template to be discovered with default settings,
     * and in a custom folder it supplies the spawn position.
     */
    private static final String LEVEL_FILE = "level.dat";
    /**
     * Only these three subfolders are copied on install and emptied on clear; everything else in a
     * destination folder, including level data, is left untouched.
     */
    private static final String REGION_DIRECTORY = "region";
    private static final String POI_DIRECTORY = "poi";
    private static final String ENTITIES_DIRECTORY = "entities";
    /**
     * Added to the current clock reading (server.m_129783_().m_46467_(), the clock every deadline
     * in this class uses) by deferSuspensionAfterExit; suspendDimension refuses to act until that
     * reading is reached.
     */
    public static final int POST_EXIT_SUSPEND_DELAY_TICKS = 40;
    /**
     * finalizeInstall sets the portal sync deadline this far ahead of the clock;
     * isReadyForPortalSync and isPortalSyncPending compare against it.
     */
    public static final int POST_EXPOSURE_PORTAL_SYNC_DELAY_TICKS = 5;
    /**
     * tickPendingInstalls fails an install once more than this many clock units have passed since
     * it was first queued, counted from the original start and not from the latest phase change.
     */
    public static final int INSTALL_TIMEOUT_TICKS = 600;

    /**
     * Immutable snapshot from the last refresh, replaced whole rather than mutated, so a set
     * returned earlier by knownWorldIds keeps showing the old snapshot after a refresh.
     */
    private static Map<ResourceLocation, DreamspaceWorld> worlds = Map.of();
    /**
     * Registered source folder for each custom world id, written during discover; customWorldRoot
     * refuses any id that has no entry here, so custom installs depend on the last scan.
     */
    private static Map<ResourceLocation, Path> customWorldRoots = Map.of();
    /**
     * Resource manager the snapshot was built from; refresh compares it by identity with the
     * server's current one to decide whether a rescan is needed.
     */
    private static ResourceManager cachedResourceManager = null;
    /**
     * Dimensions waiting to be cleared once vacant; only TRUE is ever stored, and
     * clearDreamspaceContent removes the entry as its first step whenever it runs.
     */
    private static final Map<ResourceKey<Level>, Boolean> clearPendingByDimension = new HashMap<>();
    /**
     * Earliest clock reading at which suspendDimension may unload each dimension; written by
     * deferSuspensionAfterExit and removed when the dimension is suspended or cleared.
     */
    private static final Map<ResourceKey<Level>, Long> SUSPEND_NOT_BEFORE = new HashMap<>();
    /**
     * Deadline per dimension, set by finalizeInstall, before which portal sync is reported as not
     * ready; isReadyForPortalSync deletes it once passed.
     */
    private static final Map<ResourceKey<Level>, Long> PORTAL_SYNC_NOT_BEFORE = new HashMap<>();
    /**
     * Installs waiting for dimension exposure or for familiar generation batches; an entry makes
     * isInstallInProgress true and tickPendingInstalls advances it every tick until it finalizes
     * or fails.
     */
    private static final Map<ResourceKey<Level>, PendingInstall> PENDING_INSTALLS = new HashMap<>();
    /**
     * Dimensions whose queued install failed or timed out inside tickPendingInstalls;
     * consumeInstallFailure reads and clears the flag, and starting a new install clears it too.
     */
    private static final Set<ResourceKey<Level>> FAILED_INSTALLS = new HashSet<>();

    /**
     * All members are static, so the class is never instantiated and its state lives as long as
     * the mod is loaded, reset on server stop.
     */
    private DreamspaceWorldManager() {
    }

    /**
     * Must run once at mod setup. It makes sure the custom folder exists, hooks tick after every
     * server tick, refreshes the catalog when a server starts, and on stop empties every static
     * map and cached reference so no dimension state carries into the next server in the same
     * process.
     */
    public static void init() {
        ensureCustomDirectory();
        TickEvent.SERVER_POST.register(DreamspaceWorldManager::tick);
        LifecycleEvent.SERVER_STARTED.register(DreamspaceWorldManager::refresh);
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            clearPendingByDimension.clear();
            SUSPEND_NOT_BEFORE.clear();
            PORTAL_SYNC_NOT_BEFORE.clear();
            PENDING_INSTALLS.clear();
            FAILED_INSTALLS.clear();
            cachedResourceManager = null;
            worlds = Map.of();
            customWorldRoots = Map.of();
            // Generator contexts and dynamic dimension state are reset alongside, since any
            // pending install that referred to them was just dropped with PENDING_INSTALLS.
            FamiliarBackroomsGenerator.clearAll();
            DreamspaceDynamicDimensions.reset();
        });
    }

    /**
     * True from the moment an install is queued until tickPendingInstalls finalizes, fails or
     * times it out, or until cancelPendingInstall or a clear drops it.
     */
    public static boolean isInstallInProgress(ResourceKey<Level> dimension) {
        return PENDING_INSTALLS.containsKey(dimension);
    }

    /** Returns whether an install for the dimension failed, clearing that failure flag. */
    public static boolean consumeInstallFailure(ResourceKey<Level> dimension) {
        // Set.remove reports whether the flag was present, so a second call returns false until
        // another failure is recorded for the dimension.
        return FAILED_INSTALLS.remove(dimension);
    }

    /**
     * Returns true once the clock reaches the deadline from finalizeInstall and then drops the
     * entry, so later calls return true without a comparison. Example: finalized at 200 gives a
     * deadline of 205; a call at 204 returns false and a call at 205 returns true and removes it.
     */
    public static boolean isReadyForPortalSync(MinecraftServer server, ResourceKey<Level> dimension) {
        Long notBefore = PORTAL_SYNC_NOT_BEFORE.get(dimension);
        if (notBefore == null) {
            return true;
        }
        if (server.m_129783_().m_46467_() < notBefore) {
            return false;
        }
        PORTAL_SYNC_NOT_BEFORE.remove(dimension);
        return true;
    }

    /**
     * Same deadline test as isReadyForPortalSync but read-only: it never removes the entry, and a
     * missing entry means nothing is pending.
     */
    public static boolean isPortalSyncPending(MinecraftServer server, ResourceKey<Level> dimension) {
        Long notBefore = PORTAL_SYNC_NOT_BEFORE.get(dimension);
        return notBefore != null && server.m_129783_().m_46467_() < notBefore;
    }

    /**
     * Drops in-memory install bookkeeping only; files already copied or deleted stay as they are
     * on disk, and no familiar generation context is released by this method.
     */
    public static void cancelPendingInstall(ResourceKey<Level> dimension) {
        PENDING_INSTALLS.remove(dimension);
        FAILED_INSTALLS.remove(dimension);
        PORTAL_SYNC_NOT_BEFORE.remove(dimension);
    }

    /**
     * Math::max in merge keeps whichever deadline is later, so a second exit cannot shorten a wait
     * already in place: an entry of 150 stays 150 when a new call computes 140, and becomes 160 if
     * the new call computes 160.
     */
    public static void deferSuspensionAfterExit(MinecraftServer server, ResourceKey<Level> dimension) {
        long notBefore = server.m_129783_().m_46467_() + POST_EXIT_SUSPEND_DELAY_TICKS;
        SUSPEND_NOT_BEFORE.merge(dimension, notBefore, Math::max);
    }

    /**
     * Unloads a vacant Dreamspace level while keeping its files on disk. Each guard returns early
     * and leaves the level loaded: a positive m_6846_().m_11309_() count, an unexpired deferral, a
     * queued install, a reset block, an open slippage in runtime or saved state, or a pending
     * transaction.
     */
    public static void suspendDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        if (server.m_6846_().m_11309_() > 0) {
            return;
        }
        Long notBefore = SUSPEND_NOT_BEFORE.get(dimension);
        if (notBefore != null && server.m_129783_().m_46467_() < notBefore) {
            return;
        }
        if (isInstallInProgress(dimension)
                || DreamspaceRuntimeManager.isResetBlocked(dimension)
                || DreamspaceRuntimeManager.hasOpenSlippageTo(dimension)
                || SlippageManager.hasOpenSlippageToDimension(server, dimension)
                || DreamspaceRuntimeManager.hasPendingTransaction(dimension)) {
            return;
        }
        ServerLevel dreamspace = server.m_129880_(dimension);
        // A null level is already unloaded and needs no work; the direct scan of players is
        // applied here in addition to the runtime guards above.
        if (dreamspace != null && !hasPlayersInDimension(server, dimension)) {
            Dreamshift.LOGGER.info("Suspending vacant Dreamspace {} (unloading level, retaining disk).", dimension.m_135782_());
            // The deferral is dropped, portals are told the world is cleared and storage is
            // flushed before the level is removed, so the flush always precedes the unload.
            SUSPEND_NOT_BEFORE.remove(dimension);
            DreamspaceAuthoredPortalManager.onWorldCleared(server, dimension);
            DreamspaceStorageFlusher.flushBeforeWorldDataReplace(dreamspace);
            DreamspaceDynamicDimensions.removeIfLoaded(dreamspace);
        }
    }

    /**
     * Reads the current snapshot without refreshing, so it returns false for every id until the
     * first refresh has run.
     */
    public static boolean isKnownWorld(ResourceLocation worldId) {
        return worlds.containsKey(worldId);
    }

    /**
     * Unmodifiable, unsorted view of the current snapshot's keys with no refresh; getWorldIds is
     * the refreshed, sorted alternative.
     */
    public static Set<ResourceLocation> knownWorldIds() {
        return worlds.keySet();
    }

    /**
     * Game folder plus custom_dreamspaces, normalized so the startsWith checks in customWorldRoot
     * compare normalized paths on both sides.
     */
    public static Path customDreamspaceDirectory() {
        return Platform.getGameFolder().resolve(CUSTOM_DIRECTORY).normalize();
    }

    /**
     * Packaged templates only, with no exclusion and no visit preference.
     */
    public static Optional<DreamspaceWorld> getDefaultWorld(MinecraftServer server) {
        return selectPackaged(server, null);
    }

    /**
     * excludeWorldId is avoided when any other packaged world qualifies; if it is the only one,
     * selectWeighted falls back to including it.
     */
    public static Optional<DreamspaceWorld> getDefaultWorld(MinecraftServer server, ResourceLocation excludeWorldId) {
        return selectPackaged(server, excludeWorldId);
    }

    /**
     * Familiar generated worlds join the pool only when the generator judges the player eligible
     * for this slip reason; the player's id also steers the draw toward worlds they have visited
     * least.
     */
    public static Optional<DreamspaceWorld> selectForOrdinarySlip(
        ServerPlayer player,
        SlipReason reason,
        ResourceLocation excludeWorldId
    ) {
        boolean generatedEligible = FamiliarBackroomsGenerator.isEligible(player, reason);
        return selectWeighted(player.m_20194_(), player.m_20148_(), excludeWorldId,
            world -> isOrdinaryOrSlippageSelectable(world.generationType(), generatedEligible));
    }

    /**
     * Without a preference player the visit-count step in selectWeighted is skipped and the draw
     * runs over every qualifying packaged world.
     */
    public static Optional<DreamspaceWorld> selectPackaged(MinecraftServer server, ResourceLocation excludeWorldId) {
        return selectWeighted(server, null, excludeWorldId,
            world -> world.generationType() == DreamspaceGenerationType.PACKAGED);
    }

    /**
     * Same packaged filter as the server overload, but with this player's visit counts applied
     * before the draw.
     */
    public static Optional<DreamspaceWorld> selectPackaged(ServerPlayer player, ResourceLocation excludeWorldId) {
        return selectWeighted(player.m_20194_(), player.m_20148_(), excludeWorldId,
            world -> world.generationType() == DreamspaceGenerationType.PACKAGED);
    }

    /**
     * Delegates with no preference player, so visit counts play no part.
     */
    public static Optional<DreamspaceWorld> selectForSlippage(
        ServerLevel source, SlippageFace face, ResourceLocation excludeWorldId
    ) {
        return selectForSlippage(source, face, excludeWorldId, null);
    }

    /**
     * Eligibility of familiar worlds is judged from the source level and slippage face rather than
     * a player, while preferencePlayerId, when given, still applies that player's visit counts.
     */
    public static Optional<DreamspaceWorld> selectForSlippage(
        ServerLevel source, SlippageFace face, ResourceLocation excludeWorldId, UUID preferencePlayerId
    ) {
        boolean generatedEligible = FamiliarBackroomsGenerator.isEligible(source, face);
        return selectWeighted(source.m_7654_(), preferencePlayerId, excludeWorldId,
            world -> isOrdinaryOrSlippageSelectable(world.generationType(), generatedEligible));
    }

    /**
     * Packaged and Pocket Horizon types always pass; familiar backrooms pass only when eligible;
     * any other generation type is never chosen for ordinary slips or slippages.
     */
    static boolean isOrdinaryOrSlippageSelectable(
        DreamspaceGenerationType generationType,
        boolean familiarBackroomsEligible
    ) {
        return generationType == DreamspaceGenerationType.PACKAGED
            || generationType == DreamspaceGenerationType.POCKET_HORIZON
            || (familiarBackroomsEligible
                && generationType == DreamspaceGenerationType.FAMILIAR_BACKROOMS);
    }

    /**
     * Refreshes the catalog, keeps enabled worlds with positive weight, no required item and a
     * passing filter, drops the excluded id, optionally reorders by visit counts, then draws one
     * world by weight.
     */
    private static Optional<DreamspaceWorld> selectWeighted(
        MinecraftServer server,
        UUID preferencePlayerId,
        ResourceLocation excludeWorldId,
        Predicate<DreamspaceWorld> filter
    ) {
        refresh(server);
        // A world with a requiredItem never appears here, and weight 0 keeps a world reachable by
        // id through getWorld while never drawing it.
        List<DreamspaceWorld> enabledWorlds = worlds.values().stream()
            .filter(DreamspaceWorld::enabled)
            .filter(world -> world.weight() > 0)
            .filter(world -> world.requiredItem().isEmpty())
            .filter(filter)
            .filter(world -> excludeWorldId == null || !excludeWorldId.equals(world.id()))
            .toList();
        // If excluding the current world empties the pool, the same filters run again without the
        // exclusion, so the current world is repeated rather than nothing being returned.
        if (enabledWorlds.isEmpty() && excludeWorldId != null) {
            enabledWorlds = worlds.values().stream()
                .filter(DreamspaceWorld::enabled)
                .filter(world -> world.weight() > 0)
                .filter(world -> world.requiredItem().isEmpty())
                .filter(filter)
                .toList();
        }
        // With a player, the candidate list becomes whatever preferLeastVisited returns for that
        // player's visit counts, and both the total and the draw below run over that returned
        // list.
        if (preferencePlayerId != null) {
            enabledWorlds = DreamspaceVisitPreference.preferLeastVisited(
                enabledWorlds,
                world -> FamiliarityTracker.dreamspaceVisits(
                    server, preferencePlayerId, world.id()
                )
            );
        }

        // An empty pool sums to zero and returns empty before any draw.
        int totalWeight = enabledWorlds.stream().mapToInt(DreamspaceWorld::weight).sum();
        if (totalWeight <= 0) {
            return Optional.empty();
        }

        // The loop treats selectedWeight as a position in [0, totalWeight) and subtracts weights
        // in list order until it goes negative. Example: weights 3 and 1 give a total of 4; values
        // 0 to 2 pick the first world and 3 picks the second.
        int selectedWeight = server.m_129783_().m_213780_().m_188503_(totalWeight);
        for (DreamspaceWorld world : enabledWorlds) {
            selectedWeight -= world.weight();
            if (selectedWeight < 0) {
                return Optional.of(world);
            }
        }

        // Reached only when selectedWeight is not below the summed weights.
        return Optional.empty();
    }

    /**
     * Refreshes only when the snapshot is empty. The dimension's remembered world id is looked up
     * in the snapshot; an id that is no longer known maps to null, which Optional.map turns into
     * empty.
     */
    public static Optional<DreamspaceWorld> getLoadedWorld(MinecraftServer server, ResourceKey<Level> dimension) {
        if (worlds.isEmpty()) {
            refresh(server);
        }
        return DreamspaceWorldMemory.get(server).loadedWorld(dimension)
            .map(worlds::get);
    }

    /**
     * Resolves the player's current dimension to a world id through the registry, then looks that
     * id up with a refresh; a non-Dreamspace dimension yields empty.
     */
    public static Optional<DreamspaceWorld> getLoadedWorldForPlayer(ServerPlayer player) {
        return DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_())
            .flatMap(id -> getWorld(player.m_20194_(), id));
    }

    /**
     * Refreshes first, so a resource reload is picked up before the lookup.
     */
    public static Optional<DreamspaceWorld> getWorld(MinecraftServer server, ResourceLocation id) {
        refresh(server);
        return Optional.ofNullable(worlds.get(id));
    }

    /**
     * Sorted by full string form, namespace first, so listings are stable between calls.
     */
    public static List<ResourceLocation> getWorldIds(MinecraftServer server) {
        refresh(server);
        return worlds.keySet().stream()
            .sorted(Comparator.comparing(ResourceLocation::toString))
            .toList();
    }

    /**
     * Installs into the world's own dimension key rather than an instance dimension.
     */
    public static boolean ensureInstalled(MinecraftServer server, DreamspaceWorld world) {
        return ensureInstalled(server, world, world.dimensionKey());
    }

    /**
     * Returns true only when the world is live in this dimension right now; false covers both
     * refusal and an install still queued, which callers tell apart through isInstallInProgress
     * and consumeInstallFailure. Checks run from cheapest to most invasive and end in
     * installWorld.
     */
    public static boolean ensureInstalled(MinecraftServer server, DreamspaceWorld world, ResourceKey<Level> dimension) {
        if (world.isGenerated()) {
            Dreamshift.LOGGER.error("Generated Dreamspace {} requires a familiar generation context; refusing packaged install.",
                world.id());
            return false;
        }
        if (isInstallComplete(server, dimension, world)) {
            return true;
        }
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            Dreamshift.LOGGER.warn("Dreamspace {} cannot be installed yet because a reset is in progress.", dimension.m_135782_());
            return false;
        }
        // Passing true lets a saved slippage or a pending transaction proceed, while tracked
        // players and tracked slippages still block.
        if (!isReadyForReplacement(server, dimension, true)) {
            Dreamshift.LOGGER.warn("Dreamspace {} cannot be installed yet because it is still active.", dimension.m_135782_());
            return false;
        }
        return installWorld(server, dimension, world);
    }

    /**
     * Familiar backrooms only; the context describes what to generate from. A fresh start always
     * returns false, because generation runs in batches inside tickPendingInstalls.
     */
    public static boolean ensureGeneratedInstalled(
        MinecraftServer server,
        DreamspaceWorld world,
        ResourceKey<Level> dimension,
        FamiliarBackroomsGenerator.GenerationContext context
    ) {
        if (world.generationType() != DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            Dreamshift.LOGGER.error("Dreamspace {} is not a familiar generated world.", world.id());
            return false;
        }
        if (isInstallComplete(server, dimension, world)) {
            return true;
        }
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            return false;
        }
        if (!isReadyForReplacement(server, dimension, true)) {
            return false;
        }
        return installGeneratedWorld(server, dimension, world, context);
    }

    /**
     * Pocket Horizon counterpart of ensureGeneratedInstalled; a fresh start returns false and
     * prepareWorld runs later inside tickPendingInstalls.
     */
    public static boolean ensurePocketHorizonInstalled(
        MinecraftServer server,
        DreamspaceWorld world,
        ResourceKey<Level> dimension
    ) {
        if (world.generationType() != DreamspaceGenerationType.POCKET_HORIZON) {
            Dreamshift.LOGGER.error("Dreamspace {} is not a Pocket Horizon generated world.", world.id());
            return false;
        }
        if (isInstallComplete(server, dimension, world)) {
            return true;
        }
        if (DreamspaceRuntimeManager.isResetBlocked(dimension)) {
            return false;
        }
        if (!isReadyForReplacement(server, dimension, true)) {
            return false;
        }
        return installPocketHorizonWorld(server, dimension, world);
    }

    /**
     * Recopies a packaged or custom template over the dimension. Unlike ensureInstalled it
     * requires canReset and the strict readiness check, which also refuses saved slippages and
     * pending transactions, and it skips the already-installed and resume shortcuts.
     */
    public static boolean resetToTemplate(MinecraftServer server, ResourceKey<Level> dimension, ResourceLocation worldId) {
        if (!DreamspaceRuntimeManager.canReset(dimension)) {
            return false;
        }
        Optional<DreamspaceWorld> world = getWorld(server, worldId);
        if (world.isEmpty() || world.get().isGenerated()) {
            return false;
        }

        if (!isReadyForReplacement(server, dimension)) {
            return false;
        }

        Path destinationRoot = destinationRoot(server, dimension);
        Dreamshift.LOGGER.info("Reset Dreamspace {} folder at {}", dimension.m_135782_(), destinationRoot);
        // A queued install blocks the reset; this check follows the log call, so the log line can
        // appear for a reset that then returns false.
        if (isInstallInProgress(dimension)) {
            return false;
        }
        // Goes straight to startInstall, so a reset copies fresh template files even when the same
        // world is already loaded there.
        return startInstall(server, dimension, world.get());
    }

    /**
     * Cancels queued work for the dimension, then empties its region, poi and entities folders,
     * but only when any live level has no players, no loaded chunks and idle IO workers. Returns
     * false when deferred or when deletion throws.
     */
    public static boolean clearDreamspaceContent(MinecraftServer server, ResourceKey<Level> dimension) {
        // The clearWhenVacant request and any suspension deferral are dropped before the vacancy
        // check below.
        clearPendingByDimension.remove(dimension);
        SUSPEND_NOT_BEFORE.remove(dimension);
        cancelPendingInstall(dimension);
        // Frees any familiar generation context bound to this dimension, so a later generated
        // install binds its context anew.
        FamiliarBackroomsGenerator.releaseDimension(dimension);
        ServerLevel dreamspace = server.m_129880_(dimension);
        if (dreamspace != null) {
            // Only live-level readiness is judged here; the runtime reference checks that
            // isReadyForReplacement adds are not applied.
            boolean actualPlayers = hasPlayersInDimension(server, dimension);
            int loadedChunks = dreamspace.m_7726_().m_8482_();
            boolean ioWorkersIdle = DreamspaceStorageFlusher.areIoWorkersIdle(dreamspace);
            if (!liveLevelAllowsReplacement(actualPlayers, loadedChunks, ioWorkersIdle)) {
                Dreamshift.LOGGER.debug(
                    "Deferring Dreamspace {} content clear until its live level is vacant and idle.",
                    dimension.m_135782_()
                );
                return false;
            }
            // Flush the live level's storage before replacing its files on disk.
            DreamspaceStorageFlusher.flushBeforeWorldDataReplace(dreamspace);
        }

        Path destinationRoot = destinationRoot(server, dimension);
        try {
            // Only the three content folders are emptied; level data and other files in the
            // dimension folder remain.
            clearDreamspaceContent(destinationRoot);
            if (dreamspace != null) {
                // Invalidation follows deletion, the same flush-before and invalidate-after
                // pairing used around every file replacement in this class.
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(dreamspace);
            }
            // Forgets which world was installed, so isInstallComplete and getLoadedWorld find
            // nothing recorded for the dimension afterwards.
            DreamspaceWorldMemory.get(server).clearLoaded(dimension);
            DreamspaceAuthoredPortalManager.onWorldCleared(server, dimension);
            DreamspaceEnvironmentManager.onWorldCleared(server, dimension);
            Dreamshift.LOGGER.info("Cleared Dreamspace {} content in {}.", dimension.m_135782_(), destinationRoot);
            return true;
        } catch (IOException exception) {
            // The clear may have deleted some files before failing; drop retained level storage anyway.
            if (dreamspace != null) {
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(dreamspace);
            }
            Dreamshift.LOGGER.error("Failed to clear Dreamspace {} content in {}.", dimension.m_135782_(), destinationRoot, exception);
            return false;
        }
    }

    /**
     * Clears a vacant dimension unless progress preservation applies to it; even then the clear
     * may defer on a busy live level and return false.
     */
    public static boolean retireVacantWorld(MinecraftServer server, ResourceKey<Level> dimension) {
        if (shouldPreserveDreamspaceProgress(dimension)) {
            return false;
        }
        if (!clearDreamspaceContent(server, dimension)) {
            return false;
        }

        Dreamshift.LOGGER.info("Retired and cleared vacant Dreamspace {}.", dimension.m_135782_());
        return true;
    }

    /**
     * Marks the dimension and runs a full tick at once, so a dimension that is already ready is
     * cleared immediately and otherwise every later tick retries. That call also advances pending
     * installs and vacancy suspension outside the normal server tick.
     */
    public static void clearWhenVacant(MinecraftServer server, ResourceKey<Level> dimension) {
        clearPendingByDimension.put(dimension, true);
        tick(server);
    }

    /**
     * Strict form: saved slippages and pending transactions also block replacement.
     */
    public static boolean isReadyForReplacement(MinecraftServer server, ResourceKey<Level> dimension) {
        return isReadyForReplacement(server, dimension, false);
    }

    /**
     * Runtime references are checked first; with no live level the files may be replaced,
     * otherwise the live level must be vacant, hold no loaded chunks and have idle IO workers.
     */
    private static boolean isReadyForReplacement(
        MinecraftServer server,
        ResourceKey<Level> dimension,
        boolean allowCurrentOpenTransaction
    ) {
        boolean trackedPlayers = DreamspaceRuntimeManager.hasPlayersInside(dimension);
        boolean trackedSlippages = DreamspaceRuntimeManager.hasOpenSlippageTo(dimension);
        boolean savedSlippages = SlippageManager.hasOpenSlippageToDimension(server, dimension);
        boolean pendingTransaction = DreamspaceRuntimeManager.hasPendingTransaction(dimension);
        if (!runtimeReferencesAllowReplacement(
            trackedPlayers,
            trackedSlippages,
            savedSlippages,
            pendingTransaction,
            allowCurrentOpenTransaction
        )) {
            return false;
        }
        ServerLevel dreamspace = server.m_129880_(dimension);
        if (dreamspace == null) {
            return true;
        }
        boolean actualPlayers = hasPlayersInDimension(server, dimension);
        int loadedChunks = dreamspace.m_7726_().m_8482_();
        boolean ioWorkersIdle = DreamspaceStorageFlusher.areIoWorkersIdle(dreamspace);
        return liveLevelAllowsReplacement(actualPlayers, loadedChunks, ioWorkersIdle);
    }

    /**
     * Tracked players and tracked slippages always block replacement; saved slippages and pending
     * transactions block it unless the current open transaction is allowed.
     */
    static boolean runtimeReferencesAllowReplacement(
        boolean trackedPlayers,
        boolean trackedSlippages,
        boolean savedSlippages,
        boolean pendingTransaction,
        boolean allowCurrentOpenTransaction
    ) {
        // Example: no tracked players or slippages, plus one saved slippage and one pending
        // transaction, returns true when allowCurrentOpenTransaction is set and false otherwise.
        return !trackedPlayers
            && !trackedSlippages
            && (allowCurrentOpenTransaction || !savedSlippages)
            && (allowCurrentOpenTransaction || !pendingTransaction);
    }

    /**
     * A live level may be replaced only when it has no players, no loaded chunks and idle storage IO workers.
     */
    static boolean liveLevelAllowsReplacement(
        boolean actualPlayers,
        int loadedChunks,
        boolean ioWorkersIdle
    ) {
        // Example: no players and idle IO but one loaded chunk returns false, so replacement waits
        // until the loadedChunks count reaches zero.
        return !actualPlayers && loadedChunks == 0 && ioWorkersIdle;
    }

    /**
     * Uses only runtime tracker state; unlike isReadyForReplacement it ignores saved slippages and
     * whether a level is loaded.
     */
    public static boolean isDimensionOccupiedOnDisk(ResourceKey<Level> dimension) {
        return DreamspaceRuntimeManager.hasPlayersInside(dimension)
            || DreamspaceRuntimeManager.hasOpenSlippageTo(dimension)
            || DreamspaceRuntimeManager.hasPendingTransaction(dimension);
    }

    /**
     * Rescans only when the server's resource manager instance changed or the snapshot is empty,
     * so with no templates at all every call rescans.
     */
    private static void refresh(MinecraftServer server) {
        ResourceManager resourceManager = server.m_177941_();
        if (resourceManager == cachedResourceManager && !worlds.isEmpty()) {
            return;
        }

        Map<ResourceLocation, DreamspaceWorld> discoveredWorlds = discover(resourceManager);
        // Map.copyOf makes the snapshot unmodifiable and does not keep discovery order; the
        // ordered key set from the LinkedHashMap is what world memory receives.
        worlds = Map.copyOf(discoveredWorlds);
        cachedResourceManager = resourceManager;
        DreamspaceWorldMemory.get(server).setDiscovered(discoveredWorlds.keySet());
    }

    /**
     * Runs after every server tick: advances queued installs first, then suspends vacant levels,
     * then performs requested clears that have become ready.
     */
    private static void tick(MinecraftServer server) {
        tickPendingInstalls(server);
        tickVacantLoadedDimensions(server);
        // Iterates a copy because clearDreamspaceContent removes entries from this map during the
        // loop.
        for (Map.Entry<ResourceKey<Level>, Boolean> entry : new HashMap<>(clearPendingByDimension).entrySet()) {
            ResourceKey<Level> dimension = entry.getKey();
            boolean pendingClear = Boolean.TRUE.equals(entry.getValue());
            if (!pendingClear) {
                continue;
            }

            // The strict readiness check applies, so a saved slippage or pending transaction keeps
            // the request waiting for a later tick.
            if (isReadyForReplacement(server, dimension)) {
                clearDreamspaceContent(server, dimension);
            }
        }
    }

    /**
     * Advances each queued install by one step per tick. Finished or failed entries are removed
     * through the iterator; put on an existing key only replaces its value, which a HashMap
     * iterator tolerates without a concurrent modification error.
     */
    private static void tickPendingInstalls(MinecraftServer server) {
        if (PENDING_INSTALLS.isEmpty()) {
            return;
        }

        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<ResourceKey<Level>, PendingInstall>> iterator = PENDING_INSTALLS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ResourceKey<Level> dimension = entry.getKey();
            PendingInstall pending = entry.getValue();

            // Timeout counts from the first queueing. Example: started at 1000, a reading of 1600
            // gives 600, which is not above 600, so it continues; 1601 fails it and marks any
            // generation context failed.
            if (now - pending.startedGameTime() > INSTALL_TIMEOUT_TICKS) {
                iterator.remove();
                FAILED_INSTALLS.add(dimension);
                if (pending.generationContextId() != null) {
                    FamiliarBackroomsGenerator.markFailed(pending.generationContextId());
                }
                Dreamshift.LOGGER.error(
                    "Dreamspace {} install timed out after {} ticks in phase {} ({} exposure attempts).",
                    dimension.m_135782_(),
                    now - pending.startedGameTime(),
                    pending.phase(),
                    pending.dimensionExposeAttempts()
                );
                continue;
            }

            // getWorld refreshes, so a template that disappeared in a resource reload aborts the
            // install instead of finalizing with stale data.
            Optional<DreamspaceWorld> world = getWorld(server, pending.worldId());
            if (world.isEmpty()) {
                iterator.remove();
                FAILED_INSTALLS.add(dimension);
                if (pending.generationContextId() != null) {
                    FamiliarBackroomsGenerator.markFailed(pending.generationContextId());
                }
                Dreamshift.LOGGER.error(
                    "Dreamspace {} install aborted because template {} is no longer available.",
                    dimension.m_135782_(),
                    pending.worldId()
                );
                continue;
            }

            // Still no live level: exposure is requested again on every tick and the attempt
            // counter rises, while the original start time is kept so the timeout still applies.
            ServerLevel level = server.m_129880_(dimension);
            if (level == null) {
                Dreamshift.LOGGER.info(
                    "Dreamspace {} install phase: awaiting dimension exposure (attempt {})",
                    dimension.m_135782_(),
                    pending.dimensionExposeAttempts() + 1
                );
                DreamspaceDynamicDimensions.requestExposure(server, dimension);
                PENDING_INSTALLS.put(
                    dimension,
                    new PendingInstall(
                        pending.worldId(),
                        InstallPhase.AWAITING_DIMENSION,
                        pending.startedGameTime(),
                        pending.dimensionExposeAttempts() + 1,
                        pending.generationContextId()
                    )
                );
                continue;
            }

            // Familiar installs generate in batches; FAILED ends the install, IN_PROGRESS records
            // the GENERATING phase and waits for the next tick, and any other step falls through
            // to finalize.
            if (pending.generationContextId() != null) {
                FamiliarBackroomsGenerator.GenerationStep step = FamiliarBackroomsGenerator.generateBatch(
                    level,
                    pending.generationContextId()
                );
                if (step == FamiliarBackroomsGenerator.GenerationStep.FAILED) {
                    iterator.remove();
                    FAILED_INSTALLS.add(dimension);
                    continue;
                }
                if (step == FamiliarBackroomsGenerator.GenerationStep.IN_PROGRESS) {
                    PENDING_INSTALLS.put(dimension, new PendingInstall(
                        pending.worldId(),
                        InstallPhase.GENERATING,
                        pending.startedGameTime(),
                        pending.dimensionExposeAttempts(),
                        pending.generationContextId()
                    ));
                    continue;
                }
            } else if (world.get().generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
                iterator.remove();
                FAILED_INSTALLS.add(dimension);
                Dreamshift.LOGGER.error("Familiar Backrooms install {} lost its generation context.",
                    dimension.m_135782_());
                continue;
            } else if (world.get().generationType() == DreamspaceGenerationType.POCKET_HORIZON) {
                PocketHorizonGenerator.prepareWorld(level);
            }

            // Removed before finalizeInstall so isInstallInProgress is already false while the
            // other managers react to the install.
            iterator.remove();
            finalizeInstall(server, dimension, world.get(), level);
        }
    }

    /**
     * Tries, in order: already installed, resuming saved content, refusing while any install is
     * queued, then a fresh copy through startInstall.
     */
    private static boolean installWorld(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
        if (world.isGenerated()) {
            return false;
        }
        if (isInstallComplete(server, dimension, world)) {
            return true;
        }

        if (canResumeSavedInstall(server, dimension, world)) {
            return resumeSavedInstall(server, dimension, world);
        }

        PendingInstall pending = PENDING_INSTALLS.get(dimension);
        // A queued install for the same world also returns false; the tick loop finishes it, while
        // a different world only adds the warning.
        if (pending != null) {
            if (!pending.worldId().equals(world.id())) {
                Dreamshift.LOGGER.warn(
                    "Dreamspace {} install already pending for {}; refusing conflicting install for {}.",
                    dimension.m_135782_(),
                    pending.worldId(),
                    world.id()
                );
                return false;
            }
            return false;
        }

        return startInstall(server, dimension, world);
    }

    /**
     * Resume applies only when preservation is on for the dimension and world memory already
     * records this same world there, so existing disk content is reused instead of recopied.
     */
    private static boolean canResumeSavedInstall(
        MinecraftServer server,
        ResourceKey<Level> dimension,
        DreamspaceWorld requestedWorld
    ) {
        return shouldPreserveDreamspaceProgress(dimension)
            && getLoadedWorld(server, dimension).map(world -> world.id().equals(requestedWorld.id())).orElse(false);
    }

    /**
     * Touches no files: finalizes at once with a live level, otherwise queues an exposure request
     * and finalizes only if the level appears during this call.
     */
    private static boolean resumeSavedInstall(
        MinecraftServer server,
        ResourceKey<Level> dimension,
        DreamspaceWorld requestedWorld
    ) {
        PendingInstall pending = PENDING_INSTALLS.get(dimension);
        if (pending != null) {
            if (!pending.worldId().equals(requestedWorld.id())) {
                Dreamshift.LOGGER.warn(
                    "Dreamspace {} resume already pending for {}; refusing conflicting install for {}.",
                    dimension.m_135782_(),
                    pending.worldId(),
                    requestedWorld.id()
                );
            }
            return false;
        }

        ServerLevel dreamspace = server.m_129880_(dimension);
        if (dreamspace != null) {
            return finalizeInstall(server, dimension, requestedWorld, dreamspace);
        }
        // A shared legacy dimension without a live level is not exposed here, so the resume
        // returns false.
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.m_135782_())) {
            return false;
        }

        // Queued before exposure is requested so the tick loop can finish the install if exposure
        // completes later.
        long startedGameTime = server.m_129783_().m_46467_();
        PENDING_INSTALLS.put(dimension, new PendingInstall(
            requestedWorld.id(),
            InstallPhase.AWAITING_DIMENSION,
            startedGameTime,
            0,
            null
        ));
        Dreamshift.LOGGER.info(
            "Dreamspace {} install phase: reusing saved content for {}",
            dimension.m_135782_(),
            requestedWorld.id()
        );
        DreamspaceDynamicDimensions.requestExposure(server, dimension);

        // Finish at once if the level was exposed synchronously; otherwise the tick loop picks up the pending entry.
        dreamspace = server.m_129880_(dimension);
        if (dreamspace == null) {
            return false;
        }
        // Removed before finalizing so the tick loop does not finalize the same install a second
        // time.
        PENDING_INSTALLS.remove(dimension);
        return finalizeInstall(server, dimension, requestedWorld, dreamspace);
    }

    /**
     * Preservation follows the config flag, and instance dimensions are excluded from it.
     */
    private static boolean shouldPreserveDreamspaceProgress(ResourceKey<Level> dimension) {
        return DreamshiftConfig.get().preventDreamspacesFromResetting
            && !DreamspaceRegistry.isInstanceDimension(dimension);
    }

    /**
     * Suspends loaded Dreamspace levels with no users, but only while m_6846_().m_11309_() is
     * zero, the same guard suspendDimension applies on its own.
     */
    private static void tickVacantLoadedDimensions(MinecraftServer server) {
        if (server.m_6846_().m_11309_() > 0) {
            return;
        }
        // Copies the server's levels first so that suspendDimension, which may unload a level,
        // never alters the collection being looped over.
        List<ServerLevel> loadedLevels = new ArrayList<>();
        server.m_129785_().forEach(loadedLevels::add);
        for (ServerLevel level : loadedLevels) {
            var dimension = level.m_46472_();
            if (!DreamspaceRegistry.isDreamspaceDimension(dimension)) {
                continue;
            }
            // Shared legacy levels are never suspended here.
            if (DreamspaceDimensions.isLegacySharedDimension(
                dimension.m_135782_()
            )) {
                continue;
            }
            // Session references and a direct player scan are checked here on top of
            // suspendDimension's own guards.
            if (isInstallInProgress(dimension)
                    || DreamspaceRuntimeManager.isResetBlocked(dimension)
                    || DreamspaceSessionManager.hasSessionReference(dimension)
                    || hasPlayersInDimension(server, dimension)) {
                continue;
            }
            suspendDimension(server, dimension);
        }
    }

    /**
     * Complete means a live level exists and world memory records this same world id for the
     * dimension; copied files without a live level do not count.
     */
    private static boolean isInstallComplete(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
        ServerLevel dreamspace = server.m_129880_(dimension);
        if (dreamspace == null) {
            return false;
        }
        return getLoadedWorld(server, dimension)
            .map(installedWorld -> installedWorld.id().equals(world.id()))
            .orElse(false);
    }

    /**
     * Copies template files into the dimension folder. The live level must be idle and is flushed
     * before any delete; the template is checked for files before the destination is cleared, so a
     * missing template leaves old content; storage is invalidated after the copy whether it
     * succeeds, copies nothing or throws.
     */
    private static boolean startInstall(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
        // A new attempt clears the earlier failure flag so consumeInstallFailure reflects only
        // this attempt.
        FAILED_INSTALLS.remove(dimension);
        Dreamshift.LOGGER.info("Dreamspace {} install phase: begin template {}", dimension.m_135782_(), world.id());
        ServerLevel dreamspace = server.m_129880_(dimension);
        if (dreamspace != null) {
            // No pending entry is created when the live level is busy, so the caller must try
            // again later.
            if (!isReadyForReplacement(server, dimension, true)) {
                Dreamshift.LOGGER.info(
                    "Dreamspace {} install phase: waiting for its live level to become idle",
                    dimension.m_135782_()
                );
                return false;
            }
            Dreamshift.LOGGER.info("Dreamspace {} install phase: flush existing level", dimension.m_135782_());
            DreamspaceStorageFlusher.flushBeforeWorldDataReplace(dreamspace);
        }

        try {
            ResourceManager resourceManager = server.m_177941_();
            if (!hasImportableTemplateFiles(resourceManager, world.id())) {
                Dreamshift.LOGGER.warn("Dreamspace world {} has no importable chunk resources.", world.id());
                return false;
            }

            Path destinationRoot = destinationRoot(server, dimension);
            clearDreamspaceContent(destinationRoot);
            Dreamshift.LOGGER.info("Dreamspace {} install phase: cleared destination {}", dimension.m_135782_(), destinationRoot);
            // Custom worlds copy from their registered folder and all others from resources; both
            // return the number of files copied.
            int copiedFiles = isCustomWorld(world.id())
                ? copyCustomWorld(world.id(), destinationRoot)
                : copyPackagedWorld(resourceManager, world.id(), destinationRoot);
            if (copiedFiles == 0) {
                // The destination was already cleared, so drop retained storage instead of flushing it.
                if (dreamspace != null) {
                    DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(dreamspace);
                }
                Dreamshift.LOGGER.warn("Dreamspace world {} has no importable chunk resources.", world.id());
                return false;
            }
            Dreamshift.LOGGER.info(
                "Dreamspace {} install phase: copied {} template files into {}",
                dimension.m_135782_(),
                copiedFiles,
                destinationRoot
            );
            if (dreamspace != null) {
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(dreamspace);
            }
        } catch (IOException exception) {
            if (dreamspace != null) {
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(dreamspace);
            }
            Path destinationRoot = destinationRoot(server, dimension);
            Dreamshift.LOGGER.error("Failed to install Dreamspace world {} into {}.", world.id(), destinationRoot, exception);
            return false;
        }

        // The level may have appeared while files were copied; if so the install is finalized
        // immediately.
        dreamspace = server.m_129880_(dimension);
        if (dreamspace != null) {
            return finalizeInstall(server, dimension, world, dreamspace);
        }

        // Otherwise the install is queued with the current clock as its start, so the timeout also
        // covers waiting for exposure.
        long startedGameTime = server.m_129783_().m_46467_();
        PENDING_INSTALLS.put(dimension, new PendingInstall(
            world.id(),
            InstallPhase.AWAITING_DIMENSION,
            startedGameTime,
            0,
            null
        ));
        Dreamshift.LOGGER.info(
            "Dreamspace {} install phase: queued dynamic dimension exposure after file copy",
            dimension.m_135782_()
        );
        DreamspaceDynamicDimensions.requestExposure(server, dimension);

        // Finalize at once if the level was exposed synchronously; otherwise the tick loop finishes the install.
        dreamspace = server.m_129880_(dimension);
        if (dreamspace == null) {
            return false;
        }

        PENDING_INSTALLS.remove(dimension);
        return finalizeInstall(server, dimension, world, dreamspace);
    }

    /**
     * Returns true only for an already finished, matching install; every fresh start returns false
     * because generation runs inside tickPendingInstalls.
     */
    private static boolean installGeneratedWorld(
        MinecraftServer server,
        ResourceKey<Level> dimension,
        DreamspaceWorld world,
        FamiliarBackroomsGenerator.GenerationContext context
    ) {
        PendingInstall pending = PENDING_INSTALLS.get(dimension);
        // While any install is queued this answers true only for the same world and context with
        // the dimension already complete; any other queued install gives false and is left
        // undisturbed.
        if (pending != null) {
            return pending.worldId().equals(world.id())
                && context.id().equals(pending.generationContextId())
                && isInstallComplete(server, dimension, world);
        }

        // The context is bound before anything is deleted, so a bind failure leaves disk content
        // intact.
        if (!FamiliarBackroomsGenerator.bindDimension(context.id(), dimension)) {
            Dreamshift.LOGGER.error("Could not bind familiar context {} to {}.", context.id(), dimension.m_135782_());
            return false;
        }

        // An existing level must be idle, with the open-transaction allowance, and is flushed
        // before its content is deleted.
        ServerLevel existing = server.m_129880_(dimension);
        if (existing != null) {
            if (!isReadyForReplacement(server, dimension, true)) {
                return false;
            }
            DreamspaceStorageFlusher.flushBeforeWorldDataReplace(existing);
        }

        Path destination = destinationRoot(server, dimension);
        try {
            clearDreamspaceContent(destination);
            if (existing != null) {
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(existing);
            }
        } catch (IOException exception) {
            if (existing != null) {
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(existing);
            }
            Dreamshift.LOGGER.error("Failed to clear generated Dreamspace destination {} for context {}.",
                destination, context.id(), exception);
            return false;
        }

        // Nothing is copied; the folders are left empty for the generator to fill in batches once
        // the level is exposed.
        FAILED_INSTALLS.remove(dimension);
        long startedGameTime = server.m_129783_().m_46467_();
        PENDING_INSTALLS.put(dimension, new PendingInstall(
            world.id(),
            InstallPhase.AWAITING_DIMENSION,
            startedGameTime,
            0,
            context.id()
        ));
        Dreamshift.LOGGER.info(
            "Dreamspace {} install phase: begin familiar generation {} from {} chunk={}.",
            dimension.m_135782_(),
            context.id(),
            context.sourceDimension().m_135782_(),
            context.sourceCenterChunk()
        );
        // Always false here, even if exposure happens synchronously; the tick loop runs the
        // generator and finalizes.
        DreamspaceDynamicDimensions.requestExposure(server, dimension);
        return false;
    }

    /**
     * Same flow as installGeneratedWorld but without a context; prepareWorld runs in
     * tickPendingInstalls once the level is live.
     */
    private static boolean installPocketHorizonWorld(
        MinecraftServer server,
        ResourceKey<Level> dimension,
        DreamspaceWorld world
    ) {
        PendingInstall pending = PENDING_INSTALLS.get(dimension);
        if (pending != null) {
            return pending.worldId().equals(world.id()) && isInstallComplete(server, dimension, world);
        }
        ServerLevel existing = server.m_129880_(dimension);
        if (existing != null) {
            if (!isReadyForReplacement(server, dimension, true)) {
                return false;
            }
            DreamspaceStorageFlusher.flushBeforeWorldDataReplace(existing);
        }

        Path destination = destinationRoot(server, dimension);
        try {
            clearDreamspaceContent(destination);
            if (existing != null) {
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(existing);
            }
        } catch (IOException exception) {
            if (existing != null) {
                DreamspaceStorageFlusher.invalidateAfterWorldDataReplace(existing);
            }
            Dreamshift.LOGGER.error("Failed to clear Pocket Horizon destination {}.", destination, exception);
            return false;
        }

        FAILED_INSTALLS.remove(dimension);
        long startedGameTime = server.m_129783_().m_46467_();
        PENDING_INSTALLS.put(dimension, new PendingInstall(
            world.id(),
            InstallPhase.AWAITING_DIMENSION,
            startedGameTime,
            0,
            null
        ));
        Dreamshift.LOGGER.info("Dreamspace {} install phase: begin finite Pocket Horizon generation.",
            dimension.m_135782_());
        DreamspaceDynamicDimensions.requestExposure(server, dimension);
        return false;
    }

    /**
     * Records the world in world memory first, then notifies the map, environment, runtime,
     * still-life, observer and portal managers in that order, and finally starts the portal sync
     * delay. Always returns true.
     */
    private static boolean finalizeInstall(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world, ServerLevel dreamspace) {
        Dreamshift.LOGGER.info("Dreamspace {} install phase: finalize", dimension.m_135782_());
        DreamspaceWorldMemory.get(server).rememberLoaded(dimension, world.id());
        DreamspaceAuthoredMapManager.onWorldInstalled(server, dimension, world);
        DreamspaceEnvironmentManager.onWorldInstalled(server, dimension, world);
        DreamspaceRuntimeManager.onWorldInstalled(dimension, world.id());
        DreamspaceAuthoredStillLifeManager.onWorldInstalled(server, dimension, world);
        DreamspaceAuthoredObserverManager.onWorldInstalled(server, dimension, world);
        DreamspaceAuthoredPortalManager.onWorldInstalled(server, dimension, world);
        // Overwritten on every finalize, so a reinstall restarts the wait even if an older
        // deadline was still pending.
        PORTAL_SYNC_NOT_BEFORE.put(dimension, server.m_129783_().m_46467_() + POST_EXPOSURE_PORTAL_SYNC_DELAY_TICKS);
        Path destinationRoot = destinationRoot(server, dimension);
        Dreamshift.LOGGER.info("Installed Dreamspace {} from template {} in {}.", dimension.m_135782_(), world.id(), destinationRoot);
        return true;
    }

    /**
     * Scans the list from m_6846_().m_11314_() for a player whose level key equals the dimension,
     * independent of the runtime trackers.
     */
    public static boolean hasPlayersInDimension(MinecraftServer server, ResourceKey<Level> dimension) {
        return server.m_6846_().m_11314_().stream()
            .anyMatch(player -> dimension.equals(player.m_284548_().m_46472_()));
    }

    /**
     * Builds <save root>/dimensions/<namespace>/<path> from the key under the folder from
     * m_129843_; a key foo:bar resolves to dimensions/foo/bar.
     */
    public static Path destinationRoot(MinecraftServer server, ResourceKey<Level> dimension) {
        ResourceLocation location = dimension.m_135782_();
        return server.m_129843_(LevelResource.f_78182_)
            .resolve("dimensions")
            .resolve(location.m_135827_())
            .resolve(location.m_135815_())
            .normalize();
    }

    /**
     * Collects packaged templates from dreamspace.json or level.dat resources, then appends custom
     * folders, and as a side effect replaces customWorldRoots.
     */
    private static Map<ResourceLocation, DreamspaceWorld> discover(ResourceManager resourceManager) {
        Map<ResourceLocation, Resource> metadataResources = resourceManager.m_214159_(
            DIRECTORY,
            location -> isDreamspaceMetadata(location.m_135815_()) || isDreamspaceLevel(location.m_135815_())
        );
        Map<ResourceLocation, DreamspaceWorld> discoveredWorlds = new LinkedHashMap<>();

        // Sorting by full id makes discovery deterministic and places a world's dreamspace.json
        // before its level.dat, since d sorts before l, so the first usable entry per world wins.
        List<ResourceLocation> sortedIds = new ArrayList<>(metadataResources.keySet());
        sortedIds.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation resourceId : sortedIds) {
            Optional<ResourceLocation> worldId = worldIdFromResource(resourceId);
            // Later resources of a world already found are skipped. If dreamspace.json fails to
            // parse nothing is stored, so that world's level.dat, when present, then produces a
            // default world.
            if (worldId.isEmpty() || discoveredWorlds.containsKey(worldId.get())) {
                continue;
            }

            try {
                DreamspaceWorld world = isDreamspaceMetadata(resourceId.m_135815_())
                    ? parseWorld(worldId.get(), metadataResources.get(resourceId))
                    : defaultWorld(worldId.get());
                discoveredWorlds.put(world.id(), world);
            } catch (IOException | JsonParseException | IllegalArgumentException exception) {
                Dreamshift.LOGGER.error("Skipping invalid Dreamspace world metadata {}", resourceId, exception);
            }
        }
        // Custom worlds are added after this count is taken, so the difference gives the custom
        // count in the log.
        int packagedCount = discoveredWorlds.size();
        Map<ResourceLocation, Path> discoveredCustomRoots = new LinkedHashMap<>();
        discoverCustomWorlds(discoveredWorlds, discoveredCustomRoots);
        // Stored here, before refresh assigns the new snapshot, so customWorldRoot can resolve
        // roots for the worlds it is about to publish.
        customWorldRoots = Map.copyOf(discoveredCustomRoots);
        Dreamshift.LOGGER.info("Discovered {} Dreamspace world(s): {} packaged and {} custom.",
            discoveredWorlds.size(), packagedCount, discoveredWorlds.size() - packagedCount);

        return discoveredWorlds;
    }

    /**
     * Turns each real subfolder of the custom directory into a world in the dreamshiftcustom
     * namespace; a folder that fails is logged and skipped without ending the scan, and a failure
     * to list the directory adds no custom worlds.
     */
    private static void discoverCustomWorlds(
        Map<ResourceLocation, DreamspaceWorld> discoveredWorlds,
        Map<ResourceLocation, Path> discoveredCustomRoots
    ) {
        if (!ensureCustomDirectory()) {
            return;
        }
        Path customDirectory = customDreamspaceDirectory();
        try (var stream = Files.list(customDirectory)) {
            // Symlinked folders are excluded and names sorted, so on a normalization clash the
            // earlier name wins: My World sorts before my world and takes my_world.
            List<Path> worldDirectories = stream
                .filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                .toList();
            for (Path worldDirectory : worldDirectories) {
                String folderName = worldDirectory.getFileName().toString();
                Optional<ResourceLocation> normalizedWorldId = customWorldId(folderName);
                if (normalizedWorldId.isEmpty()) {
                    Dreamshift.LOGGER.warn(
                        "Skipping custom Dreamspace folder {} because its name cannot form a valid resource path.",
                        worldDirectory
                    );
                    continue;
                }
                ResourceLocation worldId = normalizedWorldId.get();
                Path duplicateRoot = discoveredCustomRoots.get(worldId);
                if (duplicateRoot != null) {
                    Dreamshift.LOGGER.warn(
                        "Skipping custom Dreamspace folder {} because it normalizes to {}, already used by {}.",
                        worldDirectory,
                        worldId,
                        duplicateRoot
                    );
                    continue;
                }
                try {
                    // A folder with no files under region, poi or entities is never offered,
                    // matching the check made again at install time.
                    if (listCustomImportFiles(worldDirectory).isEmpty()) {
                        Dreamshift.LOGGER.warn(
                            "Skipping custom Dreamspace {} because it has no files under region, poi, or entities.",
                            worldId
                        );
                        continue;
                    }
                    DreamspaceWorld world = readCustomWorld(worldId, worldDirectory);
                    discoveredWorlds.put(world.id(), world);
                    // Stored normalized so the prefix check in customWorldRoot compares normalized
                    // paths.
                    discoveredCustomRoots.put(world.id(), worldDirectory.normalize());
                    if (!folderName.equals(worldId.m_135815_())) {
                        Dreamshift.LOGGER.info(
                            "Mapped custom Dreamspace folder {} to {}.",
                            folderName,
                            worldId
                        );
                    }
                } catch (IOException | RuntimeException exception) {
                    Dreamshift.LOGGER.error(
                        "Skipping invalid custom Dreamspace world {} from {}.",
                        worldId,
                        worldDirectory,
                        exception
                    );
                }
            }
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.error(
                "Failed to scan custom Dreamspaces in {}.",
                customDirectory,
                exception
            );
        }
    }

    /**
     * Spawn defaults come from the folder's level.dat; dreamspace.json is optional and, when
     * present, parsed with the custom restrictions.
     */
    private static DreamspaceWorld readCustomWorld(
        ResourceLocation id,
        Path worldDirectory
    ) throws IOException {
        BlockPos defaultSpawn = readCustomSpawn(worldDirectory.resolve(LEVEL_FILE));
        Path metadata = worldDirectory.resolve(METADATA_FILE);
        // A symlinked metadata file is treated like a missing one.
        if (!Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)) {
            return defaultWorld(id, defaultSpawn);
        }
        try (BufferedReader reader = Files.newBufferedReader(metadata)) {
            return parseWorld(id, reader, defaultSpawn, true);
        }
    }

    /**
     * Returns the spawn from levelFile's Data compound when all three Spawn keys pass m_128441_; a
     * missing key, a read error or any runtime failure falls back to DREAMSPACE_SPAWN with a
     * warning.
     */
    private static BlockPos readCustomSpawn(Path levelFile) {
        if (!Files.isRegularFile(levelFile, LinkOption.NOFOLLOW_LINKS)) {
            return DreamspaceDimensions.DREAMSPACE_SPAWN;
        }
        try {
            CompoundTag root = NbtIo.m_128937_(levelFile.toFile());
            CompoundTag data = root.m_128469_("Data");
            if (data.m_128441_("SpawnX") && data.m_128441_("SpawnY") && data.m_128441_("SpawnZ")) {
                return new BlockPos(data.m_128451_("SpawnX"), data.m_128451_("SpawnY"), data.m_128451_("SpawnZ"));
            }
            Dreamshift.LOGGER.warn(
                "Custom Dreamspace level data {} has no complete spawn position; using {}.",
                levelFile,
                DreamspaceDimensions.DREAMSPACE_SPAWN
            );
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.warn(
                "Could not read the spawn from custom Dreamspace level data {}; using {}.",
                levelFile,
                DreamspaceDimensions.DREAMSPACE_SPAWN,
                exception
            );
        }
        return DreamspaceDimensions.DREAMSPACE_SPAWN;
    }

    /**
     * Packaged metadata uses DREAMSPACE_SPAWN as the default spawn and no custom restrictions.
     */
    private static DreamspaceWorld parseWorld(ResourceLocation id, Resource resource) throws IOException {
        try (BufferedReader reader = resource.m_215508_()) {
            return parseWorld(id, reader, DreamspaceDimensions.DREAMSPACE_SPAWN, false);
        }
    }

    /**
     * Builds a DreamspaceWorld from a metadata object, reading optional fields with defaults and
     * throwing JsonParseException on any invalid or forbidden field, which discards the whole
     * world during discovery.
     */
    private static DreamspaceWorld parseWorld(
        ResourceLocation id,
        BufferedReader reader,
        BlockPos defaultSpawn,
        boolean custom
    ) {
        // Malformed JSON raises a JsonParseException subtype from Gson, which both discovery paths
        // catch.
        JsonElement element = GSON.fromJson(reader, JsonElement.class);
        JsonObject object = GsonHelper.m_13918_(element, "dreamspace world");

        // spawnPos drives both the block spawn and the arrival point; without it the arrival is
        // derived from defaultSpawn through Vec3.m_82539_.
        BlockPos spawnPos = object.has("spawnPos") ? readBlockPos(object.get("spawnPos"), "spawnPos") : defaultSpawn;
        Vec3 arrivalPos = object.has("spawnPos")
                ? readArrivalPos(object.get("spawnPos"), "spawnPos", spawnPos)
                : Vec3.m_82539_(defaultSpawn);
        Optional<Float> arrivalYaw = object.has("spawnYaw")
                ? Optional.of(GsonHelper.m_13915_(object, "spawnYaw"))
                : Optional.empty();
        Optional<Float> arrivalPitch = object.has("spawnPitch")
                ? Optional.of(GsonHelper.m_13915_(object, "spawnPitch"))
                : Optional.empty();
        // Weight defaults to 1 and is range-checked further down, after the other fields have
        // parsed.
        int weight = GsonHelper.m_13824_(object, "weight", 1);
        String displayName = GsonHelper.m_13851_(object, "displayName", DreamspaceWorld.defaultDisplayName(id));
        boolean enabled = GsonHelper.m_13855_(object, "enabled", true);
        // Custom templates may not carry encounters, authored still lifes or authored observers;
        // authored_portals remain allowed for them.
        if (custom && object.has("encounters")) {
            throw new JsonParseException("Custom Dreamspaces are unscripted and cannot declare encounters");
        }
        if (custom && object.has("authored_still_lifes")) {
            throw new JsonParseException("Custom Dreamspaces are unscripted and cannot declare authored_still_lifes");
        }
        if (custom && object.has("authored_observers")) {
            throw new JsonParseException("Custom Dreamspaces cannot declare authored_observers");
        }
        // Encounters are read only for packaged metadata.
        List<DreamspaceEncounter> encounters = custom || !object.has("encounters")
                ? List.of()
                : readEncounters(id, object.get("encounters"));
        Optional<ResourceLocation> musicTrack = object.has("musicTrack")
                ? Optional.of(readResourceLocation(object, "musicTrack"))
                : Optional.empty();
        Optional<DreamspaceEncounter.BlockBounds> musicBounds = object.has("musicBounds")
                ? Optional.of(readBlockBounds(object.get("musicBounds"), "musicBounds"))
                : Optional.empty();
        Optional<String> musicStopItemName = object.has("musicStopItemName")
                ? Optional.of(GsonHelper.m_13906_(object, "musicStopItemName"))
                : Optional.empty();
        Optional<DreamspaceWorld.RequiredItem> requiredItem = object.has("requiredItem")
                ? Optional.of(readRequiredItem(object.get("requiredItem")))
                : Optional.empty();
        Optional<String> arrivalTooltip = object.has("arrivalTooltip")
                ? Optional.of(GsonHelper.m_13906_(object, "arrivalTooltip"))
                : Optional.empty();
        int arrivalTooltipTicks = readArrivalTooltipTicks(object);
        DreamspaceEnvironment environment = readEnvironment(object);
        Optional<Direction> portalViewFacing = object.has("portal_view_facing")
            ? Optional.of(readHorizontalDirection(object, "portal_view_facing"))
            : Optional.empty();
        List<DreamspacePortalPlane> authoredPortals = object.has("authored_portals")
            ? readAuthoredPortals(object.get("authored_portals"))
            : List.of();
        List<DreamspaceWorld.AuthoredStillLife> authoredStillLifes = object.has("authored_still_lifes")
            ? readAuthoredStillLifes(object.get("authored_still_lifes"))
            : List.of();
        List<DreamspaceWorld.AuthoredObserver> authoredObservers = object.has("authored_observers")
            ? readAuthoredObservers(object.get("authored_observers"))
            : List.of();
        // Each still_life_escape encounter must name an id present in authored_still_lifes;
        // checked after both lists are read.
        for (DreamspaceEncounter encounter : encounters) {
            if (!encounter.isStillLifeEscape()) {
                continue;
            }
            String stillLifeId = encounter.stillLifeEscape().orElseThrow().stillLifeId();
            if (authoredStillLifes.stream().noneMatch(stillLife -> stillLife.id().equals(stillLifeId))) {
                throw new JsonParseException(
                    "still_life_escape encounter " + encounter.id()
                        + " references unknown authored_still_lifes id " + stillLifeId
                );
            }
        }
        // generation defaults to packaged; fromMetadata decides which other strings are accepted.
        DreamspaceGenerationType generationType = DreamspaceGenerationType.fromMetadata(
            GsonHelper.m_13851_(object, "generation", "packaged")
        );
        // Negative weight is rejected; zero is allowed and keeps the world out of weighted
        // selection.
        if (weight < 0) {
            throw new JsonParseException("Dreamspace world weight must be 0 or greater");
        }
        // Custom folders hold only copied world data, so only the packaged type is accepted for
        // them.
        if (custom && generationType != DreamspaceGenerationType.PACKAGED) {
            throw new JsonParseException("Custom Dreamspaces only support packaged world data");
        }

        return new DreamspaceWorld(
                id,
                displayName,
                spawnPos,
                arrivalPos,
                arrivalYaw,
                arrivalPitch,
                weight,
                enabled,
                encounters,
                musicTrack,
                musicBounds,
                musicStopItemName,
                requiredItem,
                environment,
                portalViewFacing,
                authoredPortals,
                authoredStillLifes,
                authoredObservers,
                arrivalTooltip,
                arrivalTooltipTicks,
                generationType
        );
    }

    /**
     * Defaults to 100; negative values throw and zero is allowed.
     */
    static int readArrivalTooltipTicks(JsonObject object) {
        int ticks = GsonHelper.m_13824_(object, "arrivalTooltipTicks", 100);
        if (ticks < 0) {
            throw new JsonParseException("Dreamspace world arrivalTooltipTicks must be 0 or greater");
        }
        return ticks;
    }

    /**
     * A nested environment object wins. Otherwise top-level time and weather are copied into a new
     * object with lockTime and lockWeather both true, and with neither key present the defaults
     * apply.
     */
    private static DreamspaceEnvironment readEnvironment(JsonObject object) {
        if (object.has("environment")) {
            return DreamspaceEnvironment.fromJson(object.get("environment"));
        }
        if (!object.has("time") && !object.has("weather")) {
            return DreamspaceEnvironment.defaults();
        }
        JsonObject legacy = new JsonObject();
        if (object.has("time")) {
            legacy.add("time", object.get("time"));
        }
        if (object.has("weather")) {
            legacy.add("weather", object.get("weather"));
        }
        legacy.addProperty("lockTime", true);
        legacy.addProperty("lockWeather", true);
        return DreamspaceEnvironment.fromJson(legacy);
    }

    /**
     * Used when a packaged template has only level.dat.
     */
    private static DreamspaceWorld defaultWorld(ResourceLocation id) {
        return defaultWorld(id, DreamspaceDimensions.DREAMSPACE_SPAWN);
    }

    /**
     * Weight 1 and enabled; every other field comes from the four-argument constructor.
     */
    private static DreamspaceWorld defaultWorld(ResourceLocation id, BlockPos spawnPos) {
        return new DreamspaceWorld(id, spawnPos, 1, true);
    }

    /**
     * Each entry needs a horizontal face and either a selection box or a center with width and
     * height. id defaults to portal_<index> and chance to 1.0; a chance outside [0, 1] or a size
     * not above zero throws.
     */
    private static List<DreamspacePortalPlane> readAuthoredPortals(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("authored_portals must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspacePortalPlane> portals = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = GsonHelper.m_13918_(array.get(index), "authored_portals[" + index + "]");
            String id = GsonHelper.m_13851_(object, "id", "portal_" + index);
            Direction face = readHorizontalDirection(object, "face");
            double chance = GsonHelper.m_144742_(object, "chance", 1.0D);
            if (chance < 0.0D || chance > 1.0D) {
                throw new JsonParseException("authored_portals[" + index + "].chance must be between 0 and 1");
            }
            Vec3 center;
            double width;
            double height;
            // selection takes precedence; center, width and height are ignored when it is present.
            if (object.has("selection")) {
                PortalPlaneBounds bounds = readPortalPlaneBounds(
                    object.get("selection"),
                    "authored_portals[" + index + "].selection",
                    face
                );
                center = bounds.center();
                width = bounds.width();
                height = bounds.height();
            } else {
                center = readVec3(object.get("center"), "authored_portals[" + index + "].center");
                width = GsonHelper.m_144784_(object, "width");
                height = GsonHelper.m_144784_(object, "height");
            }
            if (width <= 0.0D || height <= 0.0D) {
                throw new JsonParseException(
                    "authored_portals[" + index + "] width and height must be greater than 0"
                );
            }
            Optional<ResourceLocation> targetWorldId = object.has("target_world")
                ? Optional.of(readResourceLocation(object, "target_world"))
                : Optional.empty();
            portals.add(new DreamspacePortalPlane(id, center, face, width, height, chance, targetWorldId));
        }
        return portals;
    }

    /**
     * Turns two opposite block corners into a vertical plane: the box must share one X or one Z
     * value and must not share Y. Width and height count blocks with both ends included.
     */
    private static PortalPlaneBounds readPortalPlaneBounds(JsonElement element, String key, Direction face) {
        JsonObject object = GsonHelper.m_13918_(element, key);
        BlockPos first = readBlockPos(object.get("first"), key + ".first");
        BlockPos second = readBlockPos(object.get("second"), key + ".second");
        int minX = Math.min(first.m_123341_(), second.m_123341_());
        int maxX = Math.max(first.m_123341_(), second.m_123341_());
        int minY = Math.min(first.m_123342_(), second.m_123342_());
        int maxY = Math.max(first.m_123342_(), second.m_123342_());
        int minZ = Math.min(first.m_123343_(), second.m_123343_());
        int maxZ = Math.max(first.m_123343_(), second.m_123343_());
        // Corners at the same Y fail, and a box whose X and Z both differ fails because it is not
        // a plane.
        if (minY == maxY || (minX != maxX && minZ != maxZ)) {
            throw new JsonParseException(key + " must describe a vertical X/Y or Z/Y plane");
        }
        // Adding 1 counts both end blocks: Y from 64 to 66 gives a height of 3.
        double height = (maxY - minY) + 1.0D;
        if (minZ == maxZ) {
            double width = (maxX - minX) + 1.0D;
            // A south face sits on the far side of the block layer, so its plane is at maxZ + 1.
            // Example: corners (0, 64, 5) and (3, 66, 5) facing south give width 4, center X 2.0,
            // center Y 65.5 and plane Z 6; any other face uses Z 5.
            double planeZ = face == Direction.SOUTH ? maxZ + 1.0D : minZ;
            return new PortalPlaneBounds(
                new Vec3((minX + maxX + 1.0D) / 2.0D, (minY + maxY + 1.0D) / 2.0D, planeZ),
                width,
                height
            );
        }
        double width = (maxZ - minZ) + 1.0D;
        // Same rule along X: an east face uses maxX + 1, every other face uses minX.
        double planeX = face == Direction.EAST ? maxX + 1.0D : minX;
        return new PortalPlaneBounds(
            new Vec3(planeX, (minY + maxY + 1.0D) / 2.0D, (minZ + maxZ + 1.0D) / 2.0D),
            width,
            height
        );
    }

    /**
     * position and texture have no default; yaw and pitch default to 0, copiedName to Still Life
     * and skinModel to default, and customNameVisible defaults to true only when customName is
     * present.
     */
    private static List<DreamspaceWorld.AuthoredStillLife> readAuthoredStillLifes(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("authored_still_lifes must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspaceWorld.AuthoredStillLife> stillLifes = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = GsonHelper.m_13918_(array.get(index), "authored_still_lifes[" + index + "]");
            String id = GsonHelper.m_13851_(object, "id", "still_life_" + index);
            Vec3 position = readVec3(object.get("position"), "authored_still_lifes[" + index + "].position");
            float yaw = GsonHelper.m_13820_(object, "yaw", 0.0F);
            float pitch = GsonHelper.m_13820_(object, "pitch", 0.0F);
            ResourceLocation texture = readResourceLocation(object, "texture");
            String copiedName = GsonHelper.m_13851_(object, "copiedName", "Still Life");
            Optional<String> customName = object.has("customName")
                ? Optional.of(GsonHelper.m_13906_(object, "customName"))
                : Optional.empty();
            boolean customNameVisible = GsonHelper.m_13855_(
                object,
                "customNameVisible",
                customName.isPresent()
            );
            long corruptionSeed = GsonHelper.m_13921_(object, "corruptionSeed");
            String skinModel = GsonHelper.m_13851_(object, "skinModel", "default");
            stillLifes.add(new DreamspaceWorld.AuthoredStillLife(
                id, position, yaw, pitch, texture, copiedName, customName, customNameVisible,
                corruptionSeed, skinModel
            ));
        }
        return stillLifes;
    }

    /**
     * Ids default to observer_<index> and must be nonblank and unique, so an explicit observer_1
     * at index 0 clashes with the default id of index 1.
     */
    private static List<DreamspaceWorld.AuthoredObserver> readAuthoredObservers(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("authored_observers must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspaceWorld.AuthoredObserver> observers = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < array.size(); index++) {
            String key = "authored_observers[" + index + "]";
            JsonObject object = GsonHelper.m_13918_(array.get(index), key);
            String observerId = GsonHelper.m_13851_(object, "id", "observer_" + index);
            if (observerId.isBlank() || !ids.add(observerId)) {
                throw new JsonParseException(key + ".id must be nonblank and unique");
            }
            Vec3 position = readVec3(object.get("position"), key + ".position");
            float yaw = GsonHelper.m_13820_(object, "yaw", 0.0F);
            float pitch = GsonHelper.m_13820_(object, "pitch", 0.0F);
            String appearanceName = GsonHelper.m_13906_(object, "appearance");
            DreamspaceObserverEntity.Appearance appearance;
            try {
                // Matched case-insensitively against the enum constant names using Locale.ROOT; an
                // unknown name is rethrown as JsonParseException so discovery skips the world.
                appearance = DreamspaceObserverEntity.Appearance.valueOf(appearanceName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new JsonParseException(key + ".appearance is unknown: " + appearanceName, exception);
            }
            Optional<String> customName = object.has("customName")
                ? Optional.of(GsonHelper.m_13906_(object, "customName"))
                : Optional.empty();
            observers.add(new DreamspaceWorld.AuthoredObserver(
                observerId, position, yaw, pitch, appearance, customName
            ));
        }
        return observers;
    }

    /**
     * Rejects a missing or non-object element with the key in the message; the three numbers go to
     * BlockPos.m_274561_ as read.
     */
    private static BlockPos readBlockPos(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(key + " must be an object with x, y, and z values");
        }
        JsonObject object = element.getAsJsonObject();
        return BlockPos.m_274561_(
                GsonHelper.m_144784_(object, "x"),
                GsonHelper.m_144784_(object, "y"),
                GsonHelper.m_144784_(object, "z")
        );
    }

    /**
     * Reads each encounter by its type, which defaults to observer_stalker; an unknown type throws
     * and rejects the whole world.
     */
    private static List<DreamspaceEncounter> readEncounters(ResourceLocation worldId, JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("encounters must be an array");
        }
        List<DreamspaceEncounter> encounters = new ArrayList<>();
        JsonArray array = element.getAsJsonArray();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = GsonHelper.m_13918_(array.get(index), "encounter");
            String path = GsonHelper.m_13906_(object, "id");
            // An id without a colon takes the world's namespace: in world foo:bar, id stalk
            // becomes foo:stalk.
            ResourceLocation encounterId = ResourceLocation.m_135820_(
                    path.contains(":") ? path : worldId.m_135827_() + ":" + path
            );
            // A null result marks an id string that cannot form a resource location.
            if (encounterId == null) {
                throw new JsonParseException("encounter id is invalid: " + path);
            }
            String type = GsonHelper.m_13851_(object, "type", "observer_stalker");
            switch (type) {
                case "observer_stalker" -> encounters.add(readObserverStalkerEncounter(encounterId, object));
                case "timezones_scripted" -> encounters.add(
                        DreamspaceEncounter.timezonesScripted(encounterId, readTimezonesEncounter(object))
                );
                case "dystopic_ruins_scripted" -> encounters.add(
                        DreamspaceEncounter.dystopicRuinsScripted(encounterId, readDystopicRuinsEncounter(object))
                );
                case "offices_underground_scripted" -> encounters.add(DreamspaceEncounter.officesUndergroundScripted(
                        encounterId,
                        readOfficesUndergroundEncounter(object)
                ));
                case "route_66_hitchhiker_scripted" -> encounters.add(DreamspaceEncounter.route66HitchhikerScripted(
                        encounterId,
                        readRoute66HitchhikerEncounter(object)
                ));
                case "unauthorized_church_scripted" -> encounters.add(DreamspaceEncounter.unauthorizedChurchScripted(
                        encounterId,
                        readUnauthorizedChurchEncounter(object)
                ));
                case "whirl_gap_scripted" -> encounters.add(
                        DreamspaceEncounter.whirlGapScripted(encounterId, readWhirlGapEncounter(object))
                );
                case "lost_homes_scripted" -> encounters.add(
                        DreamspaceEncounter.lostHomesScripted(encounterId, readLostHomesEncounter(object))
                );
                case "dystopian_studio_scripted" -> encounters.add(DreamspaceEncounter.dystopianStudioScripted(
                        encounterId,
                        readDystopianStudioEncounter(object)
                ));
                case "dystopic_upbring_scripted" -> encounters.add(DreamspaceEncounter.dystopicUpbringScripted(
                        encounterId,
                        readDystopicUpbringEncounter(object)
                ));
                case "unified_oblivion_scripted" -> encounters.add(DreamspaceEncounter.unifiedOblivionScripted(
                        encounterId,
                        readUnifiedOblivionEncounter(object)
                ));
                case "still_life_escape" -> encounters.add(DreamspaceEncounter.stillLifeEscape(
                        encounterId,
                        readStillLifeEscapeEncounter(object)
                ));
                case "instant_ln_scripted" -> encounters.add(DreamspaceEncounter.instantLnScripted(
                        encounterId,
                        readInstantLnEncounter(object)
                ));
                case "paragraph_aisle_scripted" -> encounters.add(DreamspaceEncounter.paragraphAisleScripted(
                        encounterId,
                        readParagraphAisleEncounter(object)
                ));
                default -> throw new JsonParseException("Unknown Dreamspace encounter type: " + type);
            }
        }
        return encounters;
    }

    /**
     * Requires at least one central shelf, three shelves on each side, four threat anchors and one
     * seam; lightZones may be empty, and each seam's minProgress defaults to 2.
     */
    static DreamspaceEncounter.ParagraphAisleEncounterConfig readParagraphAisleEncounter(JsonObject object) {
        ResourceLocation bookPool = readResourceLocation(object, "bookPool");
        BlockPos returnLectern = readBlockPos(object.get("returnLectern"), "returnLectern");
        List<BlockPos> central = readBlockPosList(object.get("centralShelves"), "centralShelves");
        List<BlockPos> west = readBlockPosList(object.get("westShelves"), "westShelves");
        List<BlockPos> east = readBlockPosList(object.get("eastShelves"), "eastShelves");
        List<Vec3> threatAnchors = readVec3List(object.get("threatAnchors"), "threatAnchors");
        JsonArray seamArray = GsonHelper.m_13924_(object.get("seams"), "seams");
        List<DreamspaceEncounter.ParagraphAisleSeam> seams = new ArrayList<>();
        for (int index = 0; index < seamArray.size(); index++) {
            JsonObject seam = GsonHelper.m_13918_(seamArray.get(index), "seams[" + index + "]");
            seams.add(new DreamspaceEncounter.ParagraphAisleSeam(
                readVec3(seam.get("first"), "seams[" + index + "].first"),
                readVec3(seam.get("second"), "seams[" + index + "].second"),
                GsonHelper.m_13824_(seam, "minProgress", 2)
            ));
        }
        JsonArray lightArray = GsonHelper.m_13924_(object.get("lightZones"), "lightZones");
        List<DreamspaceEncounter.BlockBounds> lightZones = new ArrayList<>();
        for (int index = 0; index < lightArray.size(); index++) {
            lightZones.add(readBlockBounds(lightArray.get(index), "lightZones[" + index + "]"));
        }
        if (central.isEmpty() || west.size() < 3 || east.size() < 3
                || threatAnchors.size() < 4 || seams.isEmpty()) {
            throw new JsonParseException(
                "paragraph_aisle_scripted requires central shelves, three west/east shelves, four threat anchors, and a seam"
            );
        }
        return new DreamspaceEncounter.ParagraphAisleEncounterConfig(
            bookPool,
            returnLectern,
            central,
            west,
            east,
            threatAnchors,
            seams,
            lightZones
        );
    }

    /**
     * requiredFacing defaults to direction (0, 0, 1) with minimum dot 0.65, stepToPos to
     * triggerPos and knockback to (0, 0.35, 1.6). The trigger radius must be positive, the reveal
     * delay nonnegative and stepTicks at least 1.
     */
    private static DreamspaceEncounter readObserverStalkerEncounter(ResourceLocation encounterId, JsonObject object) {
        Optional<DreamspaceEncounter.InitialObserver> initialObserver = object.has("initialObserver")
                ? Optional.of(readInitialObserver(object.get("initialObserver")))
                : Optional.empty();
        Vec3 triggerPos = readVec3(object.get("triggerPos"), "triggerPos");
        double triggerRadius = GsonHelper.m_144742_(object, "triggerRadius", 1.25D);
        DreamspaceEncounter.FacingRequirement facingRequirement = object.has("requiredFacing")
                ? readFacingRequirement(object.get("requiredFacing"))
                : new DreamspaceEncounter.FacingRequirement(new Vec3(0.0D, 0.0D, 1.0D), 0.65D);
        Vec3 revealPos = readVec3(object.get("revealPos"), "revealPos");
        float revealYaw = GsonHelper.m_13820_(object, "revealYaw", 0.0F);
        int revealDelayTicks = GsonHelper.m_13824_(object, "revealDelayTicks", 20);
        Vec3 stepToPos = object.has("stepToPos") ? readVec3(object.get("stepToPos"), "stepToPos") : triggerPos;
        int stepTicks = GsonHelper.m_13824_(object, "stepTicks", 8);
        Vec3 knockback = object.has("knockback") ? readVec3(object.get("knockback"), "knockback") : new Vec3(0.0D, 0.35D, 1.6D);
        float damage = GsonHelper.m_13820_(object, "damage", 1.0F);
        double sightDotThreshold = GsonHelper.m_144742_(object, "sightDotThreshold", 0.68D);

        if (triggerRadius <= 0.0D) {
            throw new JsonParseException("encounter triggerRadius must be greater than 0");
        }
        if (revealDelayTicks < 0) {
            throw new JsonParseException("encounter revealDelayTicks must be 0 or greater");
        }
        if (stepTicks < 1) {
            throw new JsonParseException("encounter stepTicks must be at least 1");
        }

        return DreamspaceEncounter.observerStalker(
                encounterId,
                initialObserver,
                triggerPos,
                triggerRadius,
                facingRequirement,
                revealPos,
                revealYaw,
                revealDelayTicks,
                stepToPos,
                stepTicks,
                knockback,
                damage,
                sightDotThreshold
        );
    }

    /** Strictly validates every tick offset in the authored Instant LN sequence. */
    static DreamspaceEncounter.InstantLnEncounter readInstantLnEncounter(JsonObject object) {
        // All four sounds are required and must form valid resource locations.
        ResourceLocation soundtrack = readResourceLocation(object, "soundtrack");
        ResourceLocation revealSound = readResourceLocation(object, "revealSound");
        ResourceLocation jumpscareSound = readResourceLocation(object, "jumpscareSound");
        ResourceLocation impactSound = readResourceLocation(object, "impactSound");
        int gatherTicks = GsonHelper.m_13824_(object, "gatherTicks", 300);
        int soundtrackTicks = GsonHelper.m_13824_(object, "soundtrackTicks", 1_124);
        List<DreamspaceEncounter.InstantLnTimeCue> timeCues = readInstantLnTimeCues(object.get("timeCues"));
        int firstNightTick = GsonHelper.m_13824_(object, "firstNightTick", 320);
        int firstRevealTick = GsonHelper.m_13824_(object, "firstRevealTick", 400);
        int firstDawnTick = GsonHelper.m_13824_(object, "firstDawnTick", 457);
        int secondNightTick = GsonHelper.m_13824_(object, "secondNightTick", 712);
        int secondRevealTick = GsonHelper.m_13824_(object, "secondRevealTick", 800);
        int secondDawnTick = GsonHelper.m_13824_(object, "secondDawnTick", 889);
        int attackTick = GsonHelper.m_13824_(object, "attackTick", 997);
        int intrusionTick = GsonHelper.m_13824_(object, "intrusionTick", 1_103);
        int finaleTick = GsonHelper.m_13824_(object, "finaleTick", 1_108);
        int impactTick = GsonHelper.m_13824_(object, "impactTick", 1_121);
        int returnTick = GsonHelper.m_13824_(object, "returnTick", 1_152);
        List<DreamspaceEncounter.ObserverSpawn> streetlightObservers =
            readObserverSpawns(object.get("streetlightObservers"));
        int clusterMinSize = GsonHelper.m_13824_(object, "clusterMinSize", 8);
        int clusterMaxSize = GsonHelper.m_13824_(object, "clusterMaxSize", 12);
        int ambientMinSize = GsonHelper.m_13824_(object, "ambientMinSize", 4);
        int ambientMaxSize = GsonHelper.m_13824_(object, "ambientMaxSize", 6);
        double smileyMinFraction = GsonHelper.m_144742_(object, "smileyMinFraction", 0.25D);
        double smileyMaxFraction = GsonHelper.m_144742_(object, "smileyMaxFraction", 0.4D);
        double clusterRadius = GsonHelper.m_144742_(object, "clusterRadius", 16.0D);
        double roamSpeed = GsonHelper.m_144742_(object, "roamSpeed", 0.1D);
        double patrolMinRadius = GsonHelper.m_144742_(object, "patrolMinRadius", 5.0D);
        double patrolMaxRadius = GsonHelper.m_144742_(object, "patrolMaxRadius", 12.0D);
        double windowSearchRadius = GsonHelper.m_144742_(object, "windowSearchRadius", 14.0D);
        double chaseSpeed = GsonHelper.m_144742_(object, "chaseSpeed", 0.34D);
        double contactRange = GsonHelper.m_144742_(object, "contactRange", 1.35D);
        float hitDamage = GsonHelper.m_13820_(object, "hitDamage", 4.0F);
        // Phase ticks in running order; the loop below demands this sequence never decrease.
        int[] timeline = {
            firstNightTick, firstRevealTick, firstDawnTick, secondNightTick,
            secondRevealTick, secondDawnTick, attackTick, intrusionTick,
            finaleTick, impactTick, returnTick
        };

        if (gatherTicks < 0 || soundtrackTicks < 1) {
            throw new JsonParseException(
                "instant_ln gatherTicks must be nonnegative and soundtrackTicks must be positive"
            );
        }
        // Equal neighbours pass but any decrease fails; the defaults 320, 400, 457, 712, 800, 889,
        // 997, 1103, 1108, 1121 and 1152 satisfy it.
        int previous = -1;
        for (int tick : timeline) {
            if (tick < 0 || tick < previous) {
                throw new JsonParseException("instant_ln cue ticks must be nonnegative and ordered");
            }
            previous = tick;
        }
        // Stricter than the loop: attackTick < intrusionTick < impactTick, so the defaults 997,
        // 1103 and 1121 pass while equal values would fail.
        if (attackTick >= intrusionTick || intrusionTick >= impactTick) {
            throw new JsonParseException(
                "instant_ln intrusionTick must be after attackTick and before impactTick"
            );
        }
        // The default soundtrackTicks of 1124 fits within the default returnTick of 1152.
        if (soundtrackTicks > returnTick) {
            throw new JsonParseException("instant_ln soundtrackTicks cannot exceed returnTick");
        }
        // timeCues is nonempty and strictly ordered by readInstantLnTimeCues, so its last cue is
        // the latest one.
        if (timeCues.get(timeCues.size() - 1).tick() > returnTick) {
            throw new JsonParseException("instant_ln time cues cannot occur after returnTick");
        }
        // Each named phase tick needs a cue at exactly that tick carrying exactly the listed
        // dayTime value; a cue one tick off fails.
        if (!hasInstantLnTimeCue(timeCues, firstNightTick, 18_000L)
                || !hasInstantLnTimeCue(timeCues, firstDawnTick, 1_000L)
                || !hasInstantLnTimeCue(timeCues, secondNightTick, 18_000L)
                || !hasInstantLnTimeCue(timeCues, secondDawnTick, 1_000L)
                || !hasInstantLnTimeCue(timeCues, attackTick, 18_000L)) {
            throw new JsonParseException(
                "instant_ln night and dawn phases must match their time cues"
            );
        }
        // Exactly three streetlight observers are required.
        if (streetlightObservers.size() != 3) {
            throw new JsonParseException(
                "instant_ln streetlightObservers must contain exactly three spawns"
            );
        }
        if (clusterMinSize < 2 || clusterMaxSize < clusterMinSize) {
            throw new JsonParseException(
                "instant_ln cluster sizes must be ordered and contain at least two observers"
            );
        }
        if (ambientMinSize < 1 || ambientMaxSize < ambientMinSize) {
            throw new JsonParseException("instant_ln ambient sizes must be positive and ordered");
        }
        // The minimum must be above 0, the maximum below 1, and the minimum not above the maximum:
        // 0.25 and 0.4 pass, 0 and 0.4 fail.
        if (smileyMinFraction <= 0.0D || smileyMaxFraction >= 1.0D
                || smileyMinFraction > smileyMaxFraction) {
            throw new JsonParseException(
                "instant_ln smiley fractions must be ordered between zero and one"
            );
        }
        if (clusterRadius <= 0.0D || roamSpeed <= 0.0D || patrolMinRadius <= 0.0D
                || patrolMaxRadius < patrolMinRadius || windowSearchRadius <= 0.0D
                || chaseSpeed <= 0.0D || contactRange <= 0.0D || hitDamage < 0.0F) {
            throw new JsonParseException(
                "instant_ln radii and speeds must be positive and hitDamage cannot be negative"
            );
        }
        return new DreamspaceEncounter.InstantLnEncounter(
            soundtrack, revealSound, jumpscareSound, impactSound,
            gatherTicks, soundtrackTicks, timeCues,
            firstNightTick, firstRevealTick, firstDawnTick,
            secondNightTick, secondRevealTick, secondDawnTick,
            attackTick, intrusionTick, finaleTick, impactTick, returnTick,
            streetlightObservers, clusterMinSize, clusterMaxSize,
            ambientMinSize, ambientMaxSize,
            smileyMinFraction, smileyMaxFraction, clusterRadius, roamSpeed,
            patrolMinRadius, patrolMaxRadius, windowSearchRadius, chaseSpeed,
            contactRange, hitDamage
        );
    }

    /**
     * Requires an exact match on both tick and dayTime.
     */
    private static boolean hasInstantLnTimeCue(
        List<DreamspaceEncounter.InstantLnTimeCue> timeCues,
        int tick,
        long dayTime
    ) {
        return timeCues.stream()
            .anyMatch(cue -> cue.tick() == tick && cue.dayTime() == dayTime);
    }

    /**
     * Requires a nonempty array of objects with strictly increasing, nonnegative ticks starting at
     * 0 and dayTime from 0 to 23999; returns an unmodifiable copy.
     */
    static List<DreamspaceEncounter.InstantLnTimeCue> readInstantLnTimeCues(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("instant_ln timeCues must be a nonempty array");
        }
        JsonArray array = element.getAsJsonArray();
        if (array.isEmpty()) {
            throw new JsonParseException("instant_ln timeCues must be a nonempty array");
        }
        List<DreamspaceEncounter.InstantLnTimeCue> cues = new ArrayList<>(array.size());
        int previousTick = -1;
        for (JsonElement cueElement : array) {
            if (!cueElement.isJsonObject()) {
                throw new JsonParseException("instant_ln timeCues entries must be objects");
            }
            JsonObject cueObject = cueElement.getAsJsonObject();
            int tick = GsonHelper.m_13927_(cueObject, "tick");
            long dayTime = GsonHelper.m_13921_(cueObject, "dayTime");
            // Strict order: ticks 0, 10, 10 fail on the second 10.
            if (tick < 0 || tick <= previousTick) {
                throw new JsonParseException(
                    "instant_ln time cue ticks must be nonnegative and strictly ordered"
                );
            }
            if (dayTime < 0L || dayTime >= 24_000L) {
                throw new JsonParseException(
                    "instant_ln time cue dayTime must be between 0 and 23999"
                );
            }
            cues.add(new DreamspaceEncounter.InstantLnTimeCue(tick, dayTime));
            previousTick = tick;
        }
        // Checked after the loop: the first cue must sit at tick 0.
        if (cues.get(0).tick() != 0) {
            throw new JsonParseException("instant_ln timeCues must begin at tick 0");
        }
        return List.copyOf(cues);
    }

    /**
     * Defaults: rumble radius 24, transformation radius 10, chase speed 0.025, contact range 1.1,
     * grip 6, yank 2 and snatch 40 ticks. The three sounds, eyes texture, ladder bounds and both
     * vectors have no default.
     */
    private static DreamspaceEncounter.StillLifeEscapeEncounter readStillLifeEscapeEncounter(JsonObject object) {
        String stillLifeId = GsonHelper.m_13906_(object, "stillLifeId");
        double rumbleRadius = GsonHelper.m_144742_(object, "rumbleRadius", 24.0D);
        double transformationRadius = GsonHelper.m_144742_(object, "transformationRadius", 10.0D);
        boolean requireLineOfSight = GsonHelper.m_13855_(object, "requireLineOfSight", true);
        ResourceLocation eyesTexture = readResourceLocation(object, "eyesTexture");
        ResourceLocation rumbleSound = readResourceLocation(object, "rumbleSound");
        ResourceLocation transformationSound = readResourceLocation(object, "transformationSound");
        double chaseSpeed = GsonHelper.m_144742_(object, "chaseSpeed", 0.025D);
        double contactRange = GsonHelper.m_144742_(object, "contactRange", 1.1D);
        String taskText = GsonHelper.m_13851_(object, "taskText", "0/1 Escape BonzeP");
        DreamspaceEncounter.BlockBounds escapeLadderBounds = readBlockBounds(
            object.get("escapeLadderBounds"), "escapeLadderBounds");
        int gripTicks = GsonHelper.m_13824_(object, "gripTicks", 6);
        int yankTicks = GsonHelper.m_13824_(object, "yankTicks", 2);
        Vec3 initialYankVector = readVec3(object.get("initialYankVector"), "initialYankVector");
        Vec3 snatchVector = readVec3(object.get("snatchVector"), "snatchVector");
        int snatchTicks = GsonHelper.m_13824_(object, "snatchTicks", 40);

        if (stillLifeId.isBlank()) {
            throw new JsonParseException("still_life_escape stillLifeId cannot be blank");
        }
        // transformationRadius must be strictly smaller than rumbleRadius: 10 within 24 passes, 24
        // and 24 fail.
        if (rumbleRadius <= 0.0D || transformationRadius <= 0.0D
                || transformationRadius >= rumbleRadius) {
            throw new JsonParseException(
                "still_life_escape radii must be positive and transformationRadius must be less than rumbleRadius"
            );
        }
        if (chaseSpeed <= 0.0D || contactRange <= 0.0D) {
            throw new JsonParseException("still_life_escape chaseSpeed and contactRange must be greater than 0");
        }
        if (taskText.isBlank()) {
            throw new JsonParseException("still_life_escape taskText cannot be blank");
        }
        // yankTicks must fit within gripTicks: the defaults 2 and 6 pass, 7 and 6 fail.
        if (gripTicks < 1 || yankTicks < 1 || yankTicks > gripTicks || snatchTicks < 1) {
            throw new JsonParseException(
                "still_life_escape durations must be positive and yankTicks cannot exceed gripTicks"
            );
        }

        return new DreamspaceEncounter.StillLifeEscapeEncounter(
            stillLifeId,
            rumbleRadius,
            transformationRadius,
            requireLineOfSight,
            eyesTexture,
            rumbleSound,
            transformationSound,
            chaseSpeed,
            contactRange,
            taskText,
            escapeLadderBounds,
            gripTicks,
            yankTicks,
            initialYankVector,
            snatchVector,
            snatchTicks
        );
    }

    /**
     * Every field has a default, so an empty object yields the built-in layout; only the look
     * radius, countdown, speed, range, delay and damage are range-checked.
     */
    private static DreamspaceEncounter.TimezonesEncounter readTimezonesEncounter(JsonObject object) {
        Vec3 observerPos = object.has("observerPos")
                ? readVec3(object.get("observerPos"), "observerPos")
                : new Vec3(7.429D, -60.0D, -33.432D);
        float observerYaw = GsonHelper.m_13820_(object, "observerYaw", 0.1F);
        float observerPitch = GsonHelper.m_13820_(object, "observerPitch", 3.8F);
        String clockInItemName = GsonHelper.m_13851_(object, "clockInItemName", "CLOCK IN");
        ResourceLocation clockInSound = object.has("clockInSound")
                ? readResourceLocation(object, "clockInSound")
                : Dreamshift.id("timezones");
        double observerLookRadius = GsonHelper.m_144742_(object, "observerLookRadius", 4.0D);
        double observerSightDotThreshold = GsonHelper.m_144742_(object, "observerSightDotThreshold", 0.68D);
        int countdownTicks = GsonHelper.m_13824_(object, "countdownTicks", 30);
        DreamspaceEncounter.BlockBounds endRodBounds = object.has("endRodBounds")
                ? readBlockBounds(object.get("endRodBounds"), "endRodBounds")
                : new DreamspaceEncounter.BlockBounds(new BlockPos(5, -57, -35), new BlockPos(42, -56, -22));
        ResourceLocation endRodBreakSound = object.has("endRodBreakSound")
                ? readResourceLocation(object, "endRodBreakSound")
                : Dreamshift.id("timezones_shatter");
        Vec3 dreamcatcherPos = object.has("dreamcatcherPos")
                ? readVec3(object.get("dreamcatcherPos"), "dreamcatcherPos")
                : new Vec3(7.475D, -60.0D, -25.307D);
        float dreamcatcherYaw = GsonHelper.m_13820_(object, "dreamcatcherYaw", -179.7F);
        float dreamcatcherPitch = GsonHelper.m_13820_(object, "dreamcatcherPitch", 1.9F);
        double dreamcatcherSightDotThreshold = GsonHelper.m_144742_(object, "dreamcatcherSightDotThreshold", 0.68D);
        double dreamcatcherChargeSpeed = GsonHelper.m_144742_(object, "dreamcatcherChargeSpeed", 0.35D);
        double dreamcatcherAttackRange = GsonHelper.m_144742_(object, "dreamcatcherAttackRange", 1.8D);
        int dreamcatcherHitDelayTicks = GsonHelper.m_13824_(object, "dreamcatcherHitDelayTicks", 4);
        float dreamcatcherDamage = GsonHelper.m_13820_(object, "dreamcatcherDamage", 1.0F);

        if (observerLookRadius <= 0.0D) {
            throw new JsonParseException("timezones observerLookRadius must be greater than 0");
        }
        if (countdownTicks < 0) {
            throw new JsonParseException("timezones countdownTicks must be 0 or greater");
        }
        if (dreamcatcherChargeSpeed <= 0.0D) {
            throw new JsonParseException("timezones dreamcatcherChargeSpeed must be greater than 0");
        }
        if (dreamcatcherAttackRange <= 0.0D) {
            throw new JsonParseException("timezones dreamcatcherAttackRange must be greater than 0");
        }
        if (dreamcatcherHitDelayTicks < 0) {
            throw new JsonParseException("timezones dreamcatcherHitDelayTicks must be 0 or greater");
        }
        if (dreamcatcherDamage < 0.0F) {
            throw new JsonParseException("timezones dreamcatcherDamage must be 0 or greater");
        }

        return new DreamspaceEncounter.TimezonesEncounter(
                observerPos,
                observerYaw,
                observerPitch,
                clockInItemName,
                clockInSound,
                observerLookRadius,
                observerSightDotThreshold,
                countdownTicks,
                endRodBounds,
                endRodBreakSound,
                dreamcatcherPos,
                dreamcatcherYaw,
                dreamcatcherPitch,
                dreamcatcherSightDotThreshold,
                dreamcatcherChargeSpeed,
                dreamcatcherAttackRange,
                dreamcatcherHitDelayTicks,
                dreamcatcherDamage
        );
    }

    /**
     * Every field has a default; the two hold-region corners may be given in either order and are
     * reduced to a minimum and a maximum corner.
     */
    private static DreamspaceEncounter.UnauthorizedChurchEncounter readUnauthorizedChurchEncounter(JsonObject object) {
        Vec3 lecternPos = object.has("lecternPos")
                ? readVec3(object.get("lecternPos"), "lecternPos")
                : new Vec3(-495.0D, 11.0D, 41.0D);
        double lecternCloseRadius = GsonHelper.m_144742_(object, "lecternCloseRadius", 4.0D);
        List<DreamspaceEncounter.ObserverSpawn> observerSpawns = object.has("observerSpawns")
                ? readObserverSpawns(object.get("observerSpawns"))
                : List.of(
                        new DreamspaceEncounter.ObserverSpawn(new Vec3(-493.424D, 0.0D, 53.997D), 90.0F, 0.0F),
                        new DreamspaceEncounter.ObserverSpawn(new Vec3(-496.0D, 0.0D, 59.0D), 90.0F, 0.0F),
                        new DreamspaceEncounter.ObserverSpawn(new Vec3(-496.0D, 0.0D, 48.0D), 90.0F, 0.0F)
                );
        double observerSightDotThreshold = GsonHelper.m_144742_(object, "observerSightDotThreshold", 0.68D);
        Vec3 observerHoldRegionA = object.has("observerHoldRegionA")
                ? readVec3(object.get("observerHoldRegionA"), "observerHoldRegionA")
                : new Vec3(-447.618D, 0.0D, 47.597D);
        Vec3 observerHoldRegionB = object.has("observerHoldRegionB")
                ? readVec3(object.get("observerHoldRegionB"), "observerHoldRegionB")
                : new Vec3(-469.602D, 28.0D, 60.423D);
        // Component-wise: with the default corners the first components -447.618 and -469.602 give
        // -469.602 for the minimum and -447.618 for the maximum, and the other two components
        // follow the same rule.
        Vec3 observerHoldRegionMin = new Vec3(
                Math.min(observerHoldRegionA.m_7096_(), observerHoldRegionB.m_7096_()),
                Math.min(observerHoldRegionA.m_7098_(), observerHoldRegionB.m_7098_()),
                Math.min(observerHoldRegionA.m_7094_(), observerHoldRegionB.m_7094_())
        );
        Vec3 observerHoldRegionMax = new Vec3(
                Math.max(observerHoldRegionA.m_7096_(), observerHoldRegionB.m_7096_()),
                Math.max(observerHoldRegionA.m_7098_(), observerHoldRegionB.m_7098_()),
                Math.max(observerHoldRegionA.m_7094_(), observerHoldRegionB.m_7094_())
        );
        Vec3 dreamcatcherPos = object.has("dreamcatcherPos")
                ? readVec3(object.get("dreamcatcherPos"), "dreamcatcherPos")
                : new Vec3(-474.432D, 0.0D, 54.014D);
        float dreamcatcherYaw = GsonHelper.m_13820_(object, "dreamcatcherYaw", 90.0F);
        float dreamcatcherPitch = GsonHelper.m_13820_(object, "dreamcatcherPitch", 0.0F);
        double dreamcatcherSightDotThreshold = GsonHelper.m_144742_(object, "dreamcatcherSightDotThreshold", 0.68D);
        int dreamcatcherLookDelayTicks = GsonHelper.m_13824_(object, "dreamcatcherLookDelayTicks", 30);
        double dreamcatcherChargeSpeed = GsonHelper.m_144742_(object, "dreamcatcherChargeSpeed", 0.35D);
        double dreamcatcherAttackRange = GsonHelper.m_144742_(object, "dreamcatcherAttackRange", 1.8D);
        float dreamcatcherDamage = GsonHelper.m_13820_(object, "dreamcatcherDamage", 1.0F);
        double returnChance = GsonHelper.m_144742_(object, "returnChance", 0.8D);
        Vec3 alternatePlayerPos = object.has("alternatePlayerPos")
                ? readVec3(object.get("alternatePlayerPos"), "alternatePlayerPos")
                : new Vec3(-450.691D, 2.41419D, 53.995D);
        float alternatePlayerYaw = GsonHelper.m_13820_(object, "alternatePlayerYaw", 90.0F);
        float alternatePlayerPitch = GsonHelper.m_13820_(object, "alternatePlayerPitch", 0.0F);
        Vec3 alternateDreamcatcherPos = object.has("alternateDreamcatcherPos")
                ? readVec3(object.get("alternateDreamcatcherPos"), "alternateDreamcatcherPos")
                : new Vec3(-448.756D, 1.125D, 53.988D);
        float alternateDreamcatcherYaw = GsonHelper.m_13820_(object, "alternateDreamcatcherYaw", 90.0F);
        float alternateDreamcatcherPitch = GsonHelper.m_13820_(object, "alternateDreamcatcherPitch", 0.0F);
        List<DreamspaceEncounter.ObserverSpawn> audienceObserverSpawns = object.has("audienceObserverSpawns")
                ? readObserverSpawns(object.get("audienceObserverSpawns"))
                : defaultUnauthorizedChurchAudienceSpawns();
        int alternateDurationTicks = GsonHelper.m_13824_(object, "alternateDurationTicks", 200);

        if (lecternCloseRadius <= 0.0D) {
            throw new JsonParseException("unauthorized_church lecternCloseRadius must be greater than 0");
        }
        if (observerSpawns.isEmpty()) {
            throw new JsonParseException("unauthorized_church observerSpawns must not be empty");
        }
        if (dreamcatcherLookDelayTicks < 0) {
            throw new JsonParseException("unauthorized_church dreamcatcherLookDelayTicks must be 0 or greater");
        }
        if (dreamcatcherChargeSpeed <= 0.0D) {
            throw new JsonParseException("unauthorized_church dreamcatcherChargeSpeed must be greater than 0");
        }
        if (dreamcatcherAttackRange <= 0.0D) {
            throw new JsonParseException("unauthorized_church dreamcatcherAttackRange must be greater than 0");
        }
        if (dreamcatcherDamage < 0.0F) {
            throw new JsonParseException("unauthorized_church dreamcatcherDamage must be 0 or greater");
        }
        // returnChance must lie in [0, 1], both ends included.
        if (returnChance < 0.0D || returnChance > 1.0D) {
            throw new JsonParseException("unauthorized_church returnChance must be between 0 and 1");
        }
        if (audienceObserverSpawns.isEmpty()) {
            throw new JsonParseException("unauthorized_church audienceObserverSpawns must not be empty");
        }
        if (alternateDurationTicks < 0) {
            throw new JsonParseException("unauthorized_church alternateDurationTicks must be 0 or greater");
        }

        return new DreamspaceEncounter.UnauthorizedChurchEncounter(
                lecternPos,
                lecternCloseRadius,
                observerSpawns,
                observerSightDotThreshold,
                observerHoldRegionMin,
                observerHoldRegionMax,
                dreamcatcherPos,
                dreamcatcherYaw,
                dreamcatcherPitch,
                dreamcatcherSightDotThreshold,
                dreamcatcherLookDelayTicks,
                dreamcatcherChargeSpeed,
                dreamcatcherAttackRange,
                dreamcatcherDamage,
                returnChance,
                alternatePlayerPos,
                alternatePlayerYaw,
                alternatePlayerPitch,
                alternateDreamcatcherPos,
                alternateDreamcatcherYaw,
                alternateDreamcatcherPitch,
                audienceObserverSpawns,
                alternateDurationTicks
        );
    }

    /**
     * Default audience of 32 spawns in two bands of 16, all with yaw 90 and pitch 0.
     */
    private static List<DreamspaceEncounter.ObserverSpawn> defaultUnauthorizedChurchAudienceSpawns() {
        return List.of(
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-453.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-453.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-455.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-455.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-457.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-457.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-459.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-459.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-461.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-461.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-463.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-463.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-465.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-465.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-467.049D, 0.5D, 58.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-467.049D, 0.5D, 56.65D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-453.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-453.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-455.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-455.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-457.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-457.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-459.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-459.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-461.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-461.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-463.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-463.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-465.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-465.049D, 0.5D, 51.393D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-467.049D, 0.5D, 49.413D), 90.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-467.049D, 0.5D, 51.393D), 90.0F, 0.0F)
        );
    }

    /**
     * Empty arrays are accepted here; callers that need at least one spawn check the size
     * themselves. yaw and pitch default to 0.
     */
    private static List<DreamspaceEncounter.ObserverSpawn> readObserverSpawns(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("observerSpawns must be an array");
        }
        List<DreamspaceEncounter.ObserverSpawn> spawns = new ArrayList<>();
        JsonArray array = element.getAsJsonArray();
        for (int index = 0; index < array.size(); index++) {
            JsonObject object = GsonHelper.m_13918_(array.get(index), "observerSpawn");
            spawns.add(new DreamspaceEncounter.ObserverSpawn(
                    readVec3(object.get("pos"), "observerSpawn.pos"),
                    GsonHelper.m_13820_(object, "yaw", 0.0F),
                    GsonHelper.m_13820_(object, "pitch", 0.0F)
            ));
        }
        return spawns;
    }

    /**
     * Only the pickup radius and throw delay are validated; positions and angles fall back to
     * built-in defaults.
     */
    private static DreamspaceEncounter.DystopicRuinsEncounter readDystopicRuinsEncounter(JsonObject object) {
        Vec3 observerPos = object.has("observerPos")
                ? readVec3(object.get("observerPos"), "observerPos")
                : new Vec3(0.473D, 220.0625D, 15.561D);
        float observerYaw = GsonHelper.m_13820_(object, "observerYaw", 179.5F);
        float observerPitch = GsonHelper.m_13820_(object, "observerPitch", 1.6F);
        double dropPickupRadius = GsonHelper.m_144742_(object, "dropPickupRadius", 2.0D);
        int potionThrowDelayTicks = GsonHelper.m_13824_(object, "potionThrowDelayTicks", 40);
        Vec3 potionLandingPos = object.has("potionLandingPos")
                ? readVec3(object.get("potionLandingPos"), "potionLandingPos")
                : new Vec3(0.489D, 221.0D, 14.561D);

        if (dropPickupRadius <= 0.0D) {
            throw new JsonParseException("dystopic ruins dropPickupRadius must be greater than 0");
        }
        if (potionThrowDelayTicks < 0) {
            throw new JsonParseException("dystopic ruins potionThrowDelayTicks must be 0 or greater");
        }

        return new DreamspaceEncounter.DystopicRuinsEncounter(
                observerPos,
                observerYaw,
                observerPitch,
                dropPickupRadius,
                potionThrowDelayTicks,
                potionLandingPos
        );
    }

    /**
     * legCount and legGrowTicks must be at least 1 and legReach positive; damage defaults to 0 and
     * may not be negative.
     */
    private static DreamspaceEncounter.OfficesUndergroundEncounter readOfficesUndergroundEncounter(JsonObject object) {
        Vec3 paperPos = object.has("paperPos")
            ? readVec3(object.get("paperPos"), "paperPos")
            : new Vec3(73.478D, -60.0D, 3.592D);
        String paperName = GsonHelper.m_13851_(object, "paperName", "Don't look up");
        Vec3 observerPos = object.has("observerPos")
            ? readVec3(object.get("observerPos"), "observerPos")
            : new Vec3(73.478D, -16.2D, 3.592D);
        float observerYaw = GsonHelper.m_13820_(object, "observerYaw", 0.0F);
        float observerPitch = GsonHelper.m_13820_(object, "observerPitch", 0.0F);
        double observerLookRadius = GsonHelper.m_144742_(object, "observerLookRadius", 64.0D);
        double observerSightDotThreshold = GsonHelper.m_144742_(object, "observerSightDotThreshold", 0.68D);
        int preAttackDelayTicks = GsonHelper.m_13824_(object, "preAttackDelayTicks", 60);
        int legCount = GsonHelper.m_13824_(object, "legCount", 4);
        int legGrowTicks = GsonHelper.m_13824_(object, "legGrowTicks", 8);
        double legReach = GsonHelper.m_144742_(object, "legReach", 48.0D);
        float damage = GsonHelper.m_13820_(object, "damage", 0.0F);

        if (observerLookRadius <= 0.0D) {
            throw new JsonParseException("offices underground observerLookRadius must be greater than 0");
        }
        if (preAttackDelayTicks < 0) {
            throw new JsonParseException("offices underground preAttackDelayTicks must be 0 or greater");
        }
        if (legCount < 1) {
            throw new JsonParseException("offices underground legCount must be at least 1");
        }
        if (legGrowTicks < 1) {
            throw new JsonParseException("offices underground legGrowTicks must be at least 1");
        }
        if (legReach <= 0.0D) {
            throw new JsonParseException("offices underground legReach must be greater than 0");
        }
        if (damage < 0.0F) {
            throw new JsonParseException("offices underground damage must be 0 or greater");
        }

        return new DreamspaceEncounter.OfficesUndergroundEncounter(
            paperPos,
            paperName,
            observerPos,
            observerYaw,
            observerPitch,
            observerLookRadius,
            observerSightDotThreshold,
            preAttackDelayTicks,
            legCount,
            legGrowTicks,
            legReach,
            damage
        );
    }

    /**
     * A positive captureRerouteChance requires captureRerouteWorld; with the default chance of 0
     * the world may be omitted.
     */
    private static DreamspaceEncounter.Route66HitchhikerEncounter readRoute66HitchhikerEncounter(JsonObject object) {
        Vec3 pointA = object.has("pointA")
            ? readVec3(object.get("pointA"), "pointA")
            : new Vec3(7.534D, -61.0D, 0.935D);
        float pointAYaw = GsonHelper.m_13820_(object, "pointAYaw", -180.0F);
        float pointAPitch = GsonHelper.m_13820_(object, "pointAPitch", 0.0F);
        Vec3 pointB = object.has("pointB")
            ? readVec3(object.get("pointB"), "pointB")
            : new Vec3(7.534D, -61.0D, -64.935D);
        float pointBYaw = GsonHelper.m_13820_(object, "pointBYaw", 0.0F);
        float pointBPitch = GsonHelper.m_13820_(object, "pointBPitch", 0.0F);
        double walkSpeed = GsonHelper.m_144742_(object, "walkSpeed", 0.215D);
        int escalationTicks = GsonHelper.m_13824_(object, "escalationTicks", 600);
        int messageIntervalTicks = GsonHelper.m_13824_(object, "messageIntervalTicks", 85);
        int countdownTicks = GsonHelper.m_13824_(object, "countdownTicks", 100);
        double chaseStartDistance = GsonHelper.m_144742_(object, "chaseStartDistance", 48.0D);
        double chaseSpeed = GsonHelper.m_144742_(object, "chaseSpeed", 0.34D);
        Optional<ResourceLocation> captureRerouteWorld = object.has("captureRerouteWorld")
            ? Optional.of(readResourceLocation(object, "captureRerouteWorld"))
            : Optional.empty();
        double captureRerouteChance = GsonHelper.m_144742_(object, "captureRerouteChance", 0.0D);

        if (walkSpeed <= 0.0D) {
            throw new JsonParseException("route 66 hitchhiker walkSpeed must be greater than 0");
        }
        if (escalationTicks < 1) {
            throw new JsonParseException("route 66 hitchhiker escalationTicks must be at least 1");
        }
        if (messageIntervalTicks < 1) {
            throw new JsonParseException("route 66 hitchhiker messageIntervalTicks must be at least 1");
        }
        if (countdownTicks < 0) {
            throw new JsonParseException("route 66 hitchhiker countdownTicks must be 0 or greater");
        }
        if (chaseStartDistance <= 0.0D) {
            throw new JsonParseException("route 66 hitchhiker chaseStartDistance must be greater than 0");
        }
        if (chaseSpeed <= 0.0D) {
            throw new JsonParseException("route 66 hitchhiker chaseSpeed must be greater than 0");
        }
        if (captureRerouteChance < 0.0D || captureRerouteChance > 1.0D) {
            throw new JsonParseException("route 66 hitchhiker captureRerouteChance must be between 0 and 1");
        }
        if (captureRerouteChance > 0.0D && captureRerouteWorld.isEmpty()) {
            throw new JsonParseException(
                "route 66 hitchhiker captureRerouteWorld is required when rerouting is enabled"
            );
        }

        return new DreamspaceEncounter.Route66HitchhikerEncounter(
            pointA,
            pointAYaw,
            pointAPitch,
            pointB,
            pointBYaw,
            pointBPitch,
            walkSpeed,
            escalationTicks,
            messageIntervalTicks,
            countdownTicks,
            chaseStartDistance,
            chaseSpeed,
            captureRerouteWorld,
            captureRerouteChance
        );
    }

    /**
     * patrolPoints defaults to six points, and a given list needs at least two.
     */
    private static DreamspaceEncounter.WhirlGapEncounter readWhirlGapEncounter(JsonObject object) {
        List<Vec3> patrolPoints = object.has("patrolPoints")
                ? readVec3List(object.get("patrolPoints"), "patrolPoints")
                : List.of(
                        new Vec3(8.5D, -55.0D, 3.5D),
                        new Vec3(10.5D, -55.0D, 3.5D),
                        new Vec3(11.5D, -55.0D, 5.5D),
                        new Vec3(10.5D, -55.0D, 7.5D),
                        new Vec3(8.5D, -55.0D, 7.5D),
                        new Vec3(7.5D, -55.0D, 5.5D)
                );
        double walkSpeed = GsonHelper.m_144742_(object, "walkSpeed", 0.05D);
        double messageRadius = GsonHelper.m_144742_(object, "messageRadius", 5.0D);
        int noticePauseTicks = GsonHelper.m_13824_(object, "noticePauseTicks", 60);
        BlockPos doorPos = object.has("doorPos")
                ? readBlockPos(object.get("doorPos"), "doorPos")
                : new BlockPos(9, -55, 5);
        int tooltipTicks = GsonHelper.m_13824_(object, "tooltipTicks", 100);

        if (patrolPoints.size() < 2) {
            throw new JsonParseException("whirl_gap patrolPoints must contain at least two points");
        }
        if (walkSpeed <= 0.0D) {
            throw new JsonParseException("whirl_gap walkSpeed must be greater than 0");
        }
        if (messageRadius <= 0.0D) {
            throw new JsonParseException("whirl_gap messageRadius must be greater than 0");
        }
        if (noticePauseTicks < 0) {
            throw new JsonParseException("whirl_gap noticePauseTicks must be 0 or greater");
        }
        if (tooltipTicks < 0) {
            throw new JsonParseException("whirl_gap tooltipTicks must be 0 or greater");
        }

        return new DreamspaceEncounter.WhirlGapEncounter(
                patrolPoints,
                walkSpeed,
                messageRadius,
                noticePauseTicks,
                doorPos,
                tooltipTicks
        );
    }

    /**
     * Every field has a default; the lists must be nonempty, and balconySafeYawMin may equal but
     * not exceed balconySafeYawMax.
     */
    private static DreamspaceEncounter.LostHomesEncounter readLostHomesEncounter(JsonObject object) {
        int openingTooltipTicks = GsonHelper.m_13824_(object, "openingTooltipTicks", 100);
        int safetyCompletionTicks = GsonHelper.m_13824_(object, "safetyCompletionTicks", 200);
        ResourceLocation suspenseSound = object.has("suspenseSound")
            ? readResourceLocation(object, "suspenseSound")
            : Dreamshift.id("music.dreamspace.lost_homes_suspense_sequence");
        DreamspaceEncounter.BlockBounds apartmentBounds = object.has("apartmentBounds")
            ? readBlockBounds(object.get("apartmentBounds"), "apartmentBounds")
            : new DreamspaceEncounter.BlockBounds(new BlockPos(12, 1, 59), new BlockPos(22, 19, 74));
        List<BlockPos> exteriorDoorPositions = object.has("exteriorDoorPositions")
            ? readBlockPosList(object.get("exteriorDoorPositions"), "exteriorDoorPositions")
            : List.of(new BlockPos(11, 1, 66), new BlockPos(11, 1, 67), new BlockPos(11, 17, 60));
        DreamspaceEncounter.BlockBounds topFloorBounds = object.has("topFloorBounds")
            ? readBlockBounds(object.get("topFloorBounds"), "topFloorBounds")
            : new DreamspaceEncounter.BlockBounds(new BlockPos(12, 17, 59), new BlockPos(22, 19, 74));
        List<DreamspaceEncounter.ObserverSpawn> observerSpawns = object.has("observerSpawns")
            ? readObserverSpawns(object.get("observerSpawns"))
            : List.of(
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-4.5D, 45.0D, 44.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(3.5D, 52.0D, 84.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(18.5D, 48.0D, 98.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(32.5D, 55.0D, 81.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(42.5D, 43.0D, 61.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(31.5D, 50.0D, 39.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(15.5D, 58.0D, 31.5D), 0.0F, 0.0F),
                new DreamspaceEncounter.ObserverSpawn(new Vec3(-10.5D, 49.0D, 66.5D), 0.0F, 0.0F)
            );
        Vec3 stillLifeSpawnPos = object.has("stillLifeSpawnPos")
            ? readVec3(object.get("stillLifeSpawnPos"), "stillLifeSpawnPos")
            : new Vec3(-5.5D, 1.0D, 66.5D);
        double stillLifeChaseSpeed = GsonHelper.m_144742_(object, "stillLifeChaseSpeed", 0.22D);
        double stillLifeContactRange = GsonHelper.m_144742_(object, "stillLifeContactRange", 1.1D);
        List<Vec3> stillLifeSoundPositions = object.has("stillLifeSoundPositions")
            ? readVec3List(object.get("stillLifeSoundPositions"), "stillLifeSoundPositions")
            : List.of(new Vec3(8.5D, 1.0D, 64.5D), new Vec3(8.5D, 1.0D, 69.5D));
        DreamspaceEncounter.BlockBounds balconyBounds = object.has("balconyBounds")
            ? readBlockBounds(object.get("balconyBounds"), "balconyBounds")
            : new DreamspaceEncounter.BlockBounds(new BlockPos(9, 16, 62), new BlockPos(11, 19, 59));
        int balconyGraceTicks = GsonHelper.m_13824_(object, "balconyGraceTicks", 20);
        float balconySafeYawMin = GsonHelper.m_13820_(object, "balconySafeYawMin", 5.0F);
        float balconySafeYawMax = GsonHelper.m_13820_(object, "balconySafeYawMax", 180.0F);
        Vec3 balconyPullOffset = object.has("balconyPullOffset")
            ? readVec3(object.get("balconyPullOffset"), "balconyPullOffset")
            : new Vec3(-22.0D, 24.0D, 0.0D);
        int balconyPullTicks = GsonHelper.m_13824_(object, "balconyPullTicks", 6);

        if (openingTooltipTicks < 0 || safetyCompletionTicks < 0 || balconyGraceTicks < 0) {
            throw new JsonParseException("lost_homes tooltip and grace timings must be 0 or greater");
        }
        if (exteriorDoorPositions.isEmpty()) {
            throw new JsonParseException("lost_homes exteriorDoorPositions must not be empty");
        }
        if (observerSpawns.isEmpty()) {
            throw new JsonParseException("lost_homes observerSpawns must not be empty");
        }
        if (stillLifeChaseSpeed <= 0.0D || stillLifeContactRange <= 0.0D) {
            throw new JsonParseException("lost_homes Still Life speed and contact range must be greater than 0");
        }
        if (stillLifeSoundPositions.isEmpty()) {
            throw new JsonParseException("lost_homes stillLifeSoundPositions must not be empty");
        }
        if (balconySafeYawMin > balconySafeYawMax) {
            throw new JsonParseException("lost_homes balconySafeYawMin must not exceed balconySafeYawMax");
        }
        if (balconyPullTicks < 1) {
            throw new JsonParseException("lost_homes balconyPullTicks must be at least 1");
        }

        return new DreamspaceEncounter.LostHomesEncounter(
            openingTooltipTicks,
            safetyCompletionTicks,
            suspenseSound,
            apartmentBounds,
            exteriorDoorPositions,
            topFloorBounds,
            observerSpawns,
            stillLifeSpawnPos,
            stillLifeChaseSpeed,
            stillLifeContactRange,
            stillLifeSoundPositions,
            balconyBounds,
            balconyGraceTicks,
            balconySafeYawMin,
            balconySafeYawMax,
            balconyPullOffset,
            balconyPullTicks
        );
    }

    /**
     * partyBounds, poolAnchors, counterSpawns, treeBounds and revealPos have no default.
     * finaleObserverIndex must point into counterSpawns: with two spawns only 0 or 1 pass.
     */
    private static DreamspaceEncounter.DystopianStudioEncounter readDystopianStudioEncounter(JsonObject object) {
        DreamspaceEncounter.BlockBounds partyBounds = readBlockBounds(object.get("partyBounds"), "partyBounds");
        int partyCount = GsonHelper.m_13824_(object, "partyCount", 6);
        double walkSpeed = GsonHelper.m_144742_(object, "walkSpeed", 0.06D);
        int roamMinTicks = GsonHelper.m_13824_(object, "roamMinTicks", 80);
        int roamMaxTicks = GsonHelper.m_13824_(object, "roamMaxTicks", 240);
        int sitMinTicks = GsonHelper.m_13824_(object, "sitMinTicks", 100);
        int sitMaxTicks = GsonHelper.m_13824_(object, "sitMaxTicks", 300);
        int poolMinTicks = GsonHelper.m_13824_(object, "poolMinTicks", 80);
        int poolMaxTicks = GsonHelper.m_13824_(object, "poolMaxTicks", 200);
        int stuckTicks = GsonHelper.m_13824_(object, "stuckTicks", 40);
        List<DreamspaceEncounter.ObserverSpawn> poolAnchors = readObserverSpawns(object.get("poolAnchors"));
        List<DreamspaceEncounter.ObserverSpawn> counterSpawns = readObserverSpawns(object.get("counterSpawns"));
        Vec3 counterGlanceTarget = object.has("counterGlanceTarget")
            ? readVec3(object.get("counterGlanceTarget"), "counterGlanceTarget")
            : new Vec3(37.861D, 91.0D, 68.434D);
        double counterGlanceRadius = GsonHelper.m_144742_(object, "counterGlanceRadius", 3.0D);
        int counterGlanceTurnTicks = GsonHelper.m_13824_(object, "counterGlanceTurnTicks", 30);
        int counterGlanceHoldTicks = GsonHelper.m_13824_(object, "counterGlanceHoldTicks", 20);
        int counterGlanceReturnTicks = GsonHelper.m_13824_(object, "counterGlanceReturnTicks", 30);
        int finaleObserverIndex = GsonHelper.m_13824_(object, "finaleObserverIndex", 0);
        DreamspaceEncounter.BlockBounds treeBounds = readBlockBounds(object.get("treeBounds"), "treeBounds");
        String presenceMessage = GsonHelper.m_13851_(
            object,
            "presenceMessage",
            "You feel a presence watching you"
        );
        Vec3 revealPos = readVec3(object.get("revealPos"), "revealPos");
        float revealYaw = GsonHelper.m_13820_(object, "revealYaw", 0.0F);
        float revealPitch = GsonHelper.m_13820_(object, "revealPitch", 0.0F);
        double sightDotThreshold = GsonHelper.m_144742_(object, "sightDotThreshold", 0.68D);
        int windupTicks = GsonHelper.m_13824_(object, "windupTicks", 10);
        int nauseaTicks = GsonHelper.m_13824_(object, "nauseaTicks", 60);
        int retryTicks = GsonHelper.m_13824_(object, "retryTicks", 40);

        if (partyCount < 1) {
            throw new JsonParseException("dystopian_studio partyCount must be at least 1");
        }
        if (walkSpeed <= 0.0D) {
            throw new JsonParseException("dystopian_studio walkSpeed must be greater than 0");
        }
        // Each range needs a minimum of at least 1 and a maximum not below it.
        validateTickRange("roam", roamMinTicks, roamMaxTicks);
        validateTickRange("sit", sitMinTicks, sitMaxTicks);
        validateTickRange("pool", poolMinTicks, poolMaxTicks);
        if (stuckTicks < 1 || windupTicks < 0 || nauseaTicks < 1 || retryTicks < 0) {
            throw new JsonParseException("dystopian_studio timings are invalid");
        }
        if (poolAnchors.isEmpty()) {
            throw new JsonParseException("dystopian_studio poolAnchors must not be empty");
        }
        if (counterSpawns.size() < 2) {
            throw new JsonParseException("dystopian_studio requires at least two counterSpawns");
        }
        if (counterGlanceRadius <= 0.0D) {
            throw new JsonParseException("dystopian_studio counterGlanceRadius must be greater than 0");
        }
        if (counterGlanceTurnTicks < 1 || counterGlanceHoldTicks < 1 || counterGlanceReturnTicks < 1) {
            throw new JsonParseException("dystopian_studio counter glance timings must be positive");
        }
        if (finaleObserverIndex < 0 || finaleObserverIndex >= counterSpawns.size()) {
            throw new JsonParseException("dystopian_studio finaleObserverIndex is outside counterSpawns");
        }
        if (sightDotThreshold < -1.0D || sightDotThreshold > 1.0D) {
            throw new JsonParseException("dystopian_studio sightDotThreshold must be between -1 and 1");
        }
        return new DreamspaceEncounter.DystopianStudioEncounter(
            partyBounds,
            partyCount,
            walkSpeed,
            roamMinTicks,
            roamMaxTicks,
            sitMinTicks,
            sitMaxTicks,
            poolMinTicks,
            poolMaxTicks,
            stuckTicks,
            poolAnchors,
            counterSpawns,
            counterGlanceTarget,
            counterGlanceRadius,
            counterGlanceTurnTicks,
            counterGlanceHoldTicks,
            counterGlanceReturnTicks,
            finaleObserverIndex,
            treeBounds,
            presenceMessage,
            revealPos,
            revealYaw,
            revealPitch,
            sightDotThreshold,
            windupTicks,
            nauseaTicks,
            retryTicks
        );
    }

    /**
     * The observer position and all four angles have no default. The finite checks are needed
     * because NaN fails every comparison and would otherwise slip past the range tests.
     */
    static DreamspaceEncounter.DystopicUpbringEncounter readDystopicUpbringEncounter(JsonObject object) {
        Vec3 observerPos = readVec3(object.get("observerPos"), "observerPos");
        float observerYaw = GsonHelper.m_13915_(object, "observerYaw");
        float observerPitch = GsonHelper.m_13915_(object, "observerPitch");
        float glanceYaw = GsonHelper.m_13915_(object, "glanceYaw");
        float glancePitch = GsonHelper.m_13915_(object, "glancePitch");
        double glanceRange = GsonHelper.m_144742_(object, "glanceRange", 8.0D);
        double sightDotThreshold = GsonHelper.m_144742_(object, "sightDotThreshold", 0.9D);
        int glanceTurnTicks = GsonHelper.m_13824_(object, "glanceTurnTicks", 30);
        int glanceHoldTicks = GsonHelper.m_13824_(object, "glanceHoldTicks", 20);
        int glanceReturnTicks = GsonHelper.m_13824_(object, "glanceReturnTicks", 30);
        DreamspaceEncounter.BlockBounds finaleBounds = readBlockBounds(object.get("finaleBounds"), "finaleBounds");
        BlockPos rosePos = readBlockPos(object.get("rosePos"), "rosePos");
        int finaleHoldTicks = GsonHelper.m_13824_(object, "finaleHoldTicks", 15);

        if (!Double.isFinite(glanceRange) || glanceRange <= 0.0D) {
            throw new JsonParseException("dystopic_upbring glanceRange must be greater than 0");
        }
        if (!Double.isFinite(sightDotThreshold) || sightDotThreshold < -1.0D || sightDotThreshold > 1.0D) {
            throw new JsonParseException("dystopic_upbring sightDotThreshold must be between -1 and 1");
        }
        if (glanceTurnTicks < 1 || glanceHoldTicks < 1 || glanceReturnTicks < 1) {
            throw new JsonParseException("dystopic_upbring glance timings must be positive");
        }
        if (finaleHoldTicks < 1) {
            throw new JsonParseException("dystopic_upbring finaleHoldTicks must be positive");
        }
        return new DreamspaceEncounter.DystopicUpbringEncounter(
            new DreamspaceEncounter.ObserverSpawn(observerPos, observerYaw, observerPitch),
            glanceYaw,
            glancePitch,
            glanceRange,
            sightDotThreshold,
            glanceTurnTicks,
            glanceHoldTicks,
            glanceReturnTicks,
            finaleBounds,
            rosePos,
            finaleHoldTicks
        );
    }

    /**
     * observerRiseY must be strictly greater than the m_7098_ component of observerSpawnPos, and
     * the finite checks reject NaN and infinite values.
     */
    static DreamspaceEncounter.UnifiedOblivionEncounter readUnifiedOblivionEncounter(JsonObject object) {
        BlockPos noteChestPos = readBlockPos(object.get("noteChestPos"), "noteChestPos");
        String noteItemName = GsonHelper.m_13906_(object, "noteItemName");
        double notePickupRadius = GsonHelper.m_144742_(object, "notePickupRadius", 8.0D);
        Vec3 observerSpawnPos = readVec3(object.get("observerSpawnPos"), "observerSpawnPos");
        double observerRiseY = GsonHelper.m_144784_(object, "observerRiseY");
        double observerRiseSpeed = GsonHelper.m_144742_(object, "observerRiseSpeed", 0.35D);
        double observerChaseSpeed = GsonHelper.m_144742_(object, "observerChaseSpeed", 0.28D);
        double observerContactRange = GsonHelper.m_144742_(object, "observerContactRange", 1.25D);
        String summonTooltip = GsonHelper.m_13851_(
            object, "summonTooltip", "Something answered from the middle."
        );
        int summonTooltipTicks = GsonHelper.m_13824_(object, "summonTooltipTicks", 100);
        String chaseTooltip = GsonHelper.m_13851_(object, "chaseTooltip", "RUN.");
        List<DreamspaceEncounter.RegionTooltip> regionTooltips = object.has("regionTooltips")
            ? readRegionTooltips(object.get("regionTooltips"))
            : List.of();

        if (noteItemName.isBlank()) {
            throw new JsonParseException("unified_oblivion noteItemName must not be blank");
        }
        if (!Double.isFinite(notePickupRadius) || notePickupRadius <= 0.0D) {
            throw new JsonParseException("unified_oblivion notePickupRadius must be greater than 0");
        }
        if (!Double.isFinite(observerRiseY) || observerRiseY <= observerSpawnPos.m_7098_()) {
            throw new JsonParseException("unified_oblivion observerRiseY must be above observerSpawnPos");
        }
        if (!Double.isFinite(observerRiseSpeed) || observerRiseSpeed <= 0.0D
            || !Double.isFinite(observerChaseSpeed) || observerChaseSpeed <= 0.0D
            || !Double.isFinite(observerContactRange) || observerContactRange <= 0.0D) {
            throw new JsonParseException(
                "unified_oblivion observer speeds and contact range must be greater than 0"
            );
        }
        if (summonTooltip.isBlank() || chaseTooltip.isBlank()) {
            throw new JsonParseException("unified_oblivion encounter tooltips must not be blank");
        }
        if (summonTooltipTicks < 0) {
            throw new JsonParseException("unified_oblivion summonTooltipTicks must be 0 or greater");
        }
        return new DreamspaceEncounter.UnifiedOblivionEncounter(
            noteChestPos, noteItemName, notePickupRadius, observerSpawnPos, observerRiseY,
            observerRiseSpeed, observerChaseSpeed, observerContactRange,
            summonTooltip, summonTooltipTicks, chaseTooltip, regionTooltips
        );
    }

    /**
     * Ids default to region_<index> and must be unique; text is required and nonblank, duration
     * defaults to 80 and may be 0; the result is unmodifiable.
     */
    private static List<DreamspaceEncounter.RegionTooltip> readRegionTooltips(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("unified_oblivion regionTooltips must be an array");
        }
        JsonArray array = element.getAsJsonArray();
        List<DreamspaceEncounter.RegionTooltip> tooltips = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < array.size(); index++) {
            JsonObject tooltip = GsonHelper.m_13918_(
                array.get(index), "regionTooltips[" + index + "]"
            );
            String id = GsonHelper.m_13851_(tooltip, "id", "region_" + index);
            String text = GsonHelper.m_13906_(tooltip, "text");
            int durationTicks = GsonHelper.m_13824_(tooltip, "durationTicks", 80);
            if (id.isBlank() || !ids.add(id)) {
                throw new JsonParseException(
                    "unified_oblivion region tooltip ids must be nonblank and unique"
                );
            }
            if (text.isBlank()) {
                throw new JsonParseException(
                    "unified_oblivion region tooltip text must not be blank"
                );
            }
            if (durationTicks < 0) {
                throw new JsonParseException(
                    "unified_oblivion region tooltip durationTicks must be 0 or greater"
                );
            }
            tooltips.add(new DreamspaceEncounter.RegionTooltip(
                id,
                readBlockBounds(tooltip.get("bounds"), "regionTooltips[" + index + "].bounds"),
                text,
                durationTicks
            ));
        }
        return List.copyOf(tooltips);
    }

    /**
     * Example: roam 80 to 240 passes, 0 to 10 fails on the minimum and 50 to 40 fails on the
     * order.
     */
    private static void validateTickRange(String name, int minimum, int maximum) {
        if (minimum < 1 || maximum < minimum) {
            throw new JsonParseException(
                "dystopian_studio " + name + " tick range must be positive and ordered"
            );
        }
    }

    /**
     * Element errors carry the indexed key, such as patrolPoints[2]; empty arrays pass and callers
     * enforce sizes.
     */
    private static List<Vec3> readVec3List(JsonElement element, String key) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException(key + " must be an array of positions");
        }
        JsonArray array = element.getAsJsonArray();
        List<Vec3> positions = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            positions.add(readVec3(array.get(index), key + "[" + index + "]"));
        }
        return positions;
    }

    /**
     * Empty arrays pass here too; each element error names its indexed key.
     */
    private static List<BlockPos> readBlockPosList(JsonElement element, String key) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException(key + " must be an array of block positions");
        }
        JsonArray array = element.getAsJsonArray();
        List<BlockPos> positions = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            positions.add(readBlockPos(array.get(index), key + "[" + index + "]"));
        }
        return positions;
    }

    /**
     * pos is required; despawnRadius defaults to 12 and must be positive.
     */
    private static DreamspaceEncounter.InitialObserver readInitialObserver(JsonElement element) {
        JsonObject object = GsonHelper.m_13918_(element, "initialObserver");
        double despawnRadius = GsonHelper.m_144742_(object, "despawnRadius", 12.0D);

        if (despawnRadius <= 0.0D) {
            throw new JsonParseException("initialObserver.despawnRadius must be greater than 0");
        }

        return new DreamspaceEncounter.InitialObserver(
                readVec3(object.get("pos"), "initialObserver.pos"),
                GsonHelper.m_13820_(object, "yaw", 0.0F),
                GsonHelper.m_13820_(object, "pitch", 0.0F),
                despawnRadius
        );
    }

    /**
     * The direction goes through m_82541_ before the zero test, and minDot defaults to 0.65.
     */
    private static DreamspaceEncounter.FacingRequirement readFacingRequirement(JsonElement element) {
        JsonObject object = GsonHelper.m_13918_(element, "requiredFacing");
        Vec3 direction = readVec3(object.get("direction"), "requiredFacing.direction").m_82541_();
        if (direction.m_82556_() <= 0.0D) {
            throw new JsonParseException("requiredFacing.direction must not be zero");
        }

        return new DreamspaceEncounter.FacingRequirement(
                direction,
                GsonHelper.m_144742_(object, "minDot", 0.65D)
        );
    }

    /**
     * Throws JsonParseException naming the key when the string cannot form a resource location.
     */
    private static ResourceLocation readResourceLocation(JsonObject object, String key) {
        String value = GsonHelper.m_13906_(object, key);
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            throw new JsonParseException(key + " must be a valid resource location");
        }
        return id;
    }

    /**
     * Case-insensitive; up and down are rejected.
     */
    private static Direction readHorizontalDirection(JsonObject object, String key) {
        return switch (GsonHelper.m_13906_(object, key).toLowerCase(Locale.ROOT)) {
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            default -> throw new JsonParseException(key + " must be one of: north, south, east, west");
        };
    }

    /**
     * Any world with a required item is excluded from weighted selection.
     */
    private static DreamspaceWorld.RequiredItem readRequiredItem(JsonElement element) {
        JsonObject object = GsonHelper.m_13918_(element, "requiredItem");
        ResourceLocation item = readResourceLocation(object, "item");
        Optional<String> name = object.has("name")
                ? Optional.of(GsonHelper.m_13906_(object, "name"))
                : Optional.empty();
        return new DreamspaceWorld.RequiredItem(item, name);
    }

    /**
     * min and max are taken as written, unlike portal selections and hold regions, which are
     * reordered.
     */
    private static DreamspaceEncounter.BlockBounds readBlockBounds(JsonElement element, String key) {
        JsonObject object = GsonHelper.m_13918_(element, key);
        return new DreamspaceEncounter.BlockBounds(
                readBlockPos(object.get("min"), key + ".min"),
                readBlockPos(object.get("max"), key + ".max")
        );
    }

    /**
     * A missing or non-object element throws with the given key.
     */
    private static Vec3 readVec3(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(key + " must be an object with x, y, and z values");
        }
        JsonObject object = element.getAsJsonObject();
        return new Vec3(
                GsonHelper.m_144784_(object, "x"),
                GsonHelper.m_144784_(object, "y"),
                GsonHelper.m_144784_(object, "z")
        );
    }

    /**
     * Whole-number coordinates arrive at the spawn block position; fractional coordinates are used
     * as an exact arrival position.
     */
    private static Vec3 readArrivalPos(JsonElement element, String key, BlockPos spawnPos) {
        JsonObject object = GsonHelper.m_13918_(element, key);
        double x = GsonHelper.m_144784_(object, "x");
        double y = GsonHelper.m_144784_(object, "y");
        double z = GsonHelper.m_144784_(object, "z");
        // Example: (10, 64, -3) maps to the spawn block, while (10.5, 64, -3) is kept exactly.
        if (isWholeNumber(x) && isWholeNumber(y) && isWholeNumber(z)) {
            return Vec3.m_82539_(spawnPos);
        }
        return new Vec3(x, y, z);
    }

    /**
     * rint equality: 10.0 is whole and 10.5 is not; NaN never equals itself, so it is never whole.
     */
    private static boolean isWholeNumber(double value) {
        return Math.rint(value) == value;
    }

    /**
     * Returns false and logs when the folder cannot be created or the path is a file or symlink;
     * existed only decides whether a creation is logged.
     */
    private static boolean ensureCustomDirectory() {
        Path directory = customDreamspaceDirectory();
        boolean existed = Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS);
        try {
            // Existing directories are accepted; symlinks are not.
            Files.createDirectories(directory);
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                Dreamshift.LOGGER.error("Custom Dreamspace path {} is not a directory.", directory);
                return false;
            }
            if (!existed) {
                Dreamshift.LOGGER.info("Created custom Dreamspace directory {}.", directory);
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.error("Failed to create custom Dreamspace directory {}.", directory, exception);
            return false;
        }
    }

    /**
     * The namespace customWorldId assigns, which separates custom ids from packaged ones.
     */
    private static boolean isCustomWorld(ResourceLocation worldId) {
        return "dreamshiftcustom".equals(worldId.m_135827_());
    }

    /**
     * Converts a folder name into a lowercase [a-z0-9_.-]+ path. Names differing only in case share
     * an identity; runs of unsupported characters collapse to one underscore.
     */
    private static Optional<ResourceLocation> customWorldId(String folderName) {
        // Locale.ROOT keeps lowercasing independent of the system locale. Example: My World!!
        // becomes my_world_, since the space and the first ! each add an underscore and the second
        // ! is absorbed. Only unsupported characters give one underscore; only an empty name gives
        // empty.
        String lowerName = folderName.toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(lowerName.length());
        for (int index = 0; index < lowerName.length(); index++) {
            char character = lowerName.charAt(index);
            if (isCustomPathCharacter(character)) {
                normalized.append(character);
            } else if (normalized.isEmpty()
                || normalized.charAt(normalized.length() - 1) != '_') {
                normalized.append('_');
            }
        }
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        // ofNullable turns a refused path into empty.
        return Optional.ofNullable(ResourceLocation.m_135820_(
            "dreamshiftcustom:" + normalized
        ));
    }

    private static boolean isCustomPathCharacter(char character) {
        return (character >= 'a' && character <= 'z')
            || (character >= '0' && character <= '9')
            || character == '_'
            || character == '-'
            || character == '.';
    }

    /**
     * Resolves the registered folder and rechecks at install time that it is still a real
     * directory inside the custom directory.
     */
    private static Path customWorldRoot(ResourceLocation worldId) throws IOException {
        if (!isCustomWorld(worldId)) {
            throw new IOException("Not a custom Dreamspace id: " + worldId);
        }
        Path customDirectory = customDreamspaceDirectory();
        Path configuredRoot = customWorldRoots.get(worldId);
        if (configuredRoot == null) {
            throw new IOException("No source folder is registered for custom Dreamspace " + worldId);
        }
        Path worldRoot = configuredRoot.normalize();
        if (!worldRoot.startsWith(customDirectory)
            || !Files.isDirectory(worldRoot, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Custom Dreamspace folder is unavailable: " + worldRoot);
        }
        return worldRoot;
    }

    /**
     * Walks region, poi and entities, skipping any that is missing, not a directory or symlinked,
     * collects regular non-link files, and sorts them by path relative to the world root so copy
     * order is stable.
     */
    private static List<Path> listCustomImportFiles(Path worldRoot) throws IOException {
        List<Path> files = new ArrayList<>();
        for (String directoryName : List.of(REGION_DIRECTORY, POI_DIRECTORY, ENTITIES_DIRECTORY)) {
            Path directory = worldRoot.resolve(directoryName).normalize();
            if (!directory.startsWith(worldRoot)
                || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try (var stream = Files.walk(directory)) {
                stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .forEach(files::add);
            } catch (UncheckedIOException exception) {
                throw exception.getCause();
            } catch (SecurityException exception) {
                throw new IOException("Cannot scan custom Dreamspace directory: " + directory, exception);
            }
        }
        files.sort(Comparator.comparing(path -> worldRoot.relativize(path).toString()));
        return files;
    }

    /**
     * Takes the segment after dreamspaces/: dreamspaces/foo/level.dat gives namespace:foo, while
     * dreamspaces/level.dat has no further slash and gives empty.
     */
    private static Optional<ResourceLocation> worldIdFromResource(ResourceLocation resourceId) {
        String path = resourceId.m_135815_();
        if (!path.startsWith(DIRECTORY + "/")) {
            return Optional.empty();
        }

        String remainingPath = path.substring((DIRECTORY + "/").length());
        int slashIndex = remainingPath.indexOf('/');
        if (slashIndex <= 0) {
            return Optional.empty();
        }

        return Optional.of(new ResourceLocation(resourceId.m_135827_(), remainingPath.substring(0, slashIndex)));
    }

    private static boolean isDreamspaceMetadata(String path) {
        return path.startsWith(DIRECTORY + "/") && path.endsWith("/" + METADATA_FILE);
    }

    private static boolean isDreamspaceLevel(String path) {
        return path.startsWith(DIRECTORY + "/") && path.endsWith("/" + LEVEL_FILE);
    }

    /**
     * Uses only the id's path, giving dreamspaces/<path>.
     */
    private static String resourceRoot(ResourceLocation worldId) {
        return DIRECTORY + "/" + worldId.m_135815_();
    }

    /**
     * Accepts only files under the world's root in region, poi or entities, so dreamspace.json and
     * level.dat are never copied.
     */
    private static boolean shouldCopyToDreamspaceWorld(String path, String resourceRoot) {
        if (!path.startsWith(resourceRoot + "/")) {
            return false;
        }

        String relativePath = relativeImportPath(path, resourceRoot);
        return relativePath.startsWith(REGION_DIRECTORY + "/")
            || relativePath.startsWith(POI_DIRECTORY + "/")
            || relativePath.startsWith(ENTITIES_DIRECTORY + "/");
    }

    private static String relativeImportPath(String path, String resourceRoot) {
        return path.substring((resourceRoot + "/").length());
    }

    /**
     * Checked before the destination is cleared, so a template with nothing to import never wipes
     * existing content.
     */
    private static boolean hasImportableTemplateFiles(
        ResourceManager resourceManager,
        ResourceLocation worldId
    ) throws IOException {
        if (isCustomWorld(worldId)) {
            return !listCustomImportFiles(customWorldRoot(worldId)).isEmpty();
        }
        String resourceRoot = resourceRoot(worldId);
        Map<ResourceLocation, Resource> resources = resourceManager.m_214159_(
            resourceRoot,
            location -> shouldCopyToDreamspaceWorld(location.m_135815_(), resourceRoot)
        );
        return !resources.isEmpty();
    }

    /**
     * Copies each matched resource in sorted order and returns how many were copied; zero tells
     * startInstall the template had nothing.
     */
    private static int copyPackagedWorld(
        ResourceManager resourceManager,
        ResourceLocation worldId,
        Path destinationRoot
    ) throws IOException {
        String resourceRoot = resourceRoot(worldId);
        Map<ResourceLocation, Resource> resources = resourceManager.m_214159_(
            resourceRoot,
            location -> shouldCopyToDreamspaceWorld(location.m_135815_(), resourceRoot)
        );
        List<ResourceLocation> sortedResources = new ArrayList<>(resources.keySet());
        sortedResources.sort(Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation resourceId : sortedResources) {
            copyResource(
                resources.get(resourceId),
                destinationRoot,
                relativeImportPath(resourceId.m_135815_(), resourceRoot)
            );
        }
        return sortedResources.size();
    }

    private static int copyCustomWorld(ResourceLocation worldId, Path destinationRoot) throws IOException {
        Path worldRoot = customWorldRoot(worldId);
        List<Path> files = listCustomImportFiles(worldRoot);
        for (Path source : files) {
            copyCustomFile(worldRoot, source, destinationRoot);
        }
        return files.size();
    }

    /**
     * Refuses a relative path that normalizes outside the destination, so region/../../x throws;
     * existing files are overwritten.
     */
    private static void copyResource(
        Resource resource,
        Path destinationRoot,
        String relativePath
    ) throws IOException {
        Path normalizedDestinationRoot = destinationRoot.normalize();
        Path destination = normalizedDestinationRoot.resolve(relativePath).normalize();
        if (!destination.startsWith(normalizedDestinationRoot)) {
            throw new IOException("Refusing to copy Dreamspace resource outside destination root: " + relativePath);
        }

        Files.createDirectories(destination.getParent());
        try (InputStream input = resource.m_215507_()) {
            Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The source must lie inside the world folder as a regular non-link file; its path relative to
     * that folder is mirrored under the destination with the same escape check.
     */
    private static void copyCustomFile(
        Path worldRoot,
        Path source,
        Path destinationRoot
    ) throws IOException {
        Path normalizedWorldRoot = worldRoot.normalize();
        Path normalizedSource = source.normalize();
        if (!normalizedSource.startsWith(normalizedWorldRoot)
            || !Files.isRegularFile(normalizedSource, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Refusing to copy invalid custom Dreamspace file: " + source);
        }

        Path normalizedDestinationRoot = destinationRoot.normalize();
        Path relativePath = normalizedWorldRoot.relativize(normalizedSource);
        Path destination = normalizedDestinationRoot.resolve(relativePath).normalize();
        if (!destination.startsWith(normalizedDestinationRoot)) {
            throw new IOException("Refusing to copy custom Dreamspace file outside destination root: " + source);
        }

        Files.createDirectories(destination.getParent());
        Files.copy(normalizedSource, destination, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Empties only the three content folders, keeping the folders themselves and every other file
     * such as level.dat.
     */
    private static void clearDreamspaceContent(Path destinationRoot) throws IOException {
        deleteDirectoryContents(destinationRoot.resolve(REGION_DIRECTORY));
        deleteDirectoryContents(destinationRoot.resolve(POI_DIRECTORY));
        deleteDirectoryContents(destinationRoot.resolve(ENTITIES_DIRECTORY));
    }

    /**
     * Reverse path order visits children before parents, so region/a/b.mca is deleted before
     * region/a and each directory is empty when removed; the top folder is excluded and kept.
     */
    private static void deleteDirectoryContents(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        try (var paths = Files.walk(directory)) {
            List<Path> sortedPaths = paths
                    .filter(path -> !path.equals(directory))
                    .sorted(Comparator.reverseOrder())
                    .toList();
            for (Path path : sortedPaths) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Recorded for the timeout log; GENERATING is set only while familiar batches are still in
     * progress.
     */
    private enum InstallPhase {
        AWAITING_DIMENSION,
        GENERATING
    }

    /**
     * startedGameTime is fixed at queueing and carried through every rewrite; generationContextId
     * is set only for familiar installs.
     */
    private record PendingInstall(
        ResourceLocation worldId,
        InstallPhase phase,
        long startedGameTime,
        int dimensionExposeAttempts,
        UUID generationContextId
    ) {
    }

    /**
     * Center and size of a portal plane computed from a selection box.
     */
    private record PortalPlaneBounds(Vec3 center, double width, double height) {
    }
}
