package dev.dorrario.dreamshift.compat.dimension;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

/**
 * Fallback provider used when Immersive Portals is not loaded.
 * It never creates or removes levels; every call only reports whether
 * the server already has the requested level.
 */
public final class NoopDimensionProvider implements DimensionProvider {

    /**
     * Stateless, so one shared instance serves every caller and the managers can compare against
     * it.
     */
    public static final NoopDimensionProvider INSTANCE = new NoopDimensionProvider();

    private NoopDimensionProvider() {
    }

    @Override
    public String implementationName() {
        return "NoopDimensionProvider";
    }

    @Override
    public boolean createDimension(MinecraftServer server, ResourceKey<Level> key, LevelStem stem) {
        // Report success only if the level already happens to exist, but never
        // create new state.
        return server.m_129880_(key) != null;
    }

    @Override
    public boolean removeDimension(MinecraftServer server, ResourceKey<Level> key) {
        // Reports success when the level is already gone, and failure when it exists, since this
        // provider can never remove it.
        return server.m_129880_(key) == null;
    }

    @Override
    public boolean isDimensionAvailable(MinecraftServer server, ResourceKey<Level> key) {
        return server.m_129880_(key) != null;
    }

    @Override
    public boolean persistsAcrossRestart() {
        // Creates nothing, so there is nothing to persist.
        return false;
    }
}
