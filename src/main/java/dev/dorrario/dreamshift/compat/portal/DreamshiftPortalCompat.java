/*
 * Declares the operations gameplay code calls to open, query and close portals for slippages and
 * Dreamspaces, so those calls work whether or not a portal backend is installed. Implementations
 * must supply availability, slippage portal creation, removal by id and an open check. The other
 * operations default to doing nothing or returning false, which callers read as "not handled". The
 * server-aware removal overload forwards to the id-only one unless it is overridden.
 */
package dev.dorrario.dreamshift.compat.portal;

import dev.dorrario.dreamshift.slippage.SlippageDestination;
import dev.dorrario.dreamshift.slippage.SlippageFace;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Contract for optional portal/visual-world infrastructure.
 * Runtime gameplay still belongs to Dreamshift; implementations only bind or
 * create portal primitives or visual interstitial presentation.
 */
public interface DreamshiftPortalCompat {

    /**
     * Shared constant visible to every implementation and caller; nothing in this interface reads
     * it.
     */
    String PORTAL_ENTITY_ALLOWLIST_TAG = "dreamshift_portal_plane";

    default String implementationName() {
        return getClass().getSimpleName();
    }

    boolean isAvailable();

    void createSlippagePortal(ServerLevel sourceLevel, SlippageFace face, SlippageDestination destination);

    /**
     * Returns false by default, so a backend without Dreamspace portal support reports that no
     * portal was made.
     */
    default boolean createDreamspacePortal(ServerLevel sourceLevel,
                                           UUID portalId,
                                           Vec3 center,
                                           Direction face,
                                           double width,
                                           double height,
                                           SlippageDestination destination) {
        return false;
    }

    default boolean createVisualPortal(ServerLevel sourceLevel,
                                       UUID portalId,
                                       Vec3 center,
                                       Direction face,
                                       double width,
                                       double height,
                                       ResourceKey<Level> destinationDimension,
                                       Vec3 destinationCenter) {
        return false;
    }

    void removeSlippagePortal(UUID slippageId);

    default void removeSlippagePortal(MinecraftServer server, UUID slippageId) {
        removeSlippagePortal(slippageId);
    }

    boolean isPortalOpen(UUID slippageId);

    /**
     * An empty hook by default, so implementations may ignore destination release.
     */
    default void releaseSlippageDestination(ResourceKey<Level> destinationDimension) {
    }

    /**
     * Returns false by default, meaning the backend did not perform the teleport.
     */
    default boolean teleportPlayer(ServerPlayer player,
                                   ServerLevel targetLevel,
                                   Vec3 targetFeetPos,
                                   float yaw,
                                   float pitch) {
        return false;
    }
}
