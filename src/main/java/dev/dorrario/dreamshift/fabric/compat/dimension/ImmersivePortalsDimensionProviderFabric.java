/*
 * Adapts Immersive Portals' dynamic dimension calls to the mod's DimensionProvider. create probes
 * the API and returns the no-op provider when it cannot be linked. createDimension and
 * removeDimension treat a level that is already present, or already gone, as success, and
 * otherwise report the API's outcome. Creation is judged by whether the server can look up the
 * level afterwards. isBusy passes on the API's removal flag, so callers can hold off while a
 * dimension is being removed.
 */
package dev.dorrario.dreamshift.fabric.compat.dimension;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.dimension.DimensionProvider;
import dev.dorrario.dreamshift.compat.dimension.NoopDimensionProvider;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

import qouteall.q_misc_util.api.DimensionAPI;
import qouteall.q_misc_util.dimension.DynamicDimensionsImpl;

/**
 * Fabric dimension provider backed by Immersive Portals' {@link DimensionAPI}.
 *
 * <p>Dreamspace dimensions are added and removed through IP's {@code DimensionAPI.addDimensionDynamically(...)}
 * / {@code removeDimensionDynamically(...)}. Unlike the Forge twin, no level load or unload events are
 * posted: Fabric has no event bus for them to go to.
 */
public final class ImmersivePortalsDimensionProviderFabric implements DimensionProvider {

    private ImmersivePortalsDimensionProviderFabric() {
    }

    public static DimensionProvider create() {
        // Naming the API class and reading its static flag makes the JVM load both classes here,
        // so a missing or incompatible Immersive Portals fails once, inside this catch, and not
        // during later calls; the flag's value is discarded.
        try {
            DimensionAPI.class.getName();
            boolean ignored = DynamicDimensionsImpl.isRemovingDimension;
            return new ImmersivePortalsDimensionProviderFabric();
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.error("Immersive Portals was detected on Fabric but its DimensionAPI could not be resolved; per-world Dreamspaces are disabled (NoopDimensionProvider).", exception);
            return NoopDimensionProvider.INSTANCE;
        }
    }

    @Override
    public String implementationName() {
        return "ImmersivePortalsDimensionProviderFabric";
    }

    @Override
    public boolean createDimension(MinecraftServer server, ResourceKey<Level> key, LevelStem stem) {
        // An already present level counts as success.
        if (server.m_129880_(key) != null) {
            return true;
        }
        try {
            DimensionAPI.addDimensionDynamically(key.m_135782_(), stem);
        } catch (RuntimeException | LinkageError exception) {
            Dreamshift.LOGGER.warn("Immersive Portals DimensionAPI.addDimensionDynamically failed for {}.", key.m_135782_(), exception);
            return false;
        }
        // A call that returns without throwing but registers no level still counts as failure,
        // because the server cannot look the level up.
        return server.m_129880_(key) != null;
    }

    @Override
    public boolean removeDimension(MinecraftServer server, ResourceKey<Level> key) {
        ServerLevel level = server.m_129880_(key);
        // A key with no loaded level counts as already removed, so a second removal of the same
        // key also returns true.
        if (level == null) {
            return true;
        }
        try {
            DimensionAPI.removeDimensionDynamically(level);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            Dreamshift.LOGGER.warn("Immersive Portals DimensionAPI.removeDimensionDynamically failed for {}.", key.m_135782_(), exception);
            return false;
        }
    }

    @Override
    public boolean isDimensionAvailable(MinecraftServer server, ResourceKey<Level> key) {
        return server.m_129880_(key) != null;
    }

    @Override
    public boolean persistsAcrossRestart() {
        return true;
    }

    @Override
    public boolean isBusy() {
        return DynamicDimensionsImpl.isRemovingDimension;
    }
}
