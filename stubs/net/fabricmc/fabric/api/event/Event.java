// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.event;

/**
 * An event: listeners are registered with {@link #register}, and whoever fires the event calls
 * the listener interface on {@link #invoker()}, which runs every listener in order.
 */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
