// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.client.Minecraft;

/**
 * Client tick hooks; the game client fires CLIENT_PRE before and CLIENT_POST after each tick.
 */
public interface ClientTickEvent<T> {
    Event<Client> CLIENT_PRE = EventFactory.createLoop();
    Event<Client> CLIENT_POST = EventFactory.createLoop();

    void tick(T instance);

    interface Client extends ClientTickEvent<Minecraft> {
    }
}
