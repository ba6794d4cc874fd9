// Stand-in for Brigadier (com.mojang.brigadier): only what Dreamshift uses.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/**
 * One completion: the text that would replace the given range of the input.
 */
public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    /**
     * The input with this suggestion put in place of its range.
     */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(Math.min(range.getEnd(), input.length()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion other && range.equals(other.range) && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return 31 * range.hashCode() + text.hashCode();
    }

    @Override
    public String toString() {
        // Brigadier prints the range, text and tooltip here; this stub gives only the text.
        return text;
    }
}
