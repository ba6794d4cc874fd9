// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /**
     * Exact Math.sin here, and Math.cos below; the game reads both from a lookup table, so its
     * values differ slightly.
     */
    public static float m_14031_(float a) {
        return (float) Math.sin(a);
    }

    public static float m_14089_(float a) {
        return (float) Math.cos(a);
    }

    public static int m_14143_(float v) {
        return (int) Math.floor(v);
    }

    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    public static int m_14167_(float v) {
        return (int) Math.ceil(v);
    }

    public static int m_14165_(double v) {
        return (int) Math.ceil(v);
    }

    public static int m_14045_(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /**
     * Exact Math.atan2 here, where the game uses its own table-based approximation.
     */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float m_14179_(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float m_14189_(float t, float a, float b) {
        return a + t * m_14177_(b - a);
    }

    public static float m_14177_(float deg) {
        float r = deg % 360.0F;
        if (r >= 180.0F) {
            r -= 360.0F;
        }
        if (r < -180.0F) {
            r += 360.0F;
        }
        return r;
    }

    public static float m_14118_(float from, float to) {
        return m_14177_(to - from);
    }

    public static float m_14121_(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? m_14036_(current + step, current, target) : m_14036_(current - step, target, current);
    }

    public static float m_14148_(float current, float target, float step) {
        float delta = m_14118_(current, target);
        return m_14121_(current, current + delta, step);
    }

    public static float m_144952_(float v) {
        return v * v;
    }

    public static double m_144952_(double v) {
        return v * v;
    }

    public static int m_144952_(int v) {
        return v * v;
    }

    public static long m_144952_(long v) {
        return v * v;
    }

    public static int m_216271_(RandomSource random, int min, int max) {
        return random.m_188503_(max - min + 1) + min;
    }
}
