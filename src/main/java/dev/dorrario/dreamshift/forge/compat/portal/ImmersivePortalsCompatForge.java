/*
 * Spawns Immersive Portals portal entities of three kinds: thin slippage strips, authored
 * Dreamspace portals of any size, and render-only visual tears. Each create method checks that the
 * destination level exists and removes any earlier portal with the same id. It then configures a
 * new Portal, spawns it, and records it in openPortals only after the spawn succeeds. Removal
 * kills the mapped entity; the server-wide variant also scans every level for the id's tag. Other
 * methods release IP chunk tracking for a dimension and teleport players through IP's
 * teleportation manager.
 */
package dev.dorrario.dreamshift.forge.compat.portal;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.NoopPortalCompat;
import dev.dorrario.dreamshift.slippage.SlippageDestination;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippagePortalGeometry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph;
import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Forge implementation backed by Immersive Portals' typed Java API.
 *
 * <p>Slippage portals, authored Dreamspace portals and render-only visual tears are all spawned as
 * IP {@link Portal} entities tagged with the slippage tag prefix plus their id, tracked by id, and
 * removed either directly or by scanning all levels for the matching tag.
 */
public final class ImmersivePortalsCompatForge implements DreamshiftPortalCompat {
    /**
     * The tag-scan removal matches entities by this prefix plus the UUID, so changing it orphans
     * portals spawned under the old tag.
     */
    private static final String PORTAL_TAG_PREFIX = "dreamshift:slippage:";

    /**
     * Maps ids to portals this instance spawned; it is in memory only, and isPortalOpen prunes
     * entries whose entity failed the m_6084_ check.
     */
    private final Map<UUID, Portal> openPortals = new HashMap<>();

    private ImmersivePortalsCompatForge() {
    }

    public static DreamshiftPortalCompat create() {
        try {
            // Trigger registry resolution at wire-up time so failure prefers the Noop adapter.
            IPRegistry.PORTAL.get();
            return new ImmersivePortalsCompatForge();
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.error("Immersive Portals was detected on Forge but typed IP compat setup failed; slippage portals are disabled (NoopPortalCompat).", exception);
            return NoopPortalCompat.INSTANCE;
        }
    }

    @Override
    public String implementationName() {
        return "ImmersivePortalsCompatForge(typed)";
    }

    @Override
    public boolean isAvailable() {
        // create() builds this class only after IP resolved, so availability is fixed at true.
        return true;
    }

    @Override
    public void createSlippagePortal(ServerLevel sourceLevel, SlippageFace face, SlippageDestination destination) {
        // UP and DOWN map to a zero width axis in horizontalAxisW, so vertical faces are skipped.
        if (face.face().m_122434_().m_122478_()) {
            Dreamshift.LOGGER.warn("Skipping slippage portal {} at {} because vertical face {} is not supported yet.",
                    face.id(), face.pos(), face.face());
            return;
        }
        if (sourceLevel.m_7654_().m_129880_(destination.destinationDimension()) == null) {
            Dreamshift.LOGGER.warn("Skipping slippage portal {} because destination dimension {} is not loaded.",
                    face.id(), destination.destinationDimension().m_135782_());
            return;
        }
        // Clears any earlier portal with this id, whether tracked or only tagged, so respawning
        // never leaves duplicates.
        removeSlippagePortal(sourceLevel.m_7654_(), face.id());

        try {
            Portal portal = new Portal(IPRegistry.PORTAL.get(), sourceLevel);
            Vec3 center = SlippagePortalGeometry.sourcePortalCenter(sourceLevel, face);
            portal.setOriginPos(center);
            // The slippage portal is a thin vertical strip: 0.125 blocks wide along the face's
            // horizontal axis and 2 blocks tall along Y.
            portal.axisW = horizontalAxisW(face.face());
            portal.axisH = new Vec3(0.0D, 1.0D, 0.0D);
            portal.width = 0.125D;
            portal.height = 2.0D;
            portal.setDestinationDimension(destination.destinationDimension());
            portal.setDestination(destination.destinationCenter());
            applyPortalViewRotation(portal, face.id(), face.face(), destination);
            portal.portalTag = portalTag(face.id());
            portal.updateCache();
            // A rejected spawn is not recorded, so isPortalOpen keeps returning false for this id.
            if (!sourceLevel.m_7967_(portal)) {
                Dreamshift.LOGGER.warn("Immersive Portals rejected slippage portal spawn for {} in {} at {} face={} -> {} @ {}.",
                        face.id(), sourceLevel.m_46472_().m_135782_(), face.pos(), face.face(), destination.destinationDimension().m_135782_(), destination.destinationCenter());
                return;
            }
            portal.reloadAndSyncToClientNextTick();
            openPortals.put(face.id(), portal);
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to create Immersive Portals slippage portal {} in {} at {} face={} -> {} @ {}.",
                    face.id(), sourceLevel.m_46472_().m_135782_(), face.pos(), face.face(), destination.destinationDimension().m_135782_(), destination.destinationCenter(), exception);
        }
    }

    @Override
    public boolean createDreamspacePortal(
            ServerLevel sourceLevel,
            UUID portalId,
            Vec3 center,
            Direction face,
            double width,
            double height,
            SlippageDestination destination
    ) {
        // Unlike slippage portals, this method reports success, so callers learn about skips and
        // failures.
        if (face.m_122434_().m_122478_()) {
            Dreamshift.LOGGER.warn("Skipping authored Dreamspace portal {} because vertical face {} is not supported.", portalId, face);
            return false;
        }
        if (sourceLevel.m_7654_().m_129880_(destination.destinationDimension()) == null) {
            Dreamshift.LOGGER.warn("Skipping authored Dreamspace portal {} because destination dimension {} is not loaded.",
                    portalId, destination.destinationDimension().m_135782_());
            return false;
        }
        // Replace any prior entity with the same tag.
        removeSlippagePortal(sourceLevel.m_7654_(), portalId);

        try {
            // Keep the chunks around the portal loaded.
            loadPortalChunks(sourceLevel, portalId, center, face, width);
            Portal portal = new Portal(IPRegistry.PORTAL.get(), sourceLevel);
            portal.setOriginPos(center);
            portal.axisW = horizontalAxisW(face);
            portal.axisH = new Vec3(0.0D, 1.0D, 0.0D);
            portal.width = width;
            portal.height = height;
            portal.setDestinationDimension(destination.destinationDimension());
            portal.setDestination(destination.destinationCenter());
            applyPortalViewRotation(portal, portalId, face, destination);
            portal.portalTag = portalTag(portalId);
            portal.updateCache();
            if (!sourceLevel.m_7967_(portal)) {
                Dreamshift.LOGGER.warn("Immersive Portals rejected authored Dreamspace portal {} in {} at {} face={} -> {} @ {}.",
                        portalId, sourceLevel.m_46472_().m_135782_(), center, face, destination.destinationDimension().m_135782_(), destination.destinationCenter());
                return false;
            }
            portal.reloadAndSyncToClientNextTick();
            openPortals.put(portalId, portal);
            return true;
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to create authored Dreamspace portal {} in {} at {} face={} -> {} @ {}.",
                    portalId, sourceLevel.m_46472_().m_135782_(), center, face, destination.destinationDimension().m_135782_(), destination.destinationCenter(), exception);
            return false;
        }
    }

    @Override
    public boolean createVisualPortal(
            ServerLevel sourceLevel,
            UUID portalId,
            Vec3 center,
            Direction face,
            double width,
            double height,
            ResourceKey<Level> destinationDimension,
            Vec3 destinationCenter
    ) {
        if (sourceLevel.m_7654_().m_129880_(destinationDimension) == null) {
            Dreamshift.LOGGER.warn("Skipping visual reality tear {} because destination dimension {} is not loaded.",
                    portalId, destinationDimension.m_135782_());
            return false;
        }
        removeSlippagePortal(sourceLevel.m_7654_(), portalId);

        try {
            Portal portal = new Portal(IPRegistry.PORTAL.get(), sourceLevel);
            portal.setOriginPos(center);
            // Unlike the other two methods, visual tears accept UP and DOWN faces, because both
            // axis helpers return non-zero axes for them.
            portal.axisW = visualPortalAxisW(face);
            portal.axisH = visualPortalAxisH(face);
            portal.width = width;
            portal.height = height;
            portal.setDestinationDimension(destinationDimension);
            portal.setDestination(destinationCenter);
            // Render-only: no teleportation, interaction, collision or player rendering.
            portal.setTeleportable(false);
            portal.setInteractable(false);
            portal.hasCrossPortalCollision = false;
            portal.doRenderPlayer = false;
            portal.fuseView = false;
            portal.portalTag = portalTag(portalId);
            portal.m_20049_("dreamshift_portal_plane");
            portal.updateCache();
            if (!sourceLevel.m_7967_(portal)) {
                // A rejected visual spawn returns false without logging.
                return false;
            }
            portal.reloadAndSyncToClientNextTick();
            openPortals.put(portalId, portal);
            return true;
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to create visual reality tear {} in {} at {} -> {} @ {}.",
                    portalId, sourceLevel.m_46472_().m_135782_(), center, destinationDimension.m_135782_(), destinationCenter, exception);
            return false;
        }
    }

    /**
     * Adds a chunk ticket keyed by the portal id for every chunk around the portal strip and loads
     * those chunks.
     */
    private static void loadPortalChunks(ServerLevel level, UUID portalId, Vec3 center, Direction face, double width) {
        // Example: a NORTH face at x=10.5, z=20.5 with width 3 gives halfWidth 1.5, X 8..13 and Z
        // 19..21, which is the single chunk (0,1).
        double halfWidth = width / 2.0D;
        int minX;
        int maxX;
        int minZ;
        int maxZ;
        // Along the portal's width a margin of one block is added beyond each half-width; across
        // it, only one block on either side.
        if (face.m_122434_() == Direction.Axis.Z) {
            minX = (int) Math.floor(center.f_82479_ - halfWidth - 1.0D);
            maxX = (int) Math.floor(center.f_82479_ + halfWidth + 1.0D);
            minZ = (int) Math.floor(center.f_82481_ - 1.0D);
            maxZ = (int) Math.floor(center.f_82481_ + 1.0D);
        } else {
            minX = (int) Math.floor(center.f_82479_ - 1.0D);
            maxX = (int) Math.floor(center.f_82479_ + 1.0D);
            minZ = (int) Math.floor(center.f_82481_ - halfWidth - 1.0D);
            maxZ = (int) Math.floor(center.f_82481_ + halfWidth + 1.0D);
        }
        // Shifting right by 4 turns block coordinates into chunk coordinates, and it rounds
        // negative values down as well.
        for (int chunkX = minX >> 4; chunkX <= (maxX >> 4); chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= (maxZ >> 4); chunkZ++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                // The ticket key is portalId.hashCode(), so repeated calls for the same portal use
                // the same key.
                level.m_7726_().m_8387_(TicketType.f_9448_, chunkPos, 2, portalId.hashCode());
                level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
            }
        }
    }

    @Override
    public void removeSlippagePortal(UUID slippageId) {
        // The map entry is removed first, so a stale entry is dropped even when its entity already
        // failed the m_6084_ check.
        Portal portal = openPortals.remove(slippageId);
        if (portal != null && portal.m_6084_()) {
            portal.m_146870_();
        }
    }

    @Override
    public void removeSlippagePortal(MinecraftServer server, UUID slippageId) {
        removeSlippagePortal(slippageId);
        String expectedTag = portalTag(slippageId);
        // Walks every entity in every level, so portals carrying the tag but missing from the map
        // are killed too.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Portal portal)) {
                    continue;
                }
                if (expectedTag.equals(portal.portalTag) && portal.m_6084_()) {
                    portal.m_146870_();
                }
            }
        }
    }

    @Override
    public boolean isPortalOpen(UUID slippageId) {
        Portal portal = openPortals.get(slippageId);
        if (portal == null) {
            return false;
        }
        // Entities that fail the m_6084_ check are pruned from the map and reported as closed.
        if (!portal.m_6084_()) {
            openPortals.remove(slippageId);
            return false;
        }
        return true;
    }

    @Override
    public void releaseSlippageDestination(ResourceKey<Level> destinationDimension) {
        try {
            // A failure to release IP's chunk tracking is only logged, and the caller is not told.
            NewChunkTrackingGraph.forceRemoveDimension(destinationDimension);
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to release Immersive Portals tracking for {}.", destinationDimension.m_135782_(), exception);
        }
    }

    @Override
    public boolean teleportPlayer(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch) {
        ServerTeleportationManager teleportationManager = IPGlobal.serverTeleportationManager;
        // Returning false without an exception lets the caller fall back to another teleport path.
        if (teleportationManager == null) {
            return false;
        }
        try {
            teleportationManager.forceTeleportPlayer(player, targetLevel.m_46472_(), targetFeetPos);
            // Yaw and pitch are set after the teleport call and apply to the player wherever they
            // ended up.
            player.m_146922_(yaw);
            player.m_146926_(pitch);
            // Success means the player's level now has the target key; if the move did not happen,
            // false is returned.
            return targetLevel.m_46472_().equals(player.m_284548_().m_46472_());
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.warn("Failed to teleport {} through Immersive Portals to {} @ {}; falling back to vanilla teleport.",
                    player.m_36316_().getName(), targetLevel.m_46472_().m_135782_(), targetFeetPos, exception);
            return false;
        }
    }

    /**
     * Maps each horizontal face to its width axis; UP and DOWN give a zero vector, which is why
     * the slippage and authored methods reject vertical faces.
     */
    private static Vec3 horizontalAxisW(Direction direction) {
        return switch (direction) {
            case NORTH -> new Vec3(-1.0D, 0.0D, 0.0D);
            case SOUTH -> new Vec3(1.0D, 0.0D, 0.0D);
            case EAST -> new Vec3(0.0D, 0.0D, -1.0D);
            case WEST -> new Vec3(0.0D, 0.0D, 1.0D);
            case UP, DOWN -> Vec3.f_82478_;
        };
    }

    /** Horizontal plane axis for a face's width, or X for floor/ceiling planes. */
    private static Vec3 visualPortalAxisW(Direction direction) {
        return direction.m_122434_().m_122478_() ? new Vec3(1.0D, 0.0D, 0.0D) : horizontalAxisW(direction);
    }

    /**
     * Vertical plane axis for a face's height, or an axis along Z for floor/ceiling planes.
     */
    private static Vec3 visualPortalAxisH(Direction direction) {
        return switch (direction) {
            case UP -> new Vec3(0.0D, 0.0D, -1.0D);
            case DOWN -> new Vec3(0.0D, 0.0D, 1.0D);
            default -> new Vec3(0.0D, 1.0D, 0.0D);
        };
    }

    private static void applyPortalViewRotation(
            Portal portal,
            UUID portalId,
            Direction sourceFace,
            SlippageDestination destination
    ) {
        // Without a requested yaw, the portal keeps IP's default view mapping.
        if (destination.portalViewYawDegrees().isEmpty()) {
            return;
        }
        int yawDegrees = destination.portalViewYawDegrees().get();
        try {
            // Rotates the view around the Y axis; for example, 90 turns what the portal shows a
            // quarter turn.
            portal.setRotationTransformation(DQuaternion.rotationByDegrees(new Vec3(0.0D, 1.0D, 0.0D), yawDegrees));
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.warn(
                    "Failed to apply Immersive Portals rotation transform for slippage {}; falling back to default view mapping (source face={}, requested yaw={} degrees).",
                    portalId,
                    sourceFace,
                    yawDegrees,
                    exception
            );
        }
    }

    private static String portalTag(UUID slippageId) {
        // Example: the tag is the prefix followed by the UUID's string form, and the tag scan
        // compares against exactly this.
        return PORTAL_TAG_PREFIX + slippageId;
    }
}
