// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event;

/**
 * An event with listeners of type T; invoker() calls them in registration order.
 */
public interface Event<T> {
    T invoker();

    void register(T listener);

    void unregister(T listener);

    boolean isRegistered(T listener);

    void clearListeners();
}
