package dev.dorrario.dreamshift.compat.dimension;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Decides how runtime Dreamspace dimensions are created, persisted and
 * removed. Its responsibility is to turn an abstract {@link ResourceKey}
 * into a real level on the server and back.
 * <p>
 * Implementations bundled by the mod:
 * <ul>
 *   <li>{@code ImmersivePortalsDimensionProviderForge} &mdash; used when
 *       Immersive Portals is loaded.</li>
 *   <li>{@link NoopDimensionProvider} &mdash; fallback used when IP is
 *       absent. It never creates or removes levels and only reports
 *       whether the server already has the requested level.</li>
 * </ul>
 */
public interface DimensionProvider {

    /** Short name shown in logs. */
    default String implementationName() {
        // Falls back to the runtime class name, so anonymous or lambda implementations log an
        // empty string; concrete providers override it with a fixed name.
        return getClass().getSimpleName();
    }

    /**
     * Make sure the dimension identified by {@code key} exists and is loaded.
     *
     * @param server          the running server
     * @param key             target dimension key
     * @param dimensionStem   generator stem for the new dimension
     * @return {@code true} if the dimension is loaded and ready to teleport into, {@code false}
     *         on failure.
     */
    boolean createDimension(MinecraftServer server, ResourceKey<Level> key, LevelStem dimensionStem);

    /**
     * Tear down the dimension.
     *
     * @return {@code true} on success, {@code false} if it could not be removed.
     */
    boolean removeDimension(MinecraftServer server, ResourceKey<Level> key);

    /**
     * Cheap predicate used to validate a remembered destination
     * before asking the server for its level.
     */
    boolean isDimensionAvailable(MinecraftServer server, ResourceKey<Level> key);

    /**
     * Whether dimensions created via this provider survive a server restart
     * without re-running {@link #createDimension}.
     */
    boolean persistsAcrossRestart();

    /**
     * Whether the provider is in the middle of an async operation
     * (e.g. waiting for a level to finish loading). Default implementation
     * returns {@code false} for providers with synchronous behavior.
     */
    default boolean isBusy() {
        // Synchronous providers finish all work inside each call, so they are never busy between
        // calls.
        return false;
    }
}
