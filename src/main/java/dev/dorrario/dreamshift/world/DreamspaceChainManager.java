/*
 * Moves a player who is already in a dreamspace into another dreamspace world: either a packaged
 * world picked from the player's current world, or a world named by id. Every public entry point
 * funnels into the private overload that takes a DreamspaceWorld. That overload installs the world
 * into its target dimension when the dimension does not already hold it, works out the arrival
 * position and rotation, and hands off to one of three RealitySlipManager transfers. After a
 * successful transfer it records the visit. Each step returns false at the first failed check, so
 * callers only see whether the dive completed.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceChainManager {
    private DreamspaceChainManager() {}

    /**
     * Needs the player to be in a dreamspace whose dimension maps back to a world id, because that
     * id is passed to selectPackaged. An empty selection means no alternate world exists. The dive
     * then uses the standard transition and the world's own arrival point.
     */
    public static boolean diveIntoFreshDreamspace(ServerPlayer player, SlipReason reason) {
        if (!RealitySlipManager.isInDreamspace(player)) {
            return false;
        }

        Optional<ResourceLocation> currentWorldId = DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_());
        if (currentWorldId.isEmpty()) {
            return false;
        }

        Optional<DreamspaceWorld> nextWorld = DreamspaceWorldManager.selectPackaged(player, currentWorldId.get());
        if (nextWorld.isEmpty()) {
            Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because no alternate dreamspace world is available.",
                    player.m_36316_().getName());
            return false;
        }

        return diveIntoWorld(player, reason, nextWorld.get());
    }

    /**
     * Standard transition with the target world's own arrival point and rotation; the id is
     * resolved through the private overload below.
     */
    public static boolean diveIntoWorld(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId) {
        return diveIntoWorld(player, reason, targetWorldId, false, false, Optional.empty());
    }

    /**
     * Dive into a world using the glitched transition.
     */
    public static boolean diveIntoWorldGlitched(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId) {
        return diveIntoWorld(player, reason, targetWorldId, false, true, Optional.empty());
    }

    /**
     * Dive into a world with no transition effect.
     */
    public static boolean diveIntoWorldImmediate(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId) {
        return diveIntoWorld(player, reason, targetWorldId, true, false, Optional.empty());
    }

    /**
     * Dive into a world with no transition effect at an explicit arrival
     * position; the player keeps their current rotation.
     */
    public static boolean diveIntoWorldImmediate(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId,
                                                 Vec3 arrivalPos) {
        return diveIntoWorld(player, reason, targetWorldId, true, false, Optional.of(arrivalPos));
    }

    /**
     * @param immediate if true, the player is moved with no transition effect.
     */
    private static boolean diveIntoWorld(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId,
                                         boolean immediate, boolean glitched, Optional<Vec3> arrivalOverride) {
        // Repeated here because the id-based public entry points do not pass through
        // diveIntoFreshDreamspace's check.
        if (!RealitySlipManager.isInDreamspace(player)) {
            return false;
        }

        Optional<DreamspaceWorld> nextWorld = DreamspaceWorldManager.getWorld(player.m_20194_(), targetWorldId);
        if (nextWorld.isEmpty()) {
            Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because target world {} is unavailable.",
                    player.m_36316_().getName(), targetWorldId);
            return false;
        }

        return diveIntoWorld(player, reason, nextWorld.get(), immediate, glitched, arrivalOverride);
    }

    /**
     * Used only by diveIntoFreshDreamspace, which already holds a resolved DreamspaceWorld.
     */
    private static boolean diveIntoWorld(ServerPlayer player, SlipReason reason, DreamspaceWorld nextWorld) {
        return diveIntoWorld(player, reason, nextWorld, false, false, Optional.empty());
    }

    /**
     * The target dimension can hold only one world at a time. If it holds a different world, or
     * does not exist yet, it must be ready for replacement and then be installed before the player
     * can be moved.
     */
    private static boolean diveIntoWorld(ServerPlayer player, SlipReason reason, DreamspaceWorld nextWorld,
                                         boolean immediate, boolean glitched, Optional<Vec3> arrivalOverride) {
        // Read before the transfer only so the debug log can name the origin; it may be empty, and
        // is then logged as null.
        Optional<ResourceLocation> currentWorldId = DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_());
        var targetDimension = nextWorld.dimensionKey();
        var existingLevel = player.m_20194_().m_129880_(targetDimension);
        // True only when the dimension exists and the world loaded in it has the same id. Example:
        // the dimension currently runs world A and the target is world B, so this is false and the
        // replacement path runs.
        boolean alreadyInstalled = existingLevel != null
                && DreamspaceWorldManager.getLoadedWorld(player.m_20194_(), targetDimension)
                .map(loaded -> loaded.id().equals(nextWorld.id()))
                .orElse(false);

        if (!alreadyInstalled) {
            if (!DreamspaceWorldManager.isReadyForReplacement(player.m_20194_(), targetDimension)) {
                Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because {} is not ready for replacement.",
                        player.m_36316_().getName(), targetDimension.m_135782_());
                // Unlike the other failures, this one is also reported to the player, since it is
                // expected to clear on a later attempt.
                player.m_213846_(Component.m_237113_("The dream is not ready to go deeper yet. Try again in a moment."));
                return false;
            }

            if (!DreamspaceWorldManager.ensureInstalled(player.m_20194_(), nextWorld)) {
                return false;
            }
        }

        // Fetched again rather than reusing existingLevel, because installation may have just
        // created the dimension or changed what the server resolves for it.
        ServerLevel targetLevel = player.m_20194_().m_129880_(targetDimension);
        if (targetLevel == null) {
            Dreamshift.LOGGER.warn("Dreamspace dive for {} blocked because dimension {} is missing on the server.",
                    player.m_36316_().getName(), targetDimension.m_135782_());
            return false;
        }

        // An explicit arrival position keeps the player's current rotation.
        Vec3 arrivalPos = arrivalOverride.orElse(nextWorld.arrivalPos());
        // Without an override, each angle comes from the world's arrival rotation when it is set,
        // and otherwise falls back to the player's current angle.
        float arrivalYaw = arrivalOverride.isPresent()
                ? player.m_146908_()
                : nextWorld.arrivalYaw().orElse(player.m_146908_());
        float arrivalPitch = arrivalOverride.isPresent()
                ? player.m_146909_()
                : nextWorld.arrivalPitch().orElse(player.m_146909_());

        boolean transferred;
        // Immediate is checked first, so a call with both flags set would take the immediate
        // transfer; no public entry point sets both.
        if (immediate) {
            transferred = RealitySlipManager.transferWithinDreamspaceImmediate(player, targetLevel, arrivalPos, arrivalYaw, arrivalPitch);
        } else if (glitched) {
            transferred = RealitySlipManager.transferWithinDreamspaceGlitched(player, targetLevel, arrivalPos, arrivalYaw, arrivalPitch);
        } else {
            transferred = RealitySlipManager.transferWithinDreamspace(player, targetLevel, arrivalPos, arrivalYaw, arrivalPitch);
        }
        if (!transferred) {
            return false;
        }
        // Recorded only after a successful transfer, so blocked or failed dives do not count as
        // visits.
        FamiliarityTracker.recordDreamspaceVisit(player, nextWorld.id());

        Dreamshift.LOGGER.debug("Dreamspace dive for {} via {} from {} into {} with world {} (immediate={}, glitched={}).",
                player.m_36316_().getName(), reason, currentWorldId.orElse(null), targetDimension.m_135782_(), nextWorld.id(), immediate, glitched);
        return true;
    }
}
