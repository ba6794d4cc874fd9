package dev.dorrario.dreamshift.slippage;

/**
 * Kind of slippage face. The ordinal is saved as a byte in NBT and sent on the wire.
 */
public enum SlippageType {
    PIXEL_SLIT;

    /**
     * Out-of-range ordinals become PIXEL_SLIT instead of throwing.
     */
    public static SlippageType fromOrdinalSafe(byte ordinal) {
        SlippageType[] values = values();
        // Only 0 is a valid ordinal; any other byte reads as PIXEL_SLIT.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : PIXEL_SLIT;
    }
}
