package dev.dorrario.dreamshift.dreamspace.encounter;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure contact geometry for Still Life Escape: solves the segment/sphere
 * intersection instead of testing only endpoints.
 */
public final class StillLifeEscapeFlow {
    private static final double MIN_SEGMENT_LENGTH_SQR = 1.0E-12D;

    private StillLifeEscapeFlow() {
    }

    /**
     * First normalized position on the segment from start to end that lies within
     * contactRange of contactCenter, 0 if start is already inside, or NaN when the
     * segment never reaches it.
     */
    public static double firstContactProgress(Vec3 start, Vec3 end,
                                              Vec3 contactCenter, double contactRange) {
        double radius = Math.max(0.0D, contactRange);
        Vec3 startOffset = start.m_82546_(contactCenter);
        // Negative ranges become 0, so only the exact centre point counts.
        if (startOffset.m_82556_() <= radius * radius) return 0.0D;

        Vec3 movement = end.m_82546_(start);
        double a = movement.m_82556_();
        // A near-zero movement cannot enter the sphere once the start is outside.
        if (a <= MIN_SEGMENT_LENGTH_SQR) return Double.NaN;
        double b = 2.0D * startOffset.m_82526_(movement);
        double c = startOffset.m_82556_() - radius * radius;
        double discriminant = b * b - 4.0D * a * c;
        if (discriminant < 0.0D) return Double.NaN;

        // Smaller root of |startOffset + t*movement|^2 = r^2 is the entry point; outside 0..1
        // means contact happens before the start or after the end.
        double progress = (-b - Math.sqrt(discriminant)) / (2.0D * a);
        return progress >= 0.0D && progress <= 1.0D
            ? Mth.m_14008_(progress, 0.0D, 1.0D) : Double.NaN;
    }
}
