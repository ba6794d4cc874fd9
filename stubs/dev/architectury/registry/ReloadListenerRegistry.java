// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.registry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * Keeps the reload listeners mods add for client or server resources, in registration order.
 * {@link #listeners(PackType)} hands them to whoever loads those resources.
 */
public final class ReloadListenerRegistry {
    private static final Map<PackType, List<PreparableReloadListener>> LISTENERS = new ConcurrentHashMap<>();

    private ReloadListenerRegistry() {
    }

    public static void register(PackType type, PreparableReloadListener listener, ResourceLocation listenerId) {
        LISTENERS.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static List<PreparableReloadListener> listeners(PackType type) {
        return List.copyOf(LISTENERS.getOrDefault(type, List.of()));
    }
}
