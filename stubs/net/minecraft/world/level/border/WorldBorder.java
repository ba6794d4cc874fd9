// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A square border centred on (centerX, centerZ) with the given side length.
 */
public class WorldBorder {
    private static final double WALL_HEIGHT = 3.0E7D;

    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public void m_61949_(double x, double z) {
        // Minecraft also notifies border listeners when the centre or size changes; this stub does
        // not.
        this.centerX = x;
        this.centerZ = z;
    }

    public void m_61917_(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    public double getMinX() {
        // Minecraft clamps each bound to the absolute maximum world size; these bounds are not
        // clamped.
        return centerX - size / 2.0D;
    }

    public double getMaxX() {
        return centerX + size / 2.0D;
    }

    public double getMinZ() {
        return centerZ - size / 2.0D;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0D;
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > getMinX() && pos.m_123341_() < getMaxX()
                && pos.m_123343_() + 1 > getMinZ() && pos.m_123343_() < getMaxZ();
    }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }

    /** True when the box reaches close to the border near the entity. */
    public boolean m_187566_(Entity entity, AABB box) {
        double reach = Math.max(Math.max(box.f_82291_ - box.f_82288_, box.f_82293_ - box.f_82290_), 1.0D);
        return getDistanceToBorder(entity.m_20185_(), entity.m_20189_()) < reach * 2.0D
                && isWithinBounds(entity.m_20185_(), entity.m_20189_(), reach);
    }

    /**
     * The wall just outside the border, as one slab per side (a 1-block-thick ring of slabs).
     */
    public VoxelShape m_61946_() {
        double minX = getMinX();
        double maxX = getMaxX();
        double minZ = getMinZ();
        double maxZ = getMaxZ();
        // Minecraft's border shape fills all space outside the border; this stub builds only a
        // one-block-thick ring of walls.
        return Shapes.m_83110_(
                Shapes.m_83110_(
                        Shapes.m_83048_(minX - 1.0D, -WALL_HEIGHT, minZ - 1.0D, minX, WALL_HEIGHT, maxZ + 1.0D),
                        Shapes.m_83048_(maxX, -WALL_HEIGHT, minZ - 1.0D, maxX + 1.0D, WALL_HEIGHT, maxZ + 1.0D)),
                Shapes.m_83110_(
                        Shapes.m_83048_(minX, -WALL_HEIGHT, minZ - 1.0D, maxX, WALL_HEIGHT, minZ),
                        Shapes.m_83048_(minX, -WALL_HEIGHT, maxZ, maxX, WALL_HEIGHT, maxZ + 1.0D)));
    }
}
