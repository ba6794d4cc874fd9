/*
 * Redirects both getAllLevels calls in saveAllChunks so that bulk saves walk a filtered list
 * instead of every level on the server. Each level goes through
 * dreamshift$shouldIncludeInBulkSave. Kept levels go into a new list that replaces the original
 * iterable, and excluded levels are only counted. A static flag limits the notice to one log line,
 * written the first time any level is left out.
 */
package dev.dorrario.dreamshift.forge.mixin;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Excludes inactive resettable Dreamspaces from the levels visited by bulk saves. Legacy shared
 * dimensions, Dreamspaces with players in them, and configurations that prevent Dreamspaces from
 * resetting keep the normal bulk-save path. Excluded levels stay registered.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerDreamspaceSaveMixin {
	/**
	 * Static, so the flag is shared by every server instance loaded with this class, and nothing
	 * here ever clears it.
	 */
	@Unique
	private static boolean dreamshift$loggedBulkSaveFilter;

	/**
	 * With require and expect set to 2, mixin application fails unless the redirect applies at two
	 * getAllLevels call sites.
	 */
	@Redirect(
			method = "saveAllChunks",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/server/MinecraftServer;getAllLevels()Ljava/lang/Iterable;"
			),
			require = 2,
			expect = 2
	)
	private Iterable<ServerLevel> dreamshift$excludeInactiveEphemeralDreamspaces(MinecraftServer server) {
		// A new list is built on every call, so each redirected call site gets its own filtered
		// snapshot.
		List<ServerLevel> saveableLevels = new ArrayList<>();
		int excludedLevels = 0;

		for (ServerLevel level : server.m_129785_()) {
			if (dreamshift$shouldIncludeInBulkSave(server, level)) {
				saveableLevels.add(level);
			} else {
				excludedLevels++;
			}
		}

		// Nothing is logged while no level is excluded, so the flag stays false until a Dreamspace
		// is actually skipped.
		if (excludedLevels > 0 && !dreamshift$loggedBulkSaveFilter) {
			dreamshift$loggedBulkSaveFilter = true;
			Dreamshift.LOGGER.info(
					"Forge bulk saves now exclude inactive resettable Dreamspaces while keeping their levels registered for stable client rendering."
			);
		}

		return saveableLevels;
	}

	/**
	 * The checks run in order: non-Dreamspace and legacy shared dimensions, then the config
	 * switch, then occupancy. For example, a resettable Dreamspace with no players while
	 * preventDreamspacesFromResetting is false returns false and is skipped.
	 */
	private static boolean dreamshift$shouldIncludeInBulkSave(MinecraftServer server, ServerLevel level) {
		if (!DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())
				|| DreamspaceDimensions.isLegacySharedDimension(level.m_46472_().m_135782_())) {
			return true;
		}

		if (DreamshiftConfig.get().preventDreamspacesFromResetting) {
			return true;
		}

		return DreamspaceWorldManager.hasPlayersInDimension(server, level.m_46472_());
	}
}
