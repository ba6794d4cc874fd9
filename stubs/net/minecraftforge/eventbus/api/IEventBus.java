// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * An event bus: listeners are added, events are posted to the listeners of their type.
 */
public interface IEventBus {
    /**
     * Adds the {@link SubscribeEvent} methods of an object (instance methods) or of a Class
     * (static methods).
     */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /**
     * Returns true when a listener canceled the event.
     */
    boolean post(Event event);
}
