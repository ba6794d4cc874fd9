// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A small synchronous event bus. Listeners run in the order they were added.
 * A listener added as a lambda or method reference has no visible event type; it is offered
 * every event, and an event its parameter cannot take (the cast inside the lambda fails right
 * at the call) is skipped for that listener.
 */
public final class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private record Listener(Class<?> eventType, Consumer<Object> action) {
    }

    @Override
    public void register(Object target) {
        boolean staticOnly = target instanceof Class<?>;
        Class<?> type = staticOnly ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            // Static methods of an instance, or instance methods of a Class, are skipped here;
            // Forge throws for them.
            if (!method.isAnnotationPresent(SubscribeEvent.class)
                    || Modifier.isStatic(method.getModifiers()) != staticOnly) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Listener " + method + " must take exactly one Event");
            }
            Object receiver = staticOnly ? null : target;
            listeners.add(new Listener(parameters[0], event -> invoke(method, receiver, event)));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, (Consumer<Object>) (Consumer<?>) listener));
    }

    @Override
    public boolean post(Event event) {
        // Listeners still run after the event is canceled; Forge skips those not marked to receive
        // canceled events.
        for (Listener listener : listeners) {
            if (listener.eventType() != null) {
                if (listener.eventType().isInstance(event)) {
                    listener.action().accept(event);
                }
                continue;
            }
            try {
                listener.action().accept(event);
            } catch (ClassCastException exception) {
                if (!isCastAtEntry(exception, listener.action())) {
                    throw exception;
                }
            }
        }
        return event.isCanceled();
    }

    /**
     * True when the cast failed at the lambda's own entry (its frame is hidden, so the top frame
     * is this bus or the lambda class itself), not somewhere inside the listener's body.
     */
    private static boolean isCastAtEntry(ClassCastException exception, Object lambda) {
        StackTraceElement[] trace = exception.getStackTrace();
        if (trace.length == 0) {
            return false;
        }
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.equals(lambda.getClass().getName());
    }

    private static void invoke(Method method, Object receiver, Object event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
