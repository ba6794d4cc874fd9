// Stand-in for Brigadier (com.mojang.brigadier): only what Dreamshift uses.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * The completions offered for a command line, in a stable order without duplicates.
 */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());

    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = List.copyOf(suggestions);
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /**
     * All suggestions of the given sets in one, sorted by text.
     */
    public static Suggestions merge(String command, Collection<Suggestions> input) {
        // Ignores command and keeps each suggestion's own range. Brigadier uses command to widen
        // every suggestion to the shared start–end range, and returns a lone input set unchanged
        // instead of rebuilding it.
        Set<Suggestion> all = new LinkedHashSet<>();
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Suggestions suggestions : input) {
            for (Suggestion suggestion : suggestions.getList()) {
                all.add(suggestion);
                start = Math.min(start, suggestion.getRange().getStart());
                end = Math.max(end, suggestion.getRange().getEnd());
            }
        }
        if (all.isEmpty()) {
            return EMPTY;
        }
        List<Suggestion> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(StringRange.between(start, end), sorted);
    }

    @Override
    public String toString() {
        return suggestions.toString();
    }
}
