// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

/**
 * A rotation as a unit quaternion with double precision.
 */
public final class DQuaternion {
    public final double x;
    public final double y;
    public final double z;
    public final double w;

    public DQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Rotation by the given angle about the given axis (right-hand rule).
     */
    public static DQuaternion rotationByDegrees(Vec3 rotatingAxis, double degrees) {
        double length = Math.sqrt(rotatingAxis.f_82479_ * rotatingAxis.f_82479_
                + rotatingAxis.f_82480_ * rotatingAxis.f_82480_
                + rotatingAxis.f_82481_ * rotatingAxis.f_82481_);
        if (length == 0.0D) {
            throw new IllegalArgumentException("Rotation axis must not be zero");
        }
        double half = Math.toRadians(degrees) / 2.0D;
        double scale = Math.sin(half) / length;
        return new DQuaternion(rotatingAxis.f_82479_ * scale, rotatingAxis.f_82480_ * scale,
                rotatingAxis.f_82481_ * scale, Math.cos(half));
    }

    @Override
    public String toString() {
        return "DQuaternion(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
