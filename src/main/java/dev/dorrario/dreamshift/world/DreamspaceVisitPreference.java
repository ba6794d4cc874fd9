/*
 * Narrows a candidate list to the entries with the fewest visits.
 */
package dev.dorrario.dreamshift.world;

import java.util.List;
import java.util.function.ToIntFunction;

public final class DreamspaceVisitPreference {
    private DreamspaceVisitPreference() {
    }

    /**
     * Negative counts are treated as zero, order is kept, and visitCount runs twice per candidate.
     * Counts 2, -1, 0, 3 keep the second and third. Empty input returns the same list.
     */
    public static <T> List<T> preferLeastVisited(List<T> candidates, ToIntFunction<T> visitCount) {
        if (candidates.isEmpty()) {
            return candidates;
        }

        int minimumVisits = candidates.stream()
            .mapToInt(candidate -> Math.max(0, visitCount.applyAsInt(candidate)))
            .min()
            .orElse(0);

        return candidates.stream()
            .filter(candidate -> Math.max(0, visitCount.applyAsInt(candidate)) == minimumVisits)
            .toList();
    }
}
