// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.q_misc_util.my_util;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A signal with one argument; connected functions run on each emit.
 */
public final class SignalArged<T> {
    private final List<Consumer<T>> funcs = new CopyOnWriteArrayList<>();

    public void emit(T argument) {
        for (Consumer<T> func : funcs) {
            func.accept(argument);
        }
    }

    /**
     * Connects a function of a subject held weakly; once the subject is collected the function is
     * dropped.
     */
    public <K> void connectWithWeakRef(K subject, BiConsumer<K, T> func) {
        WeakReference<K> reference = new WeakReference<>(subject);
        Consumer<T>[] self = createHolder();
        self[0] = argument -> {
            K current = reference.get();
            if (current == null) {
                funcs.remove(self[0]);
                return;
            }
            func.accept(current, argument);
        };
        funcs.add(self[0]);
    }

    @SuppressWarnings("unchecked")
    private Consumer<T>[] createHolder() {
        return (Consumer<T>[]) new Consumer<?>[1];
    }
}
