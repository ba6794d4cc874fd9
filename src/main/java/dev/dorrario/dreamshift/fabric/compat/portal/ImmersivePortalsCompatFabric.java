/*
 * Connects the mod's portal interface to the Immersive Portals library on Fabric entirely through
 * reflection, with no compile-time reference to the library's types. ReflectionApi.resolve looks
 * up the portal class, its constructor, setters, fields and the teleport and chunk helpers once;
 * if any required member is missing, the whole record comes back null and create returns
 * NoopPortalCompat instead. Each create method first removes any portal with the same id. It then
 * builds a portal entity, sets origin, axes, size, destination and a per-id tag, refreshes its
 * cache, spawns it, syncs it and records it in openPortals. Removal uses that map and also scans
 * every level for entities carrying the tag.
 */
package dev.dorrario.dreamshift.fabric.compat.portal;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.NoopPortalCompat;
import dev.dorrario.dreamshift.slippage.SlippageDestination;
import dev.dorrario.dreamshift.slippage.SlippageFace;
import dev.dorrario.dreamshift.slippage.SlippagePortalGeometry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

public final class ImmersivePortalsCompatFabric implements DreamshiftPortalCompat {
    private static final String PORTAL_CLASS_NAME = "qouteall.imm_ptl.core.portal.Portal";
    /**
     * Prefix for the value written to the library's portalTag field; the tag scan in
     * removeSlippagePortal matches on prefix plus id, so both the writer and the matcher depend on
     * this exact string.
     */
    private static final String PORTAL_TAG_PREFIX = "dreamshift:slippage:";
    /**
     * Portals spawned by this instance, keyed by slippage or portal id. Entries are added only
     * after a successful spawn and sync, and are dropped on removal or lazily when isPortalOpen
     * finds the entity no longer passes m_6084_.
     */
    private final Map<UUID, Entity> openPortals = new HashMap<>();
    private final ReflectionApi api;

    private ImmersivePortalsCompatFabric(ReflectionApi api) {
        this.api = api;
    }

    /**
     * Because unavailable reflection yields NoopPortalCompat, every instance built here holds an
     * API whose available() is true.
     */
    public static DreamshiftPortalCompat create() {
        ReflectionApi api = ReflectionApi.resolve();
        if (!api.available()) {
            Dreamshift.LOGGER.error(
                    "Immersive Portals was detected on Fabric but {} reflection setup failed; slippage portals are disabled (NoopPortalCompat).",
                    PORTAL_CLASS_NAME);
            return NoopPortalCompat.INSTANCE;
        }
        return new ImmersivePortalsCompatFabric(api);
    }

    @Override
    public String implementationName() {
        return "ImmersivePortalsCompatFabric(reflection)";
    }

    @Override
    public boolean isAvailable() {
        return api.available();
    }

    @Override
    public void createSlippagePortal(ServerLevel sourceLevel, SlippageFace face, SlippageDestination destination) {
        if (!api.available()) {
            warnUnavailable(face, destination);
            return;
        }

        // This check and the one below return before removeSlippagePortal runs, so a rejected
        // request leaves any existing portal with this id in place.
        if (face.face().m_122434_().m_122478_()) {
            Dreamshift.LOGGER.warn(
                    "Skipping slippage portal {} at {} because vertical face {} is not supported yet.",
                    face.id(), face.pos(), face.face());
            return;
        }
        // The log treats a null from m_129880_ as the destination dimension not being loaded.
        if (sourceLevel.m_7654_().m_129880_(destination.destinationDimension()) == null) {
            Dreamshift.LOGGER.warn(
                    "Skipping slippage portal {} because destination dimension {} is not loaded.",
                    face.id(), destination.destinationDimension().m_135782_());
            return;
        }

        // The new portal reuses this id's tag, so removing first keeps a re-created id from
        // leaving an older tagged portal behind.
        removeSlippagePortal(sourceLevel.m_7654_(), face.id());
        try {
            Entity portal = api.create(sourceLevel);
            Vec3 center = SlippagePortalGeometry.sourcePortalCenter(sourceLevel, face);
            // For NORTH this gives axisW (-1,0,0); with axisH (0,1,0), axisW × axisH = (0,0,-1),
            // which is the NORTH unit vector.
            Vec3 axisW = horizontalAxisW(face.face());
            Vec3 axisH = new Vec3(0.0D, 1.0D, 0.0D);

            api.setOriginPos.invoke(portal, center);
            api.axisW.set(portal, axisW);
            api.axisH.set(portal, axisH);
            // Width 0.125 and height 2.0 are fixed for slippage portals; createDreamspacePortal
            // takes both from its caller.
            api.width.setDouble(portal, 0.125D);
            api.height.setDouble(portal, 2.0D);
            api.setDestinationDimension.invoke(portal, destination.destinationDimension());
            api.setDestination.invoke(portal, destination.destinationCenter());
            applyPortalViewRotation(portal, face.id(), face.face(), destination);
            api.portalTag.set(portal, portalTag(face.id()));
            // updateCache runs after every geometry, destination, rotation and tag setter, so the
            // cached state reflects all of them before the entity is spawned.
            api.updateCache.invoke(portal);

            // When m_7967_ returns false, the portal is neither synced nor recorded.
            if (!sourceLevel.m_7967_(portal)) {
                Dreamshift.LOGGER.warn(
                        "Immersive Portals rejected slippage portal spawn for {} in {} at {} face={} -> {} @ {}.",
                        face.id(), sourceLevel.m_46472_().m_135782_(), face.pos(), face.face(),
                        destination.destinationDimension().m_135782_(), destination.destinationCenter());
                return;
            }

            // The portal is recorded only after the sync call returns; if the sync throws, the
            // spawned portal stays out of openPortals and only the tag scan can find it.
            api.reloadAndSyncToClientNextTick.invoke(portal);
            openPortals.put(face.id(), portal);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            Dreamshift.LOGGER.warn(
                    "Failed to create Immersive Portals slippage portal {} in {} at {} face={} -> {} @ {}.",
                    face.id(), sourceLevel.m_46472_().m_135782_(), face.pos(), face.face(),
                    destination.destinationDimension().m_135782_(), destination.destinationCenter(), exception);
        }
    }

    /**
     * Follows the createSlippagePortal sequence, but with a caller-chosen center, width and
     * height, chunk loading before construction, and a result that is true only when the portal
     * spawned, synced and was recorded.
     */
    @Override
    public boolean createDreamspacePortal(
            ServerLevel sourceLevel,
            UUID portalId,
            Vec3 center,
            Direction face,
            double width,
            double height,
            SlippageDestination destination) {
        if (!api.available()) {
            return false;
        }
        if (face.m_122434_().m_122478_()) {
            Dreamshift.LOGGER.warn(
                    "Skipping authored Dreamspace portal {} because vertical face {} is not supported.",
                    portalId, face);
            return false;
        }
        if (sourceLevel.m_7654_().m_129880_(destination.destinationDimension()) == null) {
            Dreamshift.LOGGER.warn(
                    "Skipping authored Dreamspace portal {} because destination dimension {} is not loaded.",
                    portalId, destination.destinationDimension().m_135782_());
            return false;
        }

        removeSlippagePortal(sourceLevel.m_7654_(), portalId);
        try {
            // Chunks around the plane are ticketed and requested before the entity is built, so
            // the spawn below happens with those chunks already requested.
            loadPortalChunks(sourceLevel, portalId, center, face, width);
            Entity portal = api.create(sourceLevel);
            api.setOriginPos.invoke(portal, center);
            api.axisW.set(portal, horizontalAxisW(face));
            api.axisH.set(portal, new Vec3(0.0D, 1.0D, 0.0D));
            api.width.setDouble(portal, width);
            api.height.setDouble(portal, height);
            api.setDestinationDimension.invoke(portal, destination.destinationDimension());
            api.setDestination.invoke(portal, destination.destinationCenter());
            applyPortalViewRotation(portal, portalId, face, destination);
            api.portalTag.set(portal, portalTag(portalId));
            api.updateCache.invoke(portal);

            if (!sourceLevel.m_7967_(portal)) {
                Dreamshift.LOGGER.warn(
                        "Immersive Portals rejected authored Dreamspace portal {} in {} at {} face={} -> {} @ {}.",
                        portalId, sourceLevel.m_46472_().m_135782_(), center, face,
                        destination.destinationDimension().m_135782_(), destination.destinationCenter());
                return false;
            }

            api.reloadAndSyncToClientNextTick.invoke(portal);
            openPortals.put(portalId, portal);
            return true;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            Dreamshift.LOGGER.warn(
                    "Failed to create authored Dreamspace portal {} in {} at {} face={} -> {} @ {}.",
                    portalId, sourceLevel.m_46472_().m_135782_(), center, face,
                    destination.destinationDimension().m_135782_(), destination.destinationCenter(), exception);
            return false;
        }
    }

    /**
     * Skips the m_122478_ face check used above, because visualPortalAxisW and visualPortalAxisH
     * supply axes for every direction; no chunk loading and no view rotation are applied.
     */
    @Override
    public boolean createVisualPortal(
            ServerLevel sourceLevel,
            UUID portalId,
            Vec3 center,
            Direction face,
            double width,
            double height,
            ResourceKey<Level> destinationDimension,
            Vec3 destinationCenter) {
        if (!api.available()) {
            return false;
        }
        if (sourceLevel.m_7654_().m_129880_(destinationDimension) == null) {
            Dreamshift.LOGGER.warn(
                    "Skipping visual reality tear {} because destination dimension {} is not loaded.",
                    portalId, destinationDimension.m_135782_());
            return false;
        }

        removeSlippagePortal(sourceLevel.m_7654_(), portalId);
        try {
            Entity portal = api.create(sourceLevel);
            api.setOriginPos.invoke(portal, center);
            // With an axisW of (1,0,0), UP's axisH of (0,0,-1) gives axisW × axisH = (0,1,0),
            // matching the face direction the same way the horizontal pairs do.
            api.axisW.set(portal, visualPortalAxisW(face));
            api.axisH.set(portal, visualPortalAxisH(face));
            api.width.setDouble(portal, width);
            api.height.setDouble(portal, height);
            api.setDestinationDimension.invoke(portal, destinationDimension);
            api.setDestination.invoke(portal, destinationCenter);
            // Purely visual: no teleporting, interaction, collision or player rendering through it.
            api.portalClass.getMethod("setTeleportable", boolean.class).invoke(portal, false);
            // Like setTeleportable above, these members are looked up on each call rather than
            // cached; a missing one throws NoSuchMethodException or NoSuchFieldException, caught
            // below, before any spawn.
            api.portalClass.getMethod("setInteractable", boolean.class).invoke(portal, false);
            api.portalClass.getField("hasCrossPortalCollision").setBoolean(portal, false);
            api.portalClass.getField("doRenderPlayer").setBoolean(portal, false);
            api.portalClass.getField("fuseView").setBoolean(portal, false);
            api.portalTag.set(portal, portalTag(portalId));
            portal.m_20049_("dreamshift_portal_plane");
            api.updateCache.invoke(portal);

            // Unlike the other create methods, a rejected spawn here returns false without
            // logging.
            if (!sourceLevel.m_7967_(portal)) {
                return false;
            }

            api.reloadAndSyncToClientNextTick.invoke(portal);
            openPortals.put(portalId, portal);
            return true;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            Dreamshift.LOGGER.warn(
                    "Failed to create visual reality tear {} in {} at {} -> {} @ {}.",
                    portalId, sourceLevel.m_46472_().m_135782_(), center,
                    destinationDimension.m_135782_(), destinationCenter, exception);
            return false;
        }
    }

    // Tickets and loads the chunks spanned by the portal plane plus a one-block margin.
    private static void loadPortalChunks(ServerLevel level, UUID portalId, Vec3 center, Direction face, double width) {
        // Only the axis along the portal width gets halfWidth; the other axis gets just the
        // one-block margin. Example: Z-axis face, center x=10.5, z=-0.5, width 4 gives
        // minX=floor(7.5)=7, maxX=floor(13.5)=13, minZ=floor(-1.5)=-2, maxZ=floor(0.5)=0.
        double halfWidth = width / 2.0D;
        int minX;
        int maxX;
        int minZ;
        int maxZ;
        // A Z-axis face has its width along X, matching horizontalAxisW, which gives NORTH and
        // SOUTH an axisW along X.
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

        // Shifting right by 4 divides by 16 and rounds toward negative infinity, so in the example
        // X covers chunk 0 only, while Z covers chunk -1 (from -2 >> 4) through chunk 0.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                // Each chunk in the range gets a ticket at level 2, using portalId.hashCode() as
                // the ticket argument.
                level.m_7726_().m_8387_(
                        TicketType.f_9448_,
                        chunkPos,
                        2,
                        portalId.hashCode());
                level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
            }
        }
    }

    /**
     * Affects only this instance's map. The entry is removed even when the entity fails m_6084_,
     * and m_146870_ is called only on an entity that passes it.
     */
    @Override
    public void removeSlippagePortal(UUID slippageId) {
        Entity portal = openPortals.remove(slippageId);
        if (portal != null && portal.m_6084_()) {
            portal.m_146870_();
        }
    }

    /**
     * After clearing the map entry, the scan also reaches library portals carrying this id's tag
     * that the map does not hold.
     */
    @Override
    public void removeSlippagePortal(MinecraftServer server, UUID slippageId) {
        removeSlippagePortal(slippageId);
        if (!api.available()) {
            return;
        }

        String expectedTag = portalTag(slippageId);
        // Runs over every entity that m_8583_ yields in every level from m_129785_. It also runs
        // on each create call, because those calls remove the id first.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (isDreamshiftPortal(entity, expectedTag) && entity.m_6084_()) {
                    entity.m_146870_();
                }
            }
        }
    }

    /**
     * Prunes lazily: a recorded entity that fails m_6084_ is dropped from the map and reported as
     * closed.
     */
    @Override
    public boolean isPortalOpen(UUID slippageId) {
        Entity portal = openPortals.get(slippageId);
        if (portal == null) {
            return false;
        }
        if (!portal.m_6084_()) {
            openPortals.remove(slippageId);
            return false;
        }
        return true;
    }

    /**
     * forceRemoveDimension is static and invoked with a null receiver. resolve treats it as
     * required, so on an available API the null check never skips the call.
     */
    @Override
    public void releaseSlippageDestination(ResourceKey<Level> destinationDimension) {
        if (!api.available()) {
            return;
        }

        try {
            if (api.forceRemoveDimension != null) {
                api.forceRemoveDimension.invoke(null, destinationDimension);
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            Dreamshift.LOGGER.warn(
                    "Failed to release Immersive Portals tracking for {}.",
                    destinationDimension.m_135782_(), exception);
        }
    }

    /**
     * Requires the teleport manager field and method. A null manager or a reflective failure
     * returns false, and the log wording presents false as the cue for a vanilla fallback.
     */
    @Override
    public boolean teleportPlayer(ServerPlayer player, ServerLevel targetLevel, Vec3 targetFeetPos, float yaw, float pitch) {
        if (!api.available() || api.serverTeleportationManager == null || api.forceTeleportPlayer == null) {
            return false;
        }

        try {
            Object manager = api.serverTeleportationManager.get(null);
            if (manager == null) {
                return false;
            }
            api.forceTeleportPlayer.invoke(manager, player, targetLevel.m_46472_(), targetFeetPos);
            // Yaw and pitch are applied after the forced teleport call returns.
            player.m_146922_(yaw);
            player.m_146926_(pitch);
            // Success is judged by where the player ended up: the result is true only when the
            // player's level key now equals the target's.
            return targetLevel.m_46472_().equals(player.m_284548_().m_46472_());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            Dreamshift.LOGGER.warn(
                    "Failed to teleport {} through Immersive Portals to {} @ {}; falling back to vanilla teleport.",
                    player.m_36316_().getName(), targetLevel.m_46472_().m_135782_(), targetFeetPos, exception);
            return false;
        }
    }

    /**
     * For each horizontal direction, axisW × (0,1,0) equals that direction's unit vector; SOUTH
     * gives (1,0,0) × (0,1,0) = (0,0,1). UP and DOWN map to Vec3.f_82478_.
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

    /**
     * Directions whose axis passes m_122478_ get a fixed X axis; all other directions reuse
     * horizontalAxisW.
     */
    private static Vec3 visualPortalAxisW(Direction direction) {
        if (direction.m_122434_().m_122478_()) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return horizontalAxisW(direction);
    }

    /**
     * Horizontal faces keep a world-up height axis. With an axisW of (1,0,0), DOWN's (0,0,1) gives
     * a cross product of (0,-1,0).
     */
    private static Vec3 visualPortalAxisH(Direction direction) {
        return switch (direction) {
            case NORTH, SOUTH, EAST, WEST -> new Vec3(0.0D, 1.0D, 0.0D);
            case UP -> new Vec3(0.0D, 0.0D, -1.0D);
            case DOWN -> new Vec3(0.0D, 0.0D, 1.0D);
        };
    }

    /**
     * Rotates the portal's view about the world Y axis by the destination's optional yaw. An empty
     * value, missing DQuaternion handles or a failed call leave the library's default mapping, and
     * only the last two are logged.
     */
    private void applyPortalViewRotation(
            Entity portal,
            UUID portalId,
            Direction sourceFace,
            SlippageDestination destination) {
        if (destination.portalViewYawDegrees().isEmpty()) {
            return;
        }

        int yawDegrees = destination.portalViewYawDegrees().get();
        if (api.rotationByDegrees == null || api.setRotationTransformation == null) {
            Dreamshift.LOGGER.warn(
                    "Immersive Portals rotation transform is unavailable; slippage {} will use default view mapping (source face={}, requested yaw={} degrees).",
                    portalId, sourceFace, yawDegrees);
            return;
        }

        try {
            // rotationByDegrees is static, hence the null receiver; the int yaw is cast to double
            // to match the double.class parameter it was resolved with.
            Object rotation = api.rotationByDegrees.invoke(null, new Vec3(0.0D, 1.0D, 0.0D), (double) yawDegrees);
            api.setRotationTransformation.invoke(portal, rotation);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            Dreamshift.LOGGER.warn(
                    "Failed to apply Immersive Portals rotation transform for slippage {}; falling back to default view mapping.",
                    portalId, exception);
        }
    }

    /**
     * Appends UUID.toString, the hyphenated form, so each id yields one distinct tag under the
     * shared prefix.
     */
    private static String portalTag(UUID slippageId) {
        return PORTAL_TAG_PREFIX + slippageId;
    }

    /**
     * The isInstance check comes first because Field.get on an object of another class throws
     * IllegalArgumentException, which the catch below does not cover.
     */
    private boolean isDreamshiftPortal(Entity entity, String expectedTag) {
        if (!api.portalClass.isInstance(entity)) {
            return false;
        }
        try {
            return expectedTag.equals(api.portalTag.get(entity));
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            return false;
        }
    }

    /**
     * Logs only; createSlippagePortal calls it when the API is unavailable and then returns.
     */
    private static void warnUnavailable(SlippageFace face, SlippageDestination destination) {
        Dreamshift.LOGGER.warn(
                "Immersive Portals was detected but {} is unavailable; cannot create slippage {} at {} face={} -> {} @ {}.",
                PORTAL_CLASS_NAME,
                face.id(),
                face.pos(),
                face.face(),
                destination.destinationDimension().m_135782_(),
                destination.destinationCenter());
    }

    /**
     * Holds every reflected handle. setRotationTransformation, rotationByDegrees and
     * onDimensionRemove may be null even on an available API, so their users null-check them.
     */
    private record ReflectionApi(
            Class<?> portalClass,
            EntityType<?> portalEntityType,
            Constructor<?> constructor,
            Method setOriginPos,
            Method setDestinationDimension,
            Method setDestination,
            Method updateCache,
            Method reloadAndSyncToClientNextTick,
            Method setRotationTransformation,
            Field axisW,
            Field axisH,
            Field width,
            Field height,
            Field portalTag,
            Method rotationByDegrees,
            Method forceRemoveDimension,
            Method onDimensionRemove,
            Field serverTeleportationManager,
            Method forceTeleportPlayer) {
        /**
         * Any missing required class, constructor, method or field throws and turns the whole
         * result into the all-null record. Only the DQuaternion class, the two rotation methods
         * and onDimensionRemove may be absent, and they come back null.
         */
        static ReflectionApi resolve() {
            try {
                Class<?> portalClass = Class.forName(PORTAL_CLASS_NAME);
                EntityType<?> entityType = resolvePortalEntityType(portalClass);
                Constructor<?> constructor = portalClass.getConstructor(EntityType.class, Level.class);
                Class<?> chunkTrackingGraphClass = Class.forName("qouteall.imm_ptl.core.chunk_loading.NewChunkTrackingGraph");
                Class<?> ipGlobalClass = Class.forName("qouteall.imm_ptl.core.IPGlobal");
                Class<?> teleportationManagerClass = Class.forName("qouteall.imm_ptl.core.teleportation.ServerTeleportationManager");
                // A missing DQuaternion class makes both rotation handles null without calling
                // their resolvers.
                Class<?> dQuaternionClass = resolveOptionalClass("qouteall.q_misc_util.my_util.DQuaternion");
                return new ReflectionApi(
                        portalClass,
                        entityType,
                        constructor,
                        portalClass.getMethod("setOriginPos", Vec3.class),
                        portalClass.getMethod("setDestinationDimension", ResourceKey.class),
                        portalClass.getMethod("setDestination", Vec3.class),
                        portalClass.getMethod("updateCache"),
                        portalClass.getMethod("reloadAndSyncToClientNextTick"),
                        dQuaternionClass == null
                                ? null
                                : resolveOptionalMethod(portalClass, "setRotationTransformation", dQuaternionClass),
                        portalClass.getField("axisW"),
                        portalClass.getField("axisH"),
                        portalClass.getField("width"),
                        portalClass.getField("height"),
                        portalClass.getField("portalTag"),
                        dQuaternionClass == null
                                ? null
                                : resolveOptionalStaticMethod(dQuaternionClass, "rotationByDegrees", Vec3.class, double.class),
                        chunkTrackingGraphClass.getMethod("forceRemoveDimension", ResourceKey.class),
                        resolveOptionalStaticMethod(
                                "qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets",
                                "onDimensionRemove",
                                ResourceKey.class),
                        ipGlobalClass.getField("serverTeleportationManager"),
                        teleportationManagerClass.getMethod(
                                "forceTeleportPlayer",
                                ServerPlayer.class,
                                ResourceKey.class,
                                Vec3.class));
            } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
                Dreamshift.LOGGER.error("Immersive Portals reflection setup failed on Fabric.", exception);
                // Nineteen nulls, one per component, so available() reports false.
                return new ReflectionApi(
                        null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null, null, null);
            }
        }

        /**
         * Only portalClass is checked. It is null exactly when resolve took the failure path,
         * since the success path sets it from Class.forName.
         */
        boolean available() {
            return portalClass != null;
        }

        /**
         * Invokes the (EntityType, Level) constructor with the resolved entity type, passing the
         * ServerLevel as the Level argument.
         */
        Entity create(ServerLevel level) throws ReflectiveOperationException {
            return (Entity) constructor.newInstance(portalEntityType, level);
        }

        private static EntityType<?> resolvePortalEntityType(Class<?> portalClass) throws ReflectiveOperationException {
            try {
                // A field that exists but is not an EntityType throws ClassCastException, not
                // NoSuchFieldException, so it escapes this catch and fails resolve.
                return (EntityType<?>) portalClass.getField("entityType").get(null);
            } catch (NoSuchFieldException ignored) {
            }

            // No static field: fall back to the registry entry, which may be the type itself or a holder with get().
            Class<?> registryClass = Class.forName("qouteall.imm_ptl.core.platform_specific.IPRegistry");
            // Reached only when the static field is absent; a missing registry class or PORTAL
            // field propagates and marks the API unavailable.
            Object portalRegistration = registryClass.getField("PORTAL").get(null);
            if (portalRegistration instanceof EntityType<?> entityType) {
                return entityType;
            }

            // Any other registration shape fails here: a missing get() throws
            // NoSuchMethodException and a non-EntityType result throws ClassCastException, both
            // caught in resolve.
            Object registeredEntityType = portalRegistration.getClass().getMethod("get").invoke(portalRegistration);
            return (EntityType<?>) registeredEntityType;
        }

        /**
         * The optional resolvers return null instead of throwing, so a missing optional member
         * disables only the feature that uses it and not the whole API.
         */
        private static Method resolveOptionalStaticMethod(String className, String methodName, Class<?> parameterType) {
            try {
                return Class.forName(className).getMethod(methodName, parameterType);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        private static Class<?> resolveOptionalClass(String className) {
            try {
                return Class.forName(className);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        private static Method resolveOptionalMethod(Class<?> owner, String methodName, Class<?>... parameterTypes) {
            try {
                return owner.getMethod(methodName, parameterTypes);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }

        private static Method resolveOptionalStaticMethod(Class<?> owner, String methodName, Class<?>... parameterTypes) {
            try {
                return owner.getMethod(methodName, parameterTypes);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return null;
            }
        }
    }
}
