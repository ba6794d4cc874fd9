/*
 * Holds only the PHASE_SINK_SPEED constant, -0.18, and cannot be instantiated.
 */
package dev.dorrario.dreamshift.slip;

public final class DreamshiftPhasingMovement {
    public static final double PHASE_SINK_SPEED = -0.18D;

    private DreamshiftPhasingMovement() {
    }
}
