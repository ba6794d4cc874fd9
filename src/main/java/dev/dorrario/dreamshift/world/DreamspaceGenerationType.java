/*
 * Parses a generation type from world metadata: null, blank or "packaged" give PACKAGED, the other
 * two names match case-insensitively, and any other text throws IllegalArgumentException.
 */
package dev.dorrario.dreamshift.world;

import java.util.Locale;

public enum DreamspaceGenerationType {
    PACKAGED,
    FAMILIAR_BACKROOMS,
    POCKET_HORIZON;

    public static DreamspaceGenerationType fromMetadata(String value) {
        if (value == null || value.isBlank() || "packaged".equalsIgnoreCase(value)) {
            return PACKAGED;
        }

        if ("familiar_backrooms".equals(value.toLowerCase(Locale.ROOT))) {
            return FAMILIAR_BACKROOMS;
        }

        if ("pocket_horizon".equals(value.toLowerCase(Locale.ROOT))) {
            return POCKET_HORIZON;
        }

        throw new IllegalArgumentException("Unknown Dreamspace generation type: " + value);
    }
}
