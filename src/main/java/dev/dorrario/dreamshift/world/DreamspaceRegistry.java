/*
 * Converts between Dreamspace world ids and dimension keys, and decides which dimensions count as
 * Dreamspace. A world's own dimension key reuses its world id. An instance dimension is built
 * through Dreamshift.id with the path instances/<namespace>/<world path>/<uuid>, and the parsers
 * read such paths back only under the dreamshift namespace. Any dreamshiftcustom id counts as
 * Dreamspace. A dreamshift id counts only if it is a legacy shared dimension, a well-formed
 * instance path or a known world.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class DreamspaceRegistry {
    private static final String INSTANCE_PREFIX = "instances/";

    private DreamspaceRegistry() {
    }

    public static ResourceKey<Level> dimensionKeyFor(ResourceLocation worldId) {
        return ResourceKey.m_135785_(Registries.f_256858_, worldId);
    }

    public static ResourceKey<Level> dimensionKeyFor(DreamspaceWorld world) {
        return dimensionKeyFor(world.id());
    }

    /**
     * Example: world example:caves with slippage id U gives the path instances/example/caves/U,
     * which is passed to Dreamshift.id.
     */
    public static ResourceKey<Level> instanceDimensionKeyFor(ResourceLocation worldId, UUID slippageId) {
        return ResourceKey.m_135785_(
                Registries.f_256858_,
                Dreamshift.id(INSTANCE_PREFIX + worldId.m_135827_() + "/" + worldId.m_135815_() + "/" + slippageId)
        );
    }

    /**
     * Recovers the owning world id. Dreamshiftcustom ids are returned as they are. Dreamshift ids
     * give empty for legacy shared dimensions, the parsed world for instances, and otherwise the
     * id itself, even when no such world is known. Other namespaces give empty.
     */
    public static Optional<ResourceLocation> worldIdFromDimension(ResourceKey<Level> dimension) {
        ResourceLocation location = dimension.m_135782_();
        if ("dreamshiftcustom".equals(location.m_135827_())) {
            return Optional.of(location);
        }
        if (!"dreamshift".equals(location.m_135827_())) {
            return Optional.empty();
        }

        if (DreamspaceDimensions.isLegacySharedDimension(location)) {
            return Optional.empty();
        }

        Optional<ResourceLocation> instanceWorldId = worldIdFromInstanceDimension(location);
        if (instanceWorldId.isPresent()) {
            return instanceWorldId;
        }

        return Optional.of(location);
    }

    /**
     * Legacy shared dimensions count as Dreamspace here even though worldIdFromDimension returns
     * empty for them.
     */
    public static boolean isDreamspaceDimension(ResourceKey<Level> dimension) {
        if (DreamspaceDimensions.isLegacySharedDimension(dimension.m_135782_())) {
            return true;
        }

        if ("dreamshiftcustom".equals(dimension.m_135782_().m_135827_())) {
            return true;
        }

        if (worldIdFromInstanceDimension(dimension.m_135782_()).isPresent()) {
            return true;
        }

        return "dreamshift".equals(dimension.m_135782_().m_135827_()) && isKnownWorldId(dimension.m_135782_());
    }

    public static boolean isInstanceDimension(ResourceKey<Level> dimension) {
        return worldIdFromInstanceDimension(dimension.m_135782_()).isPresent();
    }

    /**
     * Reads only the prefix and the last path segment to extract the slippage UUID; a segment that
     * UUID.fromString rejects gives empty.
     */
    public static Optional<UUID> instanceIdFromDimension(ResourceKey<Level> dimension) {
        ResourceLocation dimensionId = dimension.m_135782_();
        if (!"dreamshift".equals(dimensionId.m_135827_())) {
            return Optional.empty();
        }

        String path = dimensionId.m_135815_();
        if (!path.startsWith(INSTANCE_PREFIX)) {
            return Optional.empty();
        }

        int uuidStart = path.lastIndexOf('/');
        // For the path "instances/" the last slash is at index 9, below the prefix length 10, so
        // it is rejected; a trailing slash leaves no UUID text and is rejected too.
        if (uuidStart < INSTANCE_PREFIX.length() || uuidStart >= path.length() - 1) {
            return Optional.empty();
        }

        try {
            return Optional.of(UUID.fromString(path.substring(uuidStart + 1)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public static boolean isKnownWorldId(ResourceLocation worldId) {
        return DreamspaceWorldManager.isKnownWorld(worldId);
    }

    public static Set<ResourceLocation> knownWorldIds() {
        return DreamspaceWorldManager.knownWorldIds();
    }

    // Instance paths look like instances/<namespace>/<world path>/<uuid>.
    private static Optional<ResourceLocation> worldIdFromInstanceDimension(ResourceLocation dimensionId) {
        if (!"dreamshift".equals(dimensionId.m_135827_())) {
            return Optional.empty();
        }

        String path = dimensionId.m_135815_();
        if (!path.startsWith(INSTANCE_PREFIX)) {
            return Optional.empty();
        }

        String remainder = path.substring(INSTANCE_PREFIX.length());
        int namespaceEnd = remainder.indexOf('/');
        int uuidStart = remainder.lastIndexOf('/');
        // Requires a non-empty namespace, a non-empty world path between the first and last slash,
        // and text after the last slash; for example, the remainder example/a/b/U gives namespace
        // example and world path a/b.
        if (namespaceEnd <= 0 || uuidStart <= namespaceEnd + 1 || uuidStart >= remainder.length() - 1) {
            return Optional.empty();
        }

        String namespace = remainder.substring(0, namespaceEnd);
        String worldPath = remainder.substring(namespaceEnd + 1, uuidStart);
        String uuid = remainder.substring(uuidStart + 1);

        try {
            // The UUID is parsed only to validate it; its value is discarded.
            UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }

        return Optional.of(new ResourceLocation(namespace, worldPath));
    }
}
