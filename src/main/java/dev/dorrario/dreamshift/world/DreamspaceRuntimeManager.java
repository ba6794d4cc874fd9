/*
 * Tracks the live status of each dreamspace dimension in one static map and keeps it current from
 * server events registered in init. An open transaction marks a dimension as installing and counts
 * as in flight until it is completed, which records the slippage, or failed. Dimension-change and
 * quit events maintain the set of players inside. When a dimension has no players, open slippages
 * or pending transactions, it is scheduled for reset, and the post-tick loop retires it through
 * DreamspaceWorldManager once the delay has passed. On server start, portal-open slippage faces
 * restored from saved data are queued for removal, and on stop the map is cleared.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.slippage.SlippageSavedData;
import dev.dorrario.dreamshift.slippage.SlippageState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class DreamspaceRuntimeManager {
	/**
	 * Measured from the tick that first records the vacancy, not from scheduling. If that tick is
	 * 1000, retirement is first attempted at 1060.
	 */
	public static final int VACANT_RESET_DELAY_TICKS = 60;

	/**
	 * tick only acts on VACANT_PENDING_RESET. RESETTING makes beginOpenTransaction defer and
	 * isResetBlocked return true.
	 */
	public enum DreamspaceState {
		UNLOADED,
		INSTALLING,
		READY,
		OCCUPIED,
		VACANT_PENDING_RESET,
		RESETTING,
		ERROR
	}

	/**
	 * Immutable snapshot: each change builds a new record and puts it back into the map. A
	 * lastVacantGameTime of 0 means the vacancy start has not been recorded yet.
	 */
	public record DreamspaceRuntimeState(
		ResourceKey<Level> dimension,
		ResourceLocation templateId,
		Set<UUID> openSlippages,
		Set<UUID> playersInside,
		boolean resetPending,
		boolean installInProgress,
		long lastVacantGameTime,
		DreamspaceState state,
		int pendingTransactions
	) {
		/**
		 * Set.copyOf stores an unmodifiable copy and rejects null elements, so callers copy into a
		 * HashSet before changing a set.
		 */
		DreamspaceRuntimeState withOpenSlippages(Set<UUID> value) {
			return new DreamspaceRuntimeState(dimension, templateId, Set.copyOf(value), playersInside, resetPending, installInProgress, lastVacantGameTime, state, pendingTransactions);
		}

		DreamspaceRuntimeState withPlayersInside(Set<UUID> value) {
			return new DreamspaceRuntimeState(dimension, templateId, openSlippages, Set.copyOf(value), resetPending, installInProgress, lastVacantGameTime, state, pendingTransactions);
		}

		DreamspaceRuntimeState withState(DreamspaceState value) {
			return new DreamspaceRuntimeState(dimension, templateId, openSlippages, playersInside, resetPending, installInProgress, lastVacantGameTime, value, pendingTransactions);
		}

		DreamspaceRuntimeState withLastVacantGameTime(long value) {
			return new DreamspaceRuntimeState(dimension, templateId, openSlippages, playersInside, resetPending, installInProgress, value, state, pendingTransactions);
		}

		DreamspaceRuntimeState withInstallInProgress(boolean value) {
			return new DreamspaceRuntimeState(dimension, templateId, openSlippages, playersInside, resetPending, value, lastVacantGameTime, state, pendingTransactions);
		}

		DreamspaceRuntimeState withPendingTransactions(int value) {
			return new DreamspaceRuntimeState(dimension, templateId, openSlippages, playersInside, resetPending, installInProgress, lastVacantGameTime, state, value);
		}
	}

	/**
	 * Dimensions with no entry count as unloaded and vacant in every query below.
	 */
	private static final Map<ResourceKey<Level>, DreamspaceRuntimeState> RUNTIME_BY_DIMENSION = new HashMap<>();

	private DreamspaceRuntimeManager() {
	}

	public static void init() {
		TickEvent.SERVER_POST.register(DreamspaceRuntimeManager::tick);
		PlayerEvent.CHANGE_DIMENSION.register(DreamspaceRuntimeManager::onChangeDimension);
		PlayerEvent.PLAYER_QUIT.register(DreamspaceRuntimeManager::onPlayerQuit);
		LifecycleEvent.SERVER_STARTED.register(DreamspaceRuntimeManager::onServerStarted);
		// Clearing here means no runtime state carries over into the next server start.
		LifecycleEvent.SERVER_STOPPING.register(server -> RUNTIME_BY_DIMENSION.clear());
	}

	public static boolean hasPlayersInside(ResourceKey<Level> dimension) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		return state != null && !state.playersInside().isEmpty();
	}

	public static boolean hasOpenSlippageTo(ResourceKey<Level> dimension) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		return state != null && !state.openSlippages().isEmpty();
	}

	public static boolean hasOpenSlippageReference(ResourceKey<Level> dimension, UUID slippageId) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		return state != null && state.openSlippages().contains(slippageId);
	}

	public static boolean hasPendingTransaction(ResourceKey<Level> dimension) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		return state != null && state.pendingTransactions() > 0;
	}

	/**
	 * All three conditions must hold, and a dimension with no entry counts as vacant.
	 */
	public static boolean isVacant(ResourceKey<Level> dimension) {
		return !hasPlayersInside(dimension)
			&& !hasOpenSlippageTo(dimension)
			&& !hasPendingTransaction(dimension);
	}

	/**
	 * Adds the on-disk occupancy check to the in-memory vacancy test.
	 */
	public static boolean canReset(ResourceKey<Level> dimension) {
		return isVacant(dimension) && !DreamspaceWorldManager.isDimensionOccupiedOnDisk(dimension);
	}

	/**
	 * stateFor creates an entry if none exists. During RESETTING it returns without counting a
	 * transaction. A later complete or fail call still decrements, but Math.max clamps the count
	 * at zero.
	 */
	public static void beginOpenTransaction(ResourceKey<Level> dimension, ResourceLocation worldId) {
		DreamspaceRuntimeState state = stateFor(dimension, worldId);
		if (state.state() == DreamspaceState.RESETTING) {
			Dreamshift.LOGGER.warn("Dreamspace {} reset in progress; deferring open transaction.", dimension.m_135782_());
			return;
		}
		// Cancelling first restores the occupancy state and zeroes the vacancy timestamp, so an
		// interrupted reset starts its delay over.
		if (state.state() == DreamspaceState.VACANT_PENDING_RESET) {
			cancelPendingReset(dimension);
		}
		// The raised count keeps isVacant false while the open is in flight. The installInProgress
		// flag is left unchanged.
		RUNTIME_BY_DIMENSION.put(dimension, state.withPendingTransactions(state.pendingTransactions() + 1)
			.withState(DreamspaceState.INSTALLING));
		Dreamshift.LOGGER.info("Ensuring Dreamspace {} is installed/reset-ready", dimension.m_135782_());
	}

	/**
	 * Does nothing if the entry is gone, for example after onWorldCleared, so the slippage is then
	 * not tracked.
	 */
	public static void completeOpenTransaction(ResourceKey<Level> dimension, UUID slippageId) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		if (state == null) {
			return;
		}
		Set<UUID> openSlippages = new HashSet<>(state.openSlippages());
		openSlippages.add(slippageId);
		// Clamped so a completion without a matching begin cannot go negative. For example, 2
		// becomes 1 and 0 stays 0.
		int pending = Math.max(0, state.pendingTransactions() - 1);
		DreamspaceState newState = state.playersInside().isEmpty() ? DreamspaceState.READY : DreamspaceState.OCCUPIED;
		RUNTIME_BY_DIMENSION.put(dimension, state.withOpenSlippages(openSlippages)
			.withPendingTransactions(pending)
			.withState(newState)
			.withInstallInProgress(false));
		Dreamshift.LOGGER.info("Dreamspace {} now referenced by slippage {}; openSlippages={} playersInside={}",
			dimension.m_135782_(),
			slippageId,
			openSlippages.size(),
			state.playersInside().size()
		);
	}

	/**
	 * Unlike onSlippageRemoved and onPlayerLeft, this does not call scheduleResetIfVacant. A
	 * dimension that ends up vacant here waits for one of those events.
	 */
	public static void failOpenTransaction(ResourceKey<Level> dimension) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		if (state == null) {
			return;
		}
		int pending = Math.max(0, state.pendingTransactions() - 1);
		RUNTIME_BY_DIMENSION.put(dimension, state.withPendingTransactions(pending)
			.withInstallInProgress(false)
			.withState(resolveOccupancyState(state)));
	}

	/**
	 * Removing an id that is not in the set leaves the set unchanged, but the state is still
	 * recomputed and a reset may still be scheduled.
	 */
	public static void onSlippageRemoved(ResourceKey<Level> dimension, UUID slippageId) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		if (state == null) {
			return;
		}
		Set<UUID> openSlippages = new HashSet<>(state.openSlippages());
		openSlippages.remove(slippageId);
		DreamspaceRuntimeState updated = state.withOpenSlippages(openSlippages);
		RUNTIME_BY_DIMENSION.put(dimension, updated.withState(resolveOccupancyState(updated)));
		Dreamshift.LOGGER.info("Dreamspace {} references after removal: openSlippages={} playersInside={}",
			dimension.m_135782_(),
			openSlippages.size(),
			updated.playersInside().size()
		);
		scheduleResetIfVacant(dimension);
	}

	public static void onPlayerEntered(ResourceKey<Level> dimension, UUID playerId) {
		// The entry is created if missing, using worldIdFor as the template id. OCCUPIED is set
		// unconditionally.
		DreamspaceRuntimeState state = stateFor(dimension, worldIdFor(dimension));
		Set<UUID> playersInside = new HashSet<>(state.playersInside());
		playersInside.add(playerId);
		RUNTIME_BY_DIMENSION.put(dimension, state.withPlayersInside(playersInside).withState(DreamspaceState.OCCUPIED));
	}

	/**
	 * Does nothing for an untracked dimension, so no suspension or reset is triggered.
	 */
	public static void onPlayerLeft(MinecraftServer server, ResourceKey<Level> dimension, UUID playerId) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		if (state == null) {
			return;
		}

		Set<UUID> playersInside = new HashSet<>(state.playersInside());
		playersInside.remove(playerId);
		DreamspaceRuntimeState updated = state.withPlayersInside(playersInside);
		RUNTIME_BY_DIMENSION.put(dimension, updated.withState(resolveOccupancyState(updated)));
		// Suspends only when the tracked set is now empty and the world manager also finds no
		// players in the dimension.
		if (!hasPlayersInside(dimension) && !DreamspaceWorldManager.hasPlayersInDimension(server, dimension)) {
			DreamspaceWorldManager.deferSuspensionAfterExit(server, dimension);
			DreamspaceWorldManager.suspendDimension(server, dimension);
		}
		scheduleResetIfVacant(dimension);
	}

	public static void onWorldInstalled(ResourceKey<Level> dimension, ResourceLocation worldId) {
		DreamspaceRuntimeState state = stateFor(dimension, worldId);
		// The new state is computed from the record read before the flag was cleared.
		RUNTIME_BY_DIMENSION.put(dimension, state.withInstallInProgress(false).withState(resolveOccupancyState(state)));
		Dreamshift.LOGGER.info("Dreamspace {} install status: {}", dimension.m_135782_(), resolveOccupancyState(state));
	}

	/**
	 * Dropping the entry makes every query treat the dimension as vacant and unloaded. The next
	 * stateFor call starts it fresh.
	 */
	public static void onWorldCleared(ResourceKey<Level> dimension) {
		RUNTIME_BY_DIMENSION.remove(dimension);
		Dreamshift.LOGGER.info("Dreamspace {} reset complete", dimension.m_135782_());
	}

	public static boolean isResetBlocked(ResourceKey<Level> dimension) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		return state != null && (state.state() == DreamspaceState.RESETTING || state.installInProgress());
	}

	/**
	 * Migration runs first, so its slippage removals are queued before the shared slot is checked
	 * for clearing.
	 */
	private static void onServerStarted(MinecraftServer server) {
		migrateLegacySlippages(server);
		cleanupLegacySharedSlotState(server);
	}

	/**
	 * Collects every PORTAL_OPEN face from every level and removes them after the scan. This way
	 * the saved data is not changed while its values are being iterated.
	 */
	private static void migrateLegacySlippages(MinecraftServer server) {
		List<RestoredSlippage> staleOpenSlippages = new ArrayList<>();

		for (ServerLevel level : server.m_129785_()) {
			for (SlippageFace face : SlippageSavedData.get(level).all().values()) {
				if (face.state() != SlippageState.PORTAL_OPEN) {
					continue;
				}
				ResourceLocation targetWorld = face.targetWorldId();
				// A null target marks a legacy face. Its destination falls back to the world
				// currently loaded in the shared slot.
				boolean legacyTarget = targetWorld == null;
				if (targetWorld == null) {
					targetWorld = DreamspaceWorldManager.getLoadedWorld(server, DreamspaceDimensions.DREAMSPACE_LEVEL)
						.map(DreamspaceWorld::id)
						.orElse(null);
				}
				// An unresolvable face is still queued for removal, but no portal cleanup is
				// attempted for it.
				if (targetWorld == null) {
					Dreamshift.LOGGER.warn("Removing restored slippage {} because shared-slot destination could not be resolved.", face.id());
					staleOpenSlippages.add(new RestoredSlippage(level.m_46472_(), face.id()));
					continue;
				}
				// The resolved key is used only in the log messages below.
				var resolved = DreamspaceRegistry.instanceDimensionKeyFor(targetWorld, face.id());
				try {
					PortalCompatManager.get().removeSlippagePortal(server, face.id());
				} catch (RuntimeException exception) {
					Dreamshift.LOGGER.warn("Portal compat cleanup threw while clearing stale startup portal {}.", face.id(), exception);
				}
				staleOpenSlippages.add(new RestoredSlippage(level.m_46472_(), face.id()));
				if (legacyTarget) {
					Dreamshift.LOGGER.info(
						"Removing restored legacy slippage {} from shared slot {} targeting {}.",
						face.id(),
						DreamspaceDimensions.DREAMSPACE_ID,
						resolved.m_135782_()
					);
				} else {
					Dreamshift.LOGGER.info("Removing restored one-shot slippage {} targeting {}.", face.id(), resolved.m_135782_());
				}
			}
		}

		for (RestoredSlippage slippage : staleOpenSlippages) {
			SlippageManager.removeFaceAfterGrace(server, slippage.originDimension(), slippage.slippageId());
		}
	}

	/**
	 * Skipped when resets are disabled by config, when the shared slot is not vacant, or when the
	 * world manager says it is not ready for replacement.
	 */
	private static void cleanupLegacySharedSlotState(MinecraftServer server) {
		if (DreamshiftConfig.get().preventDreamspacesFromResetting) {
			return;
		}
		if (!isVacant(DreamspaceDimensions.DREAMSPACE_LEVEL)
			|| !DreamspaceWorldManager.isReadyForReplacement(server, DreamspaceDimensions.DREAMSPACE_LEVEL)) {
			return;
		}
		DreamspaceWorldManager.clearDreamspaceContent(server, DreamspaceDimensions.DREAMSPACE_LEVEL);
		Dreamshift.LOGGER.info("Cleared legacy shared Dreamspace slot {}", DreamspaceDimensions.DREAMSPACE_ID);
	}

	private static void onChangeDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
		MinecraftServer server = player.m_20194_();
		// Leaving is handled before entering. from may be null, and moving between two dreamspaces
		// updates both.
		if (from != null && DreamspaceRegistry.isDreamspaceDimension(from)) {
			onPlayerLeft(server, from, player.m_20148_());
		}
		if (DreamspaceRegistry.isDreamspaceDimension(to)) {
			onPlayerEntered(to, player.m_20148_());
		}
	}

	private static void onPlayerQuit(ServerPlayer player) {
		// A quitting player is counted as leaving whatever dreamspace their current level is.
		ResourceKey<Level> dimension = player.m_284548_().m_46472_();
		if (DreamspaceRegistry.isDreamspaceDimension(dimension)) {
			onPlayerLeft(player.m_20194_(), dimension, player.m_20148_());
		}
	}

	private static void tick(MinecraftServer server) {
		long now = server.m_129783_().m_46467_();
		// Iterates over a copy because the loop body puts and removes map entries.
		for (Map.Entry<ResourceKey<Level>, DreamspaceRuntimeState> entry : new ArrayList<>(RUNTIME_BY_DIMENSION.entrySet())) {
			ResourceKey<Level> dimension = entry.getKey();
			DreamspaceRuntimeState state = entry.getValue();
			if (state.state() != DreamspaceState.VACANT_PENDING_RESET) {
				continue;
			}
			// Each of the three checks below cancels the pending reset rather than only skipping
			// it. The timestamp is cleared, so the delay restarts if the dimension is scheduled
			// again.
			if (shouldPreventReset(dimension)) {
				cancelPendingReset(dimension);
				continue;
			}
			// Asks SlippageManager directly, in addition to the openSlippages set that isVacant
			// checks.
			if (SlippageManager.hasOpenSlippageToDimension(server, dimension)) {
				cancelPendingReset(dimension);
				continue;
			}
			if (!isVacant(dimension)) {
				cancelPendingReset(dimension);
				continue;
			}

			// The first tick after scheduling only records when the vacancy started.
			long vacantSince = state.lastVacantGameTime();
			// Zero is the not-yet-recorded value set by scheduleResetIfVacant and
			// cancelPendingReset.
			if (vacantSince <= 0L) {
				RUNTIME_BY_DIMENSION.put(dimension, state.withLastVacantGameTime(now));
				continue;
			}
			// If the world is not ready for replacement, the recorded timestamp is kept and
			// retirement is retried on each later tick.
			if (now - vacantSince < VACANT_RESET_DELAY_TICKS || !DreamspaceWorldManager.isReadyForReplacement(server, dimension)) {
				continue;
			}

			// RESETTING is stored before retirement so that beginOpenTransaction and
			// isResetBlocked see it in the meantime.
			RUNTIME_BY_DIMENSION.put(dimension, state.withState(DreamspaceState.RESETTING));
			Optional<ResourceLocation> worldId = DreamspaceRegistry.worldIdFromDimension(dimension);
			// Without a registered world id, the entry is dropped and nothing is retired.
			if (worldId.isEmpty()) {
				RUNTIME_BY_DIMENSION.remove(dimension);
				continue;
			}

			Dreamshift.LOGGER.info("Dreamspace {} vacant for {} ticks; retiring runtime state",
				dimension.m_135782_(),
				now - state.lastVacantGameTime()
			);
			// On success the entry is removed. On failure it goes back to VACANT_PENDING_RESET
			// with the old timestamp, so the elapsed delay still counts and retirement is retried
			// next tick.
			if (DreamspaceWorldManager.retireVacantWorld(server, dimension)) {
				onWorldCleared(dimension);
			} else {
				RUNTIME_BY_DIMENSION.put(dimension, state.withState(DreamspaceState.VACANT_PENDING_RESET));
			}
		}
	}

	/**
	 * Gives up if the dimension is not vacant, is protected by config, is the legacy shared
	 * dimension, is untracked, or is already pending or resetting.
	 */
	private static void scheduleResetIfVacant(ResourceKey<Level> dimension) {
		if (!isVacant(dimension)) {
			return;
		}
		if (shouldPreventReset(dimension)) {
			return;
		}
		if (DreamspaceDimensions.isLegacySharedDimension(dimension.m_135782_())) {
			return;
		}
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		if (state == null) {
			return;
		}
		if (state.state() == DreamspaceState.VACANT_PENDING_RESET || state.state() == DreamspaceState.RESETTING) {
			return;
		}
		// Zeroing the timestamp lets the next tick record when the vacancy began.
		RUNTIME_BY_DIMENSION.put(dimension, state.withState(DreamspaceState.VACANT_PENDING_RESET).withLastVacantGameTime(0L));
		Dreamshift.LOGGER.info("Dreamspace {} became vacant; reset scheduled", dimension.m_135782_());
	}

	/**
	 * The config flag protects only non-instance dimensions, so instance dimensions are scheduled
	 * and retired regardless.
	 */
	private static boolean shouldPreventReset(ResourceKey<Level> dimension) {
		return DreamshiftConfig.get().preventDreamspacesFromResetting
			&& !DreamspaceRegistry.isInstanceDimension(dimension);
	}

	private static void cancelPendingReset(ResourceKey<Level> dimension) {
		DreamspaceRuntimeState state = RUNTIME_BY_DIMENSION.get(dimension);
		if (state == null) {
			return;
		}
		RUNTIME_BY_DIMENSION.put(dimension, state.withState(resolveOccupancyState(state)).withLastVacantGameTime(0L));
	}

	/**
	 * Priority is players, then open slippages, then the install flag. Pending transactions are
	 * not considered, so a dimension with only a pending open resolves to UNLOADED.
	 */
	private static DreamspaceState resolveOccupancyState(DreamspaceRuntimeState state) {
		if (!state.playersInside().isEmpty()) {
			return DreamspaceState.OCCUPIED;
		}
		if (!state.openSlippages().isEmpty()) {
			return DreamspaceState.READY;
		}
		if (state.installInProgress()) {
			return DreamspaceState.INSTALLING;
		}
		return DreamspaceState.UNLOADED;
	}

	/**
	 * worldId is used only when the entry is created. An existing entry keeps its original
	 * templateId.
	 */
	private static DreamspaceRuntimeState stateFor(ResourceKey<Level> dimension, ResourceLocation worldId) {
		return RUNTIME_BY_DIMENSION.computeIfAbsent(dimension, key -> new DreamspaceRuntimeState(
			dimension,
			worldId,
			Set.of(),
			Set.of(),
			false,
			false,
			0L,
			DreamspaceState.UNLOADED,
			0
		));
	}

	/**
	 * Holds a face to remove after the startup scan, keyed by the level it was found in.
	 */
	private record RestoredSlippage(ResourceKey<Level> originDimension, UUID slippageId) {
	}

	/**
	 * Falls back to the dimension's own location when the registry has no world id for it.
	 */
	private static ResourceLocation worldIdFor(ResourceKey<Level> dimension) {
		return DreamspaceRegistry.worldIdFromDimension(dimension).orElse(dimension.m_135782_());
	}
}
