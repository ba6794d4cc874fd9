// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event;

/**
 * An EventResult together with an object (for example the item a listener hands back).
 */
public final class CompoundEventResult<T> {
    private static final CompoundEventResult<?> PASS = new CompoundEventResult<>(EventResult.pass(), null);

    private final EventResult result;
    private final T object;

    private CompoundEventResult(EventResult result, T object) {
        this.result = result;
        this.object = object;
    }

    @SuppressWarnings("unchecked")
    public static <T> CompoundEventResult<T> pass() {
        return (CompoundEventResult<T>) PASS;
    }

    public static <T> CompoundEventResult<T> interrupt(Boolean value, T object) {
        return new CompoundEventResult<>(EventResult.interrupt(value), object);
    }

    /**
     * Architectury also has interruptTrue and interruptDefault factories taking an object; this
     * stub offers only interrupt and this false shortcut.
     */
    public static <T> CompoundEventResult<T> interruptFalse(T object) {
        return interrupt(Boolean.FALSE, object);
    }

    public boolean interruptsFurtherEvaluation() {
        return result.interruptsFurtherEvaluation();
    }

    public Boolean value() {
        return result.value();
    }

    public EventResult result() {
        return result;
    }

    public T object() {
        return object;
    }
}
