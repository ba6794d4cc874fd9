// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Inverted bounds give the empty shape in this stub, unlike Minecraft, which throws
        // IllegalArgumentException.
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) {
            return EMPTY;
        }
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape m_83064_(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape m_83110_(VoxelShape first, VoxelShape second) {
        // The box lists are joined as they are, so overlapping boxes stay separate, unlike
        // Minecraft, which merges the union into new boxes.
        List<AABB> boxes = new ArrayList<>(first.m_83299_());
        boxes.addAll(second.m_83299_());
        return new VoxelShape(boxes);
    }

    public static double m_193135_(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double offset) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(offset) < EPSILON) {
                return 0.0;
            }
            for (AABB box : shape.m_83299_()) {
                offset = collide(axis, moving, box, offset);
            }
        }
        return offset;
    }

    private static double collide(Direction.Axis axis, AABB moving, AABB box, double offset) {
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other != axis && (max(box, other) <= min(moving, other) + EPSILON
                    || min(box, other) >= max(moving, other) - EPSILON)) {
                return offset;
            }
        }
        if (offset > 0.0 && min(box, axis) >= max(moving, axis) - EPSILON) {
            return Math.min(offset, min(box, axis) - max(moving, axis));
        }
        if (offset < 0.0 && max(box, axis) <= min(moving, axis) + EPSILON) {
            return Math.max(offset, max(box, axis) - min(moving, axis));
        }
        return offset;
    }

    private static double min(AABB box, Direction.Axis axis) {
        return axis.m_6150_(box.f_82288_, box.f_82289_, box.f_82290_);
    }

    private static double max(AABB box, Direction.Axis axis) {
        return axis.m_6150_(box.f_82291_, box.f_82292_, box.f_82293_);
    }
}
