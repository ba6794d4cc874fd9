/*
 * Defines seven fixed constants naming why a slip happened, including a generic UNKNOWN value.
 */
package dev.dorrario.dreamshift.slip;

public enum SlipReason {
    COMMAND,
    VOID_FALL,
    RANDOM,
    STRUCTURE_TRIGGER,
    SLIPPAGE,
    FRACTURED_TOOL,
    UNKNOWN
}
