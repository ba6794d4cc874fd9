// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public enum Direction {
    DOWN(0, 1, -1, Direction.Axis.Y, 0, -1, 0),
    UP(1, 0, -1, Direction.Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, Direction.Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, Direction.Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, Direction.Axis.X, -1, 0, 0),
    EAST(5, 4, 3, Direction.Axis.X, 1, 0, 0);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final Direction.Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, Direction.Axis axis, int dx, int dy, int dz) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.axis = axis;
        this.normal = new Vec3i(dx, dy, dz);
    }

    public int m_122416_() {
        return data2d;
    }

    public Direction.Axis m_122434_() {
        return axis;
    }

    public Direction m_122424_() {
        return values()[oppositeIndex];
    }

    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public int m_122429_() {
        return normal.m_123341_();
    }

    public int m_122430_() {
        return normal.m_123342_();
    }

    public int m_122431_() {
        return normal.m_123343_();
    }

    public String m_122433_() {
        return name().toLowerCase(Locale.ROOT);
    }

    public float m_122435_() {
        return (float) ((data2d & 3) * 90);
    }

    public static Direction m_122407_(int data2d) {
        return BY_2D[Math.abs(data2d % 4)];
    }

    public static Direction m_122364_(double yRot) {
        return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    public static Direction m_122372_(double x, double y, double z) {
        Direction best = NORTH;
        // The game starts from Float.MIN_VALUE and compares in float, so a zero vector gives NORTH
        // there. Because this starts from negative infinity, a zero vector picks DOWN, the first
        // constant.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return m_122433_();
    }

    public enum Axis implements Predicate<Direction> {
        X,
        Y,
        Z;

        public String m_122477_() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean m_122478_() {
            return this == Y;
        }

        public double m_6150_(double x, double y, double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }

        @Override
        public boolean test(Direction d) {
            return d != null && d.m_122434_() == this;
        }

        @Override
        public String toString() {
            return m_122477_();
        }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST),
        VERTICAL(Direction.UP, Direction.DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override
        public boolean test(Direction d) {
            return d != null && faces.contains(d);
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
