/*
 * Decides whether a player may enter Dreamspace, schedules the move there behind a delayed
 * transition mask, and later sends them back to a saved return target. Public entry starts at
 * enterDreamspace. A targeted or packaged world is handed to DreamspaceSessionManager. Otherwise a
 * default scene is placed in the shared DREAMSPACE_LEVEL, and with no scene a bare platform is
 * used. The scene and platform paths store a return position in SlipReturnStorage before
 * scheduling and remove it if scheduling is refused. Returning reads that stored target or the
 * failsafe anchor, teleports to a safe spot, then restores inventory, clears saved state, starts
 * natural slip cooldowns and releases vacant sessions.
 */
package dev.dorrario.dreamshift.slip;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;
import dev.dorrario.dreamshift.scene.DreamspaceScene;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.scene.DreamspaceScenePlacer;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSafety;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * Owns Dreamspace entry eligibility, placement, and return handling.
 */
public final class RealitySlipManager {
	/**
	 * Only static members exist, so no instance is ever created.
	 */
	private RealitySlipManager() {}

	/**
	 * Applies config and state checks before a player enters the Dreamspace instance.
	 */
	public static boolean canSlip(ServerPlayer player) {
		DreamshiftConfig config = DreamshiftConfig.get();
		// Runs the same four checks as validateCanEnterDreamspace in the same order, but sends no
		// message; the dimension check applies to the level the player is in now.
		return config.enableRealitySlips
				&& config.enableDreamspaceTransitions
				&& !isInDreamspace(player)
				&& config.isDimensionAllowed(player.m_284548_().m_46472_())
				&& !DreamspaceWorldManager.getWorldIds(player.m_20194_()).isEmpty();
	}

	/**
	 * Validates whether the player can currently enter Dreamspace and reports the reason.
	 */
	public static boolean validateCanEnterDreamspace(ServerPlayer player) {
		// Non-quiet form, so any refusal also sends the player the matching translatable message.
		return validateCanEnterDreamspace(player, false);
	}

	/**
	 * Validates whether the player can currently enter Dreamspace.
	 */
	public static boolean validateCanEnterDreamspace(ServerPlayer player, boolean quiet) {
		// Checks stop at the first failure, so the player hears one reason only; a player already
		// in Dreamspace whose dimension is also blocked is told already_in_dreamspace, not
		// dimension_blocked.
		DreamshiftConfig config = DreamshiftConfig.get();
		if (!config.enableRealitySlips || !config.enableDreamspaceTransitions) {
			if (!quiet) {
				player.m_213846_(Component.m_237115_("command.dreamshift.slip.disabled"));
			}
			return false;
		}

		if (isInDreamspace(player)) {
			if (!quiet) {
				player.m_213846_(Component.m_237115_("command.dreamshift.slip.already_in_dreamspace"));
			}
			return false;
		}

		if (!config.isDimensionAllowed(player.m_284548_().m_46472_())) {
			if (!quiet) {
				// The blocked dimension's id is passed as the message argument so the player sees
				// which dimension was refused.
				player.m_213846_(Component.m_237110_("command.dreamshift.slip.dimension_blocked", player.m_284548_().m_46472_().m_135782_()));
			}
			return false;
		}

		// An empty id list from DreamspaceWorldManager means there is no Dreamspace world on this
		// server to enter.
		if (DreamspaceWorldManager.getWorldIds(player.m_20194_()).isEmpty()) {
			if (!quiet) {
				player.m_213846_(Component.m_237115_("command.dreamshift.slip.missing_dimension"));
			}
			return false;
		}

		return true;
	}

	/**
	 * Transfers a player into Dreamspace using the default world or scene selection.
	 */
	public static boolean enterDreamspace(ServerPlayer player, SlipReason reason) {
		return enterDreamspace(player, reason, null, false);
	}

	/**
	 * Transfers a player into a specific containerized Dreamspace world.
	 */
	public static boolean enterDreamspace(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId) {
		return enterDreamspace(player, reason, null, false, targetWorldId);
	}

	/**
	 * Transfers a player into Dreamspace using the default world or scene selection.
	 */
	public static boolean enterDreamspace(ServerPlayer player, SlipReason reason, ReturnTarget returnTarget, boolean quiet) {
		return enterDreamspace(player, reason, returnTarget, quiet, null);
	}

	/**
	 * Transfers a player into the Dreamspace instance using a targeted or selected world.
	 */
	public static boolean enterDreamspace(ServerPlayer player, SlipReason reason, ReturnTarget returnTarget, boolean quiet, ResourceLocation targetWorldId) {
		// A targeted id is only checked for existence here; every other entry rule is left to
		// DreamspaceSessionManager.enterDirect, which receives the id unchanged.
		if (targetWorldId != null) {
			Optional<DreamspaceWorld> targetedWorld = DreamspaceWorldManager.getWorld(player.m_20194_(), targetWorldId);
			if (targetedWorld.isEmpty()) {
				if (!quiet) {
					player.m_213846_(Component.m_237113_("Dreamspace world " + targetWorldId + " is not available."));
				}
				return false;
			}

			return DreamspaceSessionManager.enterDirect(player, reason, returnTarget, quiet, targetWorldId);
		}

		// Packaged worlds win over scenes: only when selectPackaged returns empty does selection
		// fall through to the scene path below.
		Optional<DreamspaceWorld> world = DreamspaceWorldManager.selectPackaged(player, null);
		if (world.isPresent()) {
			return DreamspaceSessionManager.enterDirect(player, reason, returnTarget, quiet, world.get().id());
		}

		// With no default scene the player still enters, landing on a generated platform instead
		// of a scene.
		Optional<DreamspaceScene> scene = DreamspaceSceneManager.getDefaultScene();
		if (scene.isEmpty()) {
			return enterDreamspaceWithoutScene(player, reason, returnTarget, quiet);
		}

		return enterDreamspace(player, reason, scene.get(), returnTarget, quiet);
	}

	/**
	 * Transfers a player into the shared Dreamspace dimension using the given scene.
	 */
	public static boolean enterDreamspace(ServerPlayer player, SlipReason reason, DreamspaceScene scene) {
		return enterDreamspace(player, reason, scene, null, false);
	}

	/**
	 * Prepares a shared-dimension Dreamspace arrival.
	 */
	public static boolean enterDreamspace(ServerPlayer player, SlipReason reason, DreamspaceScene scene, ReturnTarget returnTarget, boolean quiet) {
		// The scene path targets the shared DREAMSPACE_LEVEL, whatever world ids exist, and
		// validation runs before any placement so a refused player causes no world changes.
		if (!validateCanEnterDreamspace(player, quiet)) {
			return false;
		}

		ServerLevel dreamspace = player.m_20194_().m_129880_(DreamspaceDimensions.DREAMSPACE_LEVEL);
		ServerLevel originLevel = player.m_284548_();

		DreamspaceScenePlacer.PlacementResult placementResult = DreamspaceScenePlacer.ensureScenePlaced(dreamspace, scene);
		// A missing structure or failed placement does not block entry; it is logged and the
		// player is sent to the platform fallback, which re-validates on its own.
		if (placementResult == DreamspaceScenePlacer.PlacementResult.MISSING_STRUCTURE || placementResult == DreamspaceScenePlacer.PlacementResult.PLACEMENT_FAILED) {
			if (!quiet) {
				player.m_213846_(Component.m_237110_("command.dreamshift.scene.place.failure", scene.id(), scene.structureId()));
			}
			Dreamshift.LOGGER.warn("Entering Dreamspace for {} without scene {} because placement result was {}.", player.m_36316_().getName(), scene.id(), placementResult);
			return enterDreamspaceWithoutScene(player, reason, returnTarget, quiet);
		}

		// An occupied origin aborts with no fallback, and nothing has been stored yet, so there is
		// nothing to undo.
		if (placementResult == DreamspaceScenePlacer.PlacementResult.ORIGIN_OCCUPIED) {
			if (!quiet) {
				player.m_213846_(Component.m_237110_("command.dreamshift.scene.place.origin_occupied", scene.id()));
			}
			return false;
		}

		// The return target is stored before scheduling because the transfer runs later in a
		// callback, and return code reads this entry; an explicit target overrides the tracker's
		// resolved anchor.
		ReturnTarget resolvedReturnTarget = returnTarget == null ? SlipReturnAnchorTracker.resolve(player) : returnTarget;
		storeReturnPosition(player, resolvedReturnTarget);

		BlockPos spawnPos = DreamspaceScenePlacer.resolveSpawnPos(scene);
		// The player keeps their own yaw and pitch on arrival; a true result only means the
		// transfer was scheduled, not that the teleport has run.
		boolean scheduledTransfer = enterDreamspaceWithMask(player, spawnPos, player.m_146908_(), player.m_146909_(), resolvedReturnTarget);
		// A refused schedule leaves no stored return position behind, so a later return does not
		// pick up a target for a slip that never happened.
		if (!scheduledTransfer) {
			SlipReturnStorage.get(player.m_20194_()).remove(player.m_20148_());
			return false;
		}

		Dreamshift.LOGGER.debug(
				"Reality slip entered for {}. Reason={}, scene={}, return dimension={}",
				player.m_36316_().getName(),
				reason,
				scene.id(),
				originLevel.m_46472_().m_135782_()
		);
		if (!quiet) {
			player.m_213846_(Component.m_237110_("command.dreamshift.slip.success_scene", reason.name(), scene.id()));
		}
		return true;
	}

	/**
	 * Transfers a player into a containerized packaged Dreamspace world.
	 */
	private static boolean enterDreamspaceWorld(ServerPlayer player, SlipReason reason, DreamspaceWorld world, ReturnTarget returnTarget, boolean quiet) {
		// Checks run from cheapest and side-effect free (config, item presence, occupancy) to
		// those that change state (cleanup, install, item transfer), so an early refusal leaves
		// the world and the player's items alone.
		if (!validateCanEnterDreamspace(player, quiet)) {
			return false;
		}

		if (!hasRequiredItem(player, world)) {
			if (!quiet) {
				player.m_213846_(Component.m_237113_("A required item is missing for Dreamspace world " + world.id() + "."));
			}
			return false;
		}

		ResourceKey<Level> dimension = world.dimensionKey();
		if (DreamspaceRuntimeManager.hasPlayersInside(dimension)) {
			if (!quiet) {
				player.m_213846_(Component.m_237113_("Dreamspace is already occupied and cannot be replaced yet."));
			}
			return false;
		}

		// Portal cleanup runs before the readiness check, so the check sees the state as it is
		// after cleanup.
		SlippageManager.cleanupDreamspacePortalStateIfUnused(player.m_20194_());
		if (!DreamspaceWorldManager.isReadyForReplacement(player.m_20194_(), dimension)) {
			if (!quiet) {
				player.m_213846_(Component.m_237113_("Dreamspace is still unloading. Try slipping again in a moment."));
			}
			return false;
		}

		// A failed install returns false without any player message, even when quiet is false.
		if (!DreamspaceWorldManager.ensureInstalled(player.m_20194_(), world)) {
			return false;
		}

		// The access item is prepared only after the world is installed; if scheduling later
		// fails, restorePendingTransferItem hands it back.
		if (!prepareRequiredItemTransfer(player, world)) {
			if (!quiet) {
				player.m_213846_(Component.m_237113_("A required item is missing for Dreamspace world " + world.id() + "."));
			}
			return false;
		}

		ServerLevel originLevel = player.m_284548_();
		ReturnTarget resolvedReturnTarget = returnTarget == null ? SlipReturnAnchorTracker.resolve(player) : returnTarget;
		storeReturnPosition(player, resolvedReturnTarget);

		ServerLevel dreamspace = player.m_20194_().m_129880_(dimension);
		if (dreamspace == null) {
			if (!quiet) {
				player.m_213846_(Component.m_237115_("command.dreamshift.slip.missing_dimension"));
			}
			return false;
		}

		// A generator context for the dimension supplies the arrival point and overrides the
		// world's configured arrivalPos; yaw and pitch fall back to the player's current facing.
		Vec3 arrival = FamiliarBackroomsGenerator.contextForDimension(dimension)
				.map(FamiliarBackroomsGenerator.GenerationContext::arrival)
				.orElse(world.arrivalPos());

		boolean scheduledTransfer = enterDreamspaceWithMask(
				player,
				dreamspace,
				arrival,
				world.arrivalYaw().orElse(player.m_146908_()),
				world.arrivalPitch().orElse(player.m_146909_()),
				resolvedReturnTarget
		);
		if (!scheduledTransfer) {
			SlipReturnStorage.get(player.m_20194_()).remove(player.m_20148_());
			DystopicRuinsAccess.restorePendingTransferItem(player);
			return false;
		}

		Dreamshift.LOGGER.debug(
				"Reality slip entered for {}. Reason={}, world={}, dimension={}, return dimension={}",
				player.m_36316_().getName(),
				reason,
				world.id(),
				dimension.m_135782_(),
				originLevel.m_46472_().m_135782_()
		);
		if (!quiet) {
			player.m_213846_(Component.m_237110_("command.dreamshift.slip.success_scene", reason.name(), world.id()));
		}
		return true;
	}

	/**
	 * Returns a player from Dreamspace to their saved return target, or to the overworld spawn when none is saved.
	 */
	public static boolean returnFromDreamspace(ServerPlayer player) {
		// Outside Dreamspace this returns false without touching any stored state.
		if (!isInDreamspace(player)) {
			return false;
		}

		// If a saved target exists but cannot be reached, this returns false and keeps the target;
		// the overworld spawn is used only when nothing is saved at all.
		Optional<ReturnTarget> returnTarget = findSavedReturnTarget(player);
		if (returnTarget.isPresent()) {
			if (!teleportToSavedReturnTarget(player, returnTarget.get())) {
				return false;
			}
			completeSuccessfulReturn(player);
			return true;
		}

		boolean fallbackSuccess = returnToOverworldSpawn(player);
		if (fallbackSuccess) {
			completeSuccessfulReturn(player);
		}
		return fallbackSuccess;
	}

	/**
	 * Returns a player to their saved return target after respawning from Dreamspace.
	 */
	public static boolean returnAfterDreamspaceRespawn(ServerPlayer player) {
		// No Dreamspace check here, because after respawn the player is already outside; the
		// normal inventory is restored even when the teleport fails, while the other cleanup runs
		// only on success.
		Optional<ReturnTarget> returnTarget = findSavedReturnTarget(player);
		boolean returned = returnTarget.isPresent() && teleportToSavedReturnTarget(player, returnTarget.get());
		if (DreamspaceInventoryIsolation.hasNormalInventorySnapshot(player)) {
			DreamspaceInventoryIsolation.restoreNormalInventory(player);
		}
		if (returned) {
			completeSuccessfulReturn(player);
		}
		return returned;
	}

	private static Optional<ReturnTarget> findSavedReturnTarget(ServerPlayer player) {
		// SlipReturnStorage is consulted first; the failsafe manager's anchor is used only when
		// storage holds nothing for the player.
		return getStoredReturnTarget(player)
				.or(() -> DreamspaceReturnFailsafeManager.getSavedReturnAnchor(player));
	}

	private static boolean teleportToSavedReturnTarget(ServerPlayer player, ReturnTarget returnTarget) {
		// The target stores a dimension id, so it is turned back into a level key; if that level
		// is not loaded the anchor is kept for a later try.
		ResourceKey<Level> returnDimension = ResourceKey.m_135785_(Registries.f_256858_, returnTarget.dimension());
		ServerLevel returnLevel = player.m_20194_().m_129880_(returnDimension);
		if (returnLevel == null) {
			Dreamshift.LOGGER.warn(
					"Could not return {} because saved return dimension {} is unavailable; retaining the return anchor.",
					player.m_36316_().getName(),
					returnTarget.dimension()
			);
			return false;
		}

		Vec3 requestedPosition = returnTarget.position();
		// The arrival chunk is loaded before the safety search so the search can inspect the
		// blocks around the requested position.
		prepareArrivalChunk(player, returnLevel, BlockPos.m_274446_(requestedPosition));
		Optional<Vec3> safePosition = DreamspaceSafety.findSafeReturnPosition(
				returnLevel,
				player,
				requestedPosition
		);
		if (safePosition.isEmpty()) {
			Dreamshift.LOGGER.warn(
					"Could not find a safe return position for {} near {} in {}; retaining the return anchor.",
					player.m_36316_().getName(),
					requestedPosition,
					returnTarget.dimension()
			);
			return false;
		}

		Vec3 resolvedPosition = safePosition.get();
		// Any real shift counts as an adjustment; a safe spot one block above the request gives
		// 1.0, well over the 0.0001 tolerance, and is logged.
		if (resolvedPosition.m_82557_(requestedPosition) > 0.0001) {
			Dreamshift.LOGGER.warn(
					"Adjusted unsafe Dreamspace return for {} from {} to {} in {}.",
					player.m_36316_().getName(),
					requestedPosition,
					resolvedPosition,
					returnTarget.dimension()
			);
		}

		return teleportToExactPositionVanilla(
				player,
				returnLevel,
				resolvedPosition,
				returnTarget.yaw(),
				returnTarget.pitch()
		);
	}

	/**
	 * Inventory is restored and return protection applied before stored targets are cleared, and
	 * session release runs last, once the player is out of Dreamspace.
	 */
	private static void completeSuccessfulReturn(ServerPlayer player) {
		if (DreamspaceInventoryIsolation.hasNormalInventorySnapshot(player)) {
			DreamspaceInventoryIsolation.restoreNormalInventory(player);
		}
		DreamspaceReturnFailsafeManager.protectAfterReturn(player);
		SlipReturnStorage.get(player.m_20194_()).remove(player.m_20148_());
		DreamspaceReturnFailsafeManager.clearSavedReturnAnchor(player);
		NaturalSlipCooldowns.start(player);
		clearDreamspaceIfVacant(player);
	}

	/**
	 * Returns whether a player is currently inside a Dreamspace dimension.
	 */
	public static boolean isInDreamspace(ServerPlayer player) {
		// Counts as Dreamspace any dimension that DreamspaceRegistry reports, not only the shared
		// DREAMSPACE_LEVEL.
		return DreamspaceRegistry.isDreamspaceDimension(player.m_284548_().m_46472_());
	}

	/**
	 * The argument only supplies the server; that player is also counted if they are inside
	 * Dreamspace.
	 */
	private static boolean hasAnyPlayerInDreamspace(ServerPlayer ignoredPlayer) {
		return ignoredPlayer.m_20194_().m_6846_().m_11314_().stream().anyMatch(RealitySlipManager::isInDreamspace);
	}

	/**
	 * Records this participant's return before asking for vacant sessions to be released across
	 * the whole server.
	 */
	private static void clearDreamspaceIfVacant(ServerPlayer player) {
		DreamspaceSessionManager.onParticipantReturned(player);
		DreamspaceSessionManager.releaseVacantSessions(player.m_20194_());
	}

	/**
	 * Enters a world dimension that has already been prepared for a session.
	 */
	public static boolean enterPreparedWorldSession(ServerPlayer player, SlipReason reason, DreamspaceWorld world, ResourceKey<Level> dimension, ReturnTarget returnTarget, boolean quiet) {
		// Unlike enterDreamspaceWorld, this does no config validation, occupancy, readiness or
		// install check; it only checks items, the target level and scheduling.
		if (!hasRequiredItem(player, world)) {
			if (!quiet) player.m_213846_(Component.m_237113_("A required item is missing for Dreamspace world " + world.id() + "."));
			return false;
		}
		if (!prepareRequiredItemTransfer(player, world)) {
			if (!quiet) player.m_213846_(Component.m_237113_("A required item is missing for Dreamspace world " + world.id() + "."));
			return false;
		}
		ServerLevel dreamspace = player.m_20194_().m_129880_(dimension);
		if (dreamspace == null) {
			if (!quiet) player.m_213846_(Component.m_237115_("command.dreamshift.slip.missing_dimension"));
			return false;
		}
		ReturnTarget resolvedReturnTarget = returnTarget == null ? SlipReturnAnchorTracker.resolve(player) : returnTarget;
		storeReturnPosition(player, resolvedReturnTarget);
		Vec3 arrival = FamiliarBackroomsGenerator.contextForDimension(dimension).map(FamiliarBackroomsGenerator.GenerationContext::arrival).orElse(world.arrivalPos());
		boolean scheduledTransfer = enterDreamspaceWithMask(player, dreamspace, arrival, world.arrivalYaw().orElse(player.m_146908_()), world.arrivalPitch().orElse(player.m_146909_()), resolvedReturnTarget);
		if (!scheduledTransfer) {
			SlipReturnStorage.get(player.m_20194_()).remove(player.m_20148_());
			DystopicRuinsAccess.restorePendingTransferItem(player);
			return false;
		}
		if (!quiet) player.m_213846_(Component.m_237110_("command.dreamshift.slip.success_scene", reason.name(), world.id()));
		return true;
	}

	/**
	 * Moves a player between Dreamspace levels behind the transition mask.
	 */
	public static boolean transferWithinDreamspace(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch) {
		return transferWithinDreamspace(player, targetLevel, targetFeetPos, yaw, pitch, DreamshiftTransitionVisual.MASK);
	}

	public static boolean transferWithinDreamspaceGlitched(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch) {
		return transferWithinDreamspace(player, targetLevel, targetFeetPos, yaw, pitch, DreamshiftTransitionVisual.GLITCH);
	}

	/**
	 * Only the target is checked here; the callback checks dimensions again when the delayed
	 * transfer actually runs.
	 */
	private static boolean transferWithinDreamspace(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch, DreamshiftTransitionVisual visual) {
		if (!DreamspaceRegistry.isDreamspaceDimension(targetLevel.m_46472_())) {
			return false;
		}
		// The callback runs later, so it captures a fresh Vec3 built from the coordinates rather
		// than the caller's object.
		Vec3 immutableTargetFeetPos = new Vec3(targetFeetPos.m_7096_(), targetFeetPos.m_7098_(), targetFeetPos.m_7094_());
		return DreamshiftTransitionMaskManager.startDelayedTransfer(
				player,
				transferPlayer -> {
					if (!DreamspaceRegistry.isDreamspaceDimension(transferPlayer.m_284548_().m_46472_())
							&& !DreamspaceRegistry.isDreamspaceDimension(targetLevel.m_46472_())) {
						return false;
					}
					teleportToExactPosition(transferPlayer, targetLevel, immutableTargetFeetPos, yaw, pitch);
					// Success means the player ended up in the target level's dimension; the
					// failure callback does nothing, so no state is rolled back for moves inside
					// Dreamspace.
					return targetLevel.m_46472_().equals(transferPlayer.m_284548_().m_46472_());
				},
				failedPlayer -> {},
				"Dreamspace dive",
				visual
		);
	}

	/**
	 * No mask and no delay: both the current and the target dimension must be Dreamspace, and the
	 * move happens at once.
	 */
	public static boolean transferWithinDreamspaceImmediate(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch) {
		if (!DreamspaceRegistry.isDreamspaceDimension(player.m_284548_().m_46472_())
				|| !DreamspaceRegistry.isDreamspaceDimension(targetLevel.m_46472_())) {
			return false;
		}
		teleportToExactPosition(player, targetLevel, targetFeetPos, yaw, pitch);
		return targetLevel.m_46472_().equals(player.m_284548_().m_46472_());
	}

	/**
	 * Remembers the origin position a player should return to later.
	 */
	public static void recordReturnFromSlippageContact(ServerPlayer player) {
		// Stores the tracker's resolved anchor, not the player's raw current position.
		storeReturnPosition(player, SlipReturnAnchorTracker.resolve(player));
	}

	/**
	 * Remembers a feet position inside the player's current dimension for return.
	 */
	public static void recordReturnFromSlippageContact(ServerPlayer player, Vec3 returnFeetPosition) {
		// Uses the given feet position in the player's current dimension, with the player's
		// current facing.
		storeReturnPosition(player, new ReturnTarget(
				player.m_284548_().m_46472_().m_135782_(),
				returnFeetPosition.m_7096_(),
				returnFeetPosition.m_7098_(),
				returnFeetPosition.m_7094_(),
				player.m_146908_(),
				player.m_146909_()
		));
	}

	/**
	 * Captures the player's current safe return position without mutating the stored return anchor.
	 */
	public static ReturnTarget captureReturnTarget(ServerPlayer player) {
		// Resolves the same anchor that entry would store, but leaves SlipReturnStorage unchanged.
		return SlipReturnAnchorTracker.resolve(player);
	}

	/**
	 * Returns whether a return position is currently stored for the player.
	 */
	public static boolean hasStoredReturnPosition(ServerPlayer player) {
		return SlipReturnStorage.get(player.m_20194_()).has(player.m_20148_());
	}

	public static java.util.Optional<ReturnTarget> getStoredReturnTarget(ServerPlayer player) {
		// Converts the stored entry into a ReturnTarget; the game-time field saved with it is
		// dropped.
		return SlipReturnStorage.get(player.m_20194_()).get(player.m_20148_())
				.map(position -> new ReturnTarget(
						position.dimensionId(),
						position.x(),
						position.y(),
						position.z(),
						position.yaw(),
						position.pitch()
				));
	}

	/**
	 * Ensures a return target for the source dimension is stored, copying a tracked anchor into
	 * the return storage when needed.
	 */
	public static java.util.Optional<ReturnTarget> ensureStoredReturnTarget(ServerPlayer player, ResourceKey<Level> sourceDimension) {
		// Worked cases: source is Dreamspace with any stored target, so stored is returned
		// whatever its dimension; source is the overworld and stored is overworld, so stored is
		// returned; stored is nether with an overworld tracked anchor, so the anchor replaces the
		// stored entry and is returned.
		java.util.Optional<ReturnTarget> stored = getStoredReturnTarget(player);
		if (DreamspaceRegistry.isDreamspaceDimension(sourceDimension) && stored.isPresent()) {
			return stored;
		}
		if (stored.isPresent() && stored.get().dimension().equals(sourceDimension.m_135782_())) {
			return stored;
		}

		java.util.Optional<ReturnTarget> tracked = SlipReturnAnchorTracker.get(player.m_20148_(), sourceDimension);
		if (tracked.isPresent()) {
			storeReturnPosition(player, tracked.get());
			return tracked;
		}

		// By this point any stored target is either absent or belongs to another dimension, so the
		// filter yields empty.
		return stored.filter(target -> target.dimension().equals(sourceDimension.m_135782_()));
	}

	/**
	 * Clears the saved return position for the player.
	 */
	public static void clearStoredReturnPosition(ServerPlayer player) {
		SlipReturnStorage.get(player.m_20194_()).remove(player.m_20148_());
	}

	public static void restoreNormalInventoryIfPresent(ServerPlayer player) {
		if (DreamspaceInventoryIsolation.hasNormalInventorySnapshot(player)) {
			DreamspaceInventoryIsolation.restoreNormalInventory(player);
		}
	}

	/**
	 * A null target makes the full overload record the player's current dimension, position and
	 * facing.
	 */
	private static void storeReturnPosition(ServerPlayer player) {
		storeReturnPosition(player, null);
	}

	/**
	 * Each field comes from the target when given, else from the player; the time value always
	 * comes from the player's current level, even when the target names another dimension.
	 */
	private static void storeReturnPosition(ServerPlayer player, ReturnTarget returnTarget) {
		SlipReturnStorage storage = SlipReturnStorage.get(player.m_20194_());
		ServerLevel currentLevel = player.m_284548_();
		net.minecraft.resources.ResourceLocation dimension = returnTarget == null ? currentLevel.m_46472_().m_135782_() : returnTarget.dimension();
		double x = returnTarget == null ? player.m_20185_() : returnTarget.x();
		double y = returnTarget == null ? player.m_20186_() : returnTarget.y();
		double z = returnTarget == null ? player.m_20189_() : returnTarget.z();
		float yaw = returnTarget == null ? player.m_146908_() : returnTarget.yaw();
		float pitch = returnTarget == null ? player.m_146909_() : returnTarget.pitch();
		storage.put(
				player.m_20148_(),
				new SlipReturnStorage.StoredReturnPosition(
						dimension,
						x,
						y,
						z,
						yaw,
						pitch,
						currentLevel.m_46467_()
				)
		);
	}

	private static boolean enterDreamspaceWithoutScene(ServerPlayer player, SlipReason reason) {
		return enterDreamspaceWithoutScene(player, reason, null, false);
	}

	/**
	 * Platform fallback: validate, store the return target, find and build a platform near
	 * DREAMSPACE_SPAWN, then arrive at platformCenter.m_7494_() with the player's own facing.
	 */
	private static boolean enterDreamspaceWithoutScene(ServerPlayer player, SlipReason reason, ReturnTarget returnTarget, boolean quiet) {
		if (!validateCanEnterDreamspace(player, quiet)) {
			return false;
		}

		ServerLevel dreamspace = player.m_20194_().m_129880_(DreamspaceDimensions.DREAMSPACE_LEVEL);
		ServerLevel originLevel = player.m_284548_();

		ReturnTarget resolvedReturnTarget = returnTarget == null ? SlipReturnAnchorTracker.resolve(player) : returnTarget;
		storeReturnPosition(player, resolvedReturnTarget);

		BlockPos platformCenter = DreamspaceSafety.resolvePlatformCenter(dreamspace, DreamspaceDimensions.DREAMSPACE_SPAWN);
		DreamspaceSafety.ensurePlatform(dreamspace, platformCenter);
		boolean scheduledTransfer = enterDreamspaceWithMask(player, platformCenter.m_7494_(), player.m_146908_(), player.m_146909_(), resolvedReturnTarget);
		if (!scheduledTransfer) {
			SlipReturnStorage.get(player.m_20194_()).remove(player.m_20148_());
			return false;
		}

		Dreamshift.LOGGER.debug(
				"Reality slip entered for {}. Reason={}, no enabled scene available, return dimension={}",
				player.m_36316_().getName(),
				reason,
				originLevel.m_46472_().m_135782_()
		);
		if (!quiet) {
			player.m_213846_(Component.m_237110_("command.dreamshift.slip.success", reason.name()));
		}
		return true;
	}

	/**
	 * Used only when no return target is saved; returns false if the overworld level is not
	 * loaded.
	 */
	private static boolean returnToOverworldSpawn(ServerPlayer player) {
		ServerLevel overworld = player.m_20194_().m_129880_(Level.f_46428_);
		if (overworld == null) {
			return false;
		}

		// The spawn block's corner is shifted by 0.5 on x and z, so spawn (10, 64, -3) becomes
		// feet position (10.5, 64, -2.5).
		BlockPos spawnPos = overworld.m_220360_();
		return teleportToExactPositionVanilla(
				player,
				overworld,
				new Vec3(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5),
				player.m_146908_(),
				player.m_146909_()
		);
	}

	/**
	 * Both shorter overloads always aim at the shared DREAMSPACE_LEVEL; the BlockPos form converts
	 * with Vec3.m_82539_ before delegating.
	 */
	private static boolean enterDreamspaceWithMask(ServerPlayer player, BlockPos targetPos, float yaw, float pitch, ReturnTarget failureReturnTarget) {
		return enterDreamspaceWithMask(player, Vec3.m_82539_(targetPos), yaw, pitch, failureReturnTarget);
	}

	private static boolean enterDreamspaceWithMask(ServerPlayer player, Vec3 targetFeetPos, float yaw, float pitch, ReturnTarget failureReturnTarget) {
		ServerLevel dreamspace = player.m_20194_().m_129880_(DreamspaceDimensions.DREAMSPACE_LEVEL);
		if (dreamspace == null) {
			return false;
		}

		return enterDreamspaceWithMask(player, dreamspace, targetFeetPos, yaw, pitch, failureReturnTarget);
	}

	/**
	 * The inventory swap runs inside the callback, right before the teleport, so a failed teleport
	 * leaves a saved inventory that restoreAfterFailedDreamspaceTransfer finds and restores.
	 */
	private static boolean enterDreamspaceWithMask(ServerPlayer player, ServerLevel dreamspace, Vec3 targetFeetPos, float yaw, float pitch, ReturnTarget failureReturnTarget) {
		Vec3 immutableTargetFeetPos = new Vec3(targetFeetPos.m_7096_(), targetFeetPos.m_7098_(), targetFeetPos.m_7094_());
		net.minecraft.resources.ResourceKey<Level> targetDimension = dreamspace.m_46472_();
		return DreamshiftTransitionMaskManager.startDelayedTransfer(
				player,
				transferPlayer -> {
					DreamspaceInventoryIsolation.prepareDreamspaceInventory(transferPlayer);
					teleportToExactPosition(transferPlayer, dreamspace, immutableTargetFeetPos, yaw, pitch);
					boolean enteredDreamspace = targetDimension.equals(transferPlayer.m_284548_().m_46472_());
					if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
						Dreamshift.LOGGER.debug(
								"Server performed Dreamspace teleport for {}. Entered Dreamspace={}",
								transferPlayer.m_36316_().getName(),
								enteredDreamspace
						);
					}
					return enteredDreamspace;
				},
				failedPlayer -> restoreAfterFailedDreamspaceTransfer(failedPlayer, failureReturnTarget),
				"Dreamspace teleport"
		);
	}

	/**
	 * Clears the stored return target, returns any pending access item and restores the saved
	 * inventory; with a null target the player is not moved.
	 */
	private static void restoreAfterFailedDreamspaceTransfer(ServerPlayer player, ReturnTarget returnTarget) {
		SlipReturnStorage.get(player.m_20194_()).remove(player.m_20148_());
		DystopicRuinsAccess.restorePendingTransferItem(player);
		if (DreamspaceInventoryStorage.get(player.m_20194_()).has(player.m_20148_())) {
			DreamspaceInventoryIsolation.restoreNormalInventory(player);
		}
		if (returnTarget == null) {
			return;
		}

		net.minecraft.resources.ResourceKey<Level> returnDimension = net.minecraft.resources.ResourceKey.m_135785_(
				Registries.f_256858_,
				returnTarget.dimension()
		);
		ServerLevel returnLevel = player.m_20194_().m_129880_(returnDimension);
		if (returnLevel == null) {
			Dreamshift.LOGGER.warn(
					"Could not restore {} after failed Dreamspace transfer because return dimension {} is missing.",
					player.m_36316_().getName(),
					returnTarget.dimension()
			);
			return;
		}

		teleportToExactPosition(player, returnLevel, returnTarget.position(), returnTarget.yaw(), returnTarget.pitch());
	}

	/**
	 * Teleports using a fully resolved dimension plus exact feet position.
	 */
	public static void teleportToExactPosition(ServerPlayer player, ServerLevel targetLevel, ReturnTarget returnTarget) {
		teleportToExactPosition(player, targetLevel, returnTarget.position(), returnTarget.yaw(), returnTarget.pitch());
	}

	/**
	 * Teleports to an exact feet position, letting portal compat handle cross-dimension moves first.
	 */
	public static void teleportToExactPosition(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch) {
		// Checks that the server still reports a level for the target key; if not, the teleport is
		// skipped with a warning and nothing else is done.
		if (player.m_20194_().m_129880_(targetLevel.m_46472_()) == null) {
			Dreamshift.LOGGER.warn(
					"Aborting teleport of {} because destination dimension {} is not currently available.",
					player.m_36316_().getName(),
					targetLevel.m_46472_().m_135782_()
			);
			return;
		}

		prepareArrivalChunk(player, targetLevel, BlockPos.m_274446_(targetFeetPos));

		// Portal compat is tried only for cross-dimension moves; if it reports success the direct
		// teleport is skipped, and same-dimension moves always use the direct call.
		if (!player.m_284548_().m_46472_().equals(targetLevel.m_46472_())
				&& PortalCompatManager.get().teleportPlayer(player, targetLevel, targetFeetPos, yaw, pitch)) {
			player.m_183634_();
			return;
		}

		player.m_8999_(targetLevel, targetFeetPos.m_7096_(), targetFeetPos.m_7098_(), targetFeetPos.m_7094_(), yaw, pitch);
		player.m_183634_();
	}

	/**
	 * Skips portal compat and the availability check; success needs the target dimension and an
	 * m_82557_ value of at most 4.0 from the requested position, so landing one block higher (1.0)
	 * still counts.
	 */
	private static boolean teleportToExactPositionVanilla(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch) {
		prepareArrivalChunk(player, targetLevel, BlockPos.m_274446_(targetFeetPos));
		player.m_8999_(targetLevel, targetFeetPos.m_7096_(), targetFeetPos.m_7098_(), targetFeetPos.m_7094_(), yaw, pitch);
		player.m_183634_();
		return player.m_284548_().m_46472_().equals(targetLevel.m_46472_())
				&& player.m_20182_().m_82557_(targetFeetPos) <= 4.0;
	}

	/**
	 * Adds a ticket of type f_9448_ with radius 1 keyed by the player's m_19879_, then loads the
	 * chunk to status f_62326_ with the final flag set, before the player arrives.
	 */
	private static void prepareArrivalChunk(ServerPlayer player, ServerLevel targetLevel, BlockPos targetPos) {
		ChunkPos chunkPos = new ChunkPos(targetPos);
		targetLevel.m_7726_().m_8387_(TicketType.f_9448_, chunkPos, 1, player.m_19879_());
		targetLevel.m_7726_().m_7587_(chunkPos.f_45578_, chunkPos.f_45579_, ChunkStatus.f_62326_, true);
	}

	/**
	 * Arrives at the block's horizontal centre (+0.5 on x and z) at the block's own y.
	 */
	private static void teleportToBlockCenter(ServerPlayer player, ServerLevel targetLevel, BlockPos targetPos, float yaw, float pitch) {
		prepareArrivalChunk(player, targetLevel, targetPos);
		player.m_8999_(
				targetLevel,
				targetPos.m_123341_() + 0.5,
				targetPos.m_123342_(),
				targetPos.m_123343_() + 0.5,
				yaw,
				pitch
		);
		player.m_183634_();
	}

	/**
	 * The dystopic ruins world uses its own access rule; any other world with no required item
	 * configured is always allowed.
	 */
	private static boolean hasRequiredItem(ServerPlayer player, DreamspaceWorld world) {
		if (DystopicRuinsAccess.DYSTOPIC_RUINS_ID.equals(world.id())) {
			return DystopicRuinsAccess.hasAccessForTransfer(player);
		}
		return world.requiredItem()
				.map(requiredItem -> hasRequiredItem(player, requiredItem))
				.orElse(true);
	}

	/**
	 * An item id missing from the registry means no stack can match, so this returns false; only
	 * the f_35974_ and f_35976_ lists are scanned, and the first match wins.
	 */
	private static boolean hasRequiredItem(ServerPlayer player, DreamspaceWorld.RequiredItem requiredItem) {
		java.util.Optional<Item> item = BuiltInRegistries.f_257033_.m_6612_(requiredItem.item());
		if (item.isEmpty()) {
			return false;
		}

		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (isRequiredItem(stack, item.get(), requiredItem)) {
				return true;
			}
		}
		for (ItemStack stack : player.m_150109_().f_35976_) {
			if (isRequiredItem(stack, item.get(), requiredItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no name configured, the item alone is enough; with a name, the stack must pass m_41788_
	 * and its name string must match exactly, so "Key" does not match a stack named "key".
	 */
	private static boolean isRequiredItem(ItemStack stack, Item item, DreamspaceWorld.RequiredItem requiredItem) {
		return stack.m_150930_(item)
				&& requiredItem.name()
				.map(name -> stack.m_41788_()
						&& stack.m_41786_().getString().equals(name))
				.orElse(true);
	}

	/**
	 * Only the dystopic ruins world prepares an item for transfer; every other world passes with
	 * no change.
	 */
	private static boolean prepareRequiredItemTransfer(ServerPlayer player, DreamspaceWorld world) {
		if (DystopicRuinsAccess.DYSTOPIC_RUINS_ID.equals(world.id())) {
			return DystopicRuinsAccess.prepareAccessItemForTransfer(player);
		}
		return true;
	}

	/**
	 * Holds the dimension as a ResourceLocation, so users rebuild a level key with
	 * ResourceKey.m_135785_ before looking up the level.
	 */
	public record ReturnTarget(
			net.minecraft.resources.ResourceLocation dimension,
			double x,
			double y,
			double z,
			float yaw,
			float pitch
	) {
		/**
		 * Builds a new Vec3 on every call from the stored coordinates.
		 */
		public Vec3 position() {
			return new Vec3(x, y, z);
		}

		/**
		 * Takes the player's exact current position and facing, without the anchor lookup that
		 * SlipReturnAnchorTracker.resolve performs.
		 */
		public static ReturnTarget current(ServerPlayer player) {
			return new ReturnTarget(
					player.m_284548_().m_46472_().m_135782_(),
					player.m_20185_(),
					player.m_20186_(),
					player.m_20189_(),
					player.m_146908_(),
					player.m_146909_()
			);
		}
	}
}
