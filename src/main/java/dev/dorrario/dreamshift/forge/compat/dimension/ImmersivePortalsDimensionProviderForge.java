/*
 * Creates and removes dimensions at runtime through Immersive Portals' DimensionAPI, and keeps
 * Forge level Load and Unload events in step with those changes. createDimension records each
 * level it creates in a map from key to weak reference and posts a Load event for it. When IP
 * signals an imminent removal, beforeDimensionRemoved takes that entry out and posts the matching
 * Unload. A Forge Unload listener drops the entry when the tracked level unloads by other means,
 * so no second Unload is posted for it. The constructor wires both listeners and is reached only
 * through create(), after IP's classes resolve.
 */
package dev.dorrario.dreamshift.forge.compat.dimension;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.dimension.DimensionProvider;
import dev.dorrario.dreamshift.compat.dimension.NoopDimensionProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;

import qouteall.q_misc_util.api.DimensionAPI;
import qouteall.q_misc_util.dimension.DynamicDimensionsImpl;

/**
 * Forge dimension provider backed by Immersive Portals' {@link DimensionAPI}.
 *
 * <p>Dreamspace dimensions are added and removed through IP's {@code DimensionAPI.addDimensionDynamically(...)}
 * / {@code removeDimensionDynamically(...)}. After a successful add this provider posts a synthetic
 * {@link LevelEvent.Load}, and when IP signals that a tracked dimension is about to be removed it posts a
 * synthetic {@link LevelEvent.Unload} for that same {@link ServerLevel}.
 */
public final class ImmersivePortalsDimensionProviderForge implements DimensionProvider {

    /**
     * Holds only levels this provider announced with a Load event; the references are weak, so a
     * level that is cleared counts as untracked and gets no Unload.
     */
    private final Map<ResourceKey<Level>, WeakReference<ServerLevel>> syntheticLifecycleLevels = new HashMap<>();

    private ImmersivePortalsDimensionProviderForge() {
        // Both hooks share the tracking map: the IP signal consumes entries and the Forge listener
        // prunes them.
        DynamicDimensionsImpl.beforeRemovingDimensionSignal.connectWithWeakRef(this, ImmersivePortalsDimensionProviderForge::beforeDimensionRemoved);
        MinecraftForge.EVENT_BUS.addListener(this::onForgeLevelUnload);
    }

    public static DimensionProvider create() {
        try {
            // Touching the DimensionAPI class and reading the static field loads both IP classes
            // here, so a missing or mismatched IP fails as a caught LinkageError and yields the
            // Noop provider.
            DimensionAPI.class.getName();
            boolean ignored = DynamicDimensionsImpl.isRemovingDimension;
            return new ImmersivePortalsDimensionProviderForge();
        } catch (LinkageError | RuntimeException exception) {
            Dreamshift.LOGGER.error("Immersive Portals was detected on Forge but its DimensionAPI could not be resolved; per-world Dreamspaces are disabled (NoopDimensionProvider).", exception);
            return NoopDimensionProvider.INSTANCE;
        }
    }

    @Override
    public String implementationName() {
        return "ImmersivePortalsDimensionProviderForge";
    }

    @Override
    public boolean createDimension(MinecraftServer server, ResourceKey<Level> key, LevelStem stem) {
        // A key that already has a level counts as success, and no event is posted for it.
        if (server.m_129880_(key) != null) {
            return true;
        }
        try {
            DimensionAPI.addDimensionDynamically(key.m_135782_(), stem);
        } catch (RuntimeException | LinkageError exception) {
            Dreamshift.LOGGER.warn("Immersive Portals DimensionAPI.addDimensionDynamically failed for {}.", key.m_135782_(), exception);
            return false;
        }
        // The level is looked up again after the add; if none appeared, the call reports failure
        // without tracking anything.
        ServerLevel created = server.m_129880_(key);
        if (created == null) {
            return false;
        }
        // Example: on a first create the previous entry is null, so Load is posted; if the key was
        // removed and recreated, the new level differs from the stale one, so Load is posted
        // again.
        WeakReference<ServerLevel> previousReference = syntheticLifecycleLevels.put(key, new WeakReference<>(created));
        ServerLevel previouslyTracked = previousReference == null ? null : previousReference.get();
        if (previouslyTracked != created) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(created));
            Dreamshift.LOGGER.debug("Posted synthetic Forge LevelEvent.Load for {}.", key.m_135782_());
        }
        return true;
    }

    @Override
    public boolean removeDimension(MinecraftServer server, ResourceKey<Level> key) {
        // A key with no level counts as already removed; the Unload event comes from the IP signal
        // handler, not from here.
        ServerLevel level = server.m_129880_(key);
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
        // Reports busy while IP is partway through removing a dimension.
        return DynamicDimensionsImpl.isRemovingDimension;
    }

    private void beforeDimensionRemoved(ResourceKey<Level> key) {
        // The entry is removed before posting, so a repeated signal for the same key posts
        // nothing.
        WeakReference<ServerLevel> reference = syntheticLifecycleLevels.remove(key);
        ServerLevel level = reference == null ? null : reference.get();
        if (level == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        Dreamshift.LOGGER.debug("Posted synthetic Forge LevelEvent.Unload for {}.", key.m_135782_());
    }

    private void onForgeLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        WeakReference<ServerLevel> tracked = syntheticLifecycleLevels.get(level.m_46472_());
        // The identity check keeps an unload of an older level under the same key from evicting
        // the entry of a newer level.
        if (tracked != null && tracked.get() == level) {
            syntheticLifecycleLevels.remove(level.m_46472_());
        }
    }
}
