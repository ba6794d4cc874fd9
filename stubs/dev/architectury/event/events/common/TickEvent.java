// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.MinecraftServer;

/**
 * Server tick hooks; the server fires SERVER_PRE before and SERVER_POST after each tick.
 */
public interface TickEvent<T> {
    Event<Server> SERVER_PRE = EventFactory.createLoop();
    Event<Server> SERVER_POST = EventFactory.createLoop();

    void tick(T instance);

    interface Server extends TickEvent<MinecraftServer> {
    }
}
