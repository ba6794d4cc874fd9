// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.MinecraftServer;

/**
 * Server lifecycle hooks, fired by the server as it starts and stops.
 */
public interface LifecycleEvent {
    Event<ServerState> SERVER_STARTING = EventFactory.createLoop();
    Event<ServerState> SERVER_STARTED = EventFactory.createLoop();
    Event<ServerState> SERVER_STOPPING = EventFactory.createLoop();
    Event<ServerState> SERVER_STOPPED = EventFactory.createLoop();

    interface InstanceState<T> {
        void stateChanged(T instance);
    }

    interface ServerState extends InstanceState<MinecraftServer> {
    }
}
