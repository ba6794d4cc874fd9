package dev.dorrario.dreamshift.dreamspace.encounter;

import net.minecraft.util.Mth;

/// Rules used by the Paragraph Aisle state machine.
final class ParagraphAisleRules {
    private static final double AISLE_ADVANCE_SPEED = 0.095;
    private static final double HUNTING_SPEED = 0.22;

    private ParagraphAisleRules() {}

    /// Returns one through seven for progress values zero through six.
    static int nextBookNumber(int progress) {
        // Progress 7 means all books are returned, so there is no next book to ask for.
        if (progress < 0 || progress >= 7) {
            throw new IllegalArgumentException("progress must be between 0 and 6");
        }
        return progress + 1;
    }

    /// Raw alert change: standing recovers, walking rises slowly, and sprinting
    /// rises quickly.
    static double movementDelta(boolean moving, boolean sprinting) {
        // Standing still lowers alert by 0.22 per call; sprinting raises it about thirteen times
        // faster than walking.
        if (!moving) return -0.22;
        return sprinting ? 0.45 : 0.035;
    }

    /// Keeps early behaviour restrained while making the later period more assertive.
    static double stageMultiplier(int progress) {
        // Progress below 3 uses the neutral multiplier 1.0.
        return switch (progress) {
            case 3 -> 0.75;
            case 4 -> 1.0;
            case 5 -> 1.2;
            case 6 -> 1.45;
            case 7 -> 1.75;
            default -> 1.0;
        };
    }

    static double applyAlert(double current, double rawDelta, int progress) {
        // Before progress 3 alert cannot exceed 45; for example 44.9 plus a sprint of 0.45 clamps
        // to 45.
        double cap = progress < 3 ? 45.0D : 100.0D;
        return Mth.m_14008_(current + rawDelta * stageMultiplier(progress), 0.0D, cap);
    }

    static boolean canCatch(boolean isReading, long now, long invulnerableUntil) {
        // A reading player or one still inside the invulnerability window cannot be caught; the
        // window ends inclusively at invulnerableUntil.
        return !isReading && now >= invulnerableUntil;
    }

    static double threatAdvanceSpeed(boolean hunting) {
        return hunting ? HUNTING_SPEED : AISLE_ADVANCE_SPEED;
    }
}
