// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.platform.forge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Keeps each mod's Forge mod event bus by mod id.
 */
public final class EventBuses {
    private static final Map<String, IEventBus> BUSES = new ConcurrentHashMap<>();

    private EventBuses() {
    }

    public static void registerModEventBus(String modId, IEventBus bus) {
        if (BUSES.putIfAbsent(modId, bus) != null) {
            throw new IllegalStateException("Mod event bus for " + modId + " is already registered");
        }
    }
}
