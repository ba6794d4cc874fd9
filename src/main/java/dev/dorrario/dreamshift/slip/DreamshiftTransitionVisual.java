/*
 * Chooses the client effect; GLITCH enforces a minimum delay.
 */
package dev.dorrario.dreamshift.slip;

public enum DreamshiftTransitionVisual {
    MASK,
    GLITCH
}
