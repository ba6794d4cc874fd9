// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event;

/**
 * Result of a listener: pass lets later listeners run; an interrupting result stops them and
 * carries a value (true, false or null for "default").
 */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult INTERRUPT_TRUE = new EventResult(true, Boolean.TRUE);
    private static final EventResult INTERRUPT_FALSE = new EventResult(true, Boolean.FALSE);
    private static final EventResult INTERRUPT_DEFAULT = new EventResult(true, null);

    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() {
        return PASS;
    }

    public static EventResult interrupt(Boolean value) {
        if (value == null) {
            return INTERRUPT_DEFAULT;
        }
        return value ? INTERRUPT_TRUE : INTERRUPT_FALSE;
    }

    public static EventResult interruptFalse() {
        return INTERRUPT_FALSE;
    }

    public boolean interruptsFurtherEvaluation() {
        return interrupts;
    }

    public Boolean value() {
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isFalse() {
        return Boolean.FALSE.equals(value);
    }

    @Override
    public String toString() {
        return interrupts ? "EventResult.interrupt(" + value + ")" : "EventResult.pass()";
    }
}
