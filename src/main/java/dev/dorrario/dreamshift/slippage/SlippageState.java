package dev.dorrario.dreamshift.slippage;

/**
 * Lifecycle of a slippage face. The ordinal is saved as a byte in NBT and sent on the wire, so the
 * constants keep this order.
 */
public enum SlippageState {
    DORMANT_PIXEL,
    WATCHED_SLIT,
    BREACHING,
    PORTAL_OPEN,
    DISABLED;

    /**
     * Out-of-range ordinals become DORMANT_PIXEL, the state a missing key reads as, instead of
     * throwing.
     */
    public static SlippageState fromOrdinalSafe(byte ordinal) {
        SlippageState[] values = values();
        // A byte read as -1 or anything from 5 up falls back to DORMANT_PIXEL. New constants go at
        // the end so saved ordinals keep their meaning.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : DORMANT_PIXEL;
    }
}
