// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.events.common.LifecycleEvent;

import net.minecraft.client.Minecraft;

/**
 * Client lifecycle hooks; the game client fires CLIENT_STOPPING as it shuts down.
 */
public interface ClientLifecycleEvent {
    Event<ClientState> CLIENT_STOPPING = EventFactory.createLoop();

    interface ClientState extends LifecycleEvent.InstanceState<Minecraft> {
    }
}
