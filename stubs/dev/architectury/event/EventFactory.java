// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds events whose invoker is a proxy of the listener interface.
 * createLoop: every listener runs. createEventResult / createCompoundEventResult: listeners run in
 * order until one returns an interrupting result, which the invoker returns; otherwise pass.
 * The empty varargs only carry the listener type: {@code EventFactory.createLoop()}.
 */
public final class EventFactory {
    private enum Mode { LOOP, EVENT_RESULT, COMPOUND_RESULT }

    private EventFactory() {
    }

    @SafeVarargs
    public static <T> Event<T> createLoop(T... typeGetter) {
        return new ListenerEvent<>(typeOf(typeGetter), Mode.LOOP);
    }

    public static <T> Event<T> createLoop(Class<T> type) {
        return new ListenerEvent<>(type, Mode.LOOP);
    }

    @SafeVarargs
    public static <T> Event<T> createEventResult(T... typeGetter) {
        return new ListenerEvent<>(typeOf(typeGetter), Mode.EVENT_RESULT);
    }

    public static <T> Event<T> createEventResult(Class<T> type) {
        return new ListenerEvent<>(type, Mode.EVENT_RESULT);
    }

    @SafeVarargs
    public static <T> Event<T> createCompoundEventResult(T... typeGetter) {
        return new ListenerEvent<>(typeOf(typeGetter), Mode.COMPOUND_RESULT);
    }

    public static <T> Event<T> createCompoundEventResult(Class<T> type) {
        return new ListenerEvent<>(type, Mode.COMPOUND_RESULT);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> typeOf(T[] typeGetter) {
        if (typeGetter.length != 0) {
            throw new IllegalStateException("Pass no arguments; they only carry the listener type");
        }
        return (Class<T>) typeGetter.getClass().getComponentType();
    }

    private static final class ListenerEvent<T> implements Event<T>, InvocationHandler {
        private final Class<T> type;
        private final Mode mode;
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        private ListenerEvent(Class<T> type, Mode mode) {
            this.type = type;
            this.mode = mode;
            this.invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public T invoker() {
            return invoker;
        }

        @Override
        public void register(T listener) {
            listeners.add(listener);
        }

        @Override
        public void unregister(T listener) {
            listeners.remove(listener);
        }

        @Override
        public boolean isRegistered(T listener) {
            return listeners.contains(listener);
        }

        @Override
        public void clearListeners() {
            listeners.clear();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "Invoker[" + type.getName() + "]";
                };
            }
            for (T listener : listeners) {
                Object result;
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
                // Here a listener that returns null simply lets the next listener run, as any
                // non-interrupting result does. Architectury casts each listener's result and
                // requires it to be non-null, so a null result throws there.
                if (mode == Mode.EVENT_RESULT && result instanceof EventResult eventResult
                        && eventResult.interruptsFurtherEvaluation()) {
                    return eventResult;
                }
                if (mode == Mode.COMPOUND_RESULT && result instanceof CompoundEventResult<?> compound
                        && compound.interruptsFurtherEvaluation()) {
                    return compound;
                }
            }
            return switch (mode) {
                case LOOP -> null;
                case EVENT_RESULT -> EventResult.pass();
                case COMPOUND_RESULT -> CompoundEventResult.pass();
            };
        }
    }
}
