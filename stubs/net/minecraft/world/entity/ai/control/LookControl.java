// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head (and pitch) toward a wanted point, limited per tick. */
public class LookControl {
    protected final Mob f_24937_;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private int lookAtCooldown;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    public void m_8128_() {
        // When no look target is pending, Minecraft turns the head back toward the body; this stub
        // leaves it where it is.
        if (lookAtCooldown <= 0) {
            return;
        }
        lookAtCooldown--;
        double dx = wantedX - f_24937_.m_20185_();
        double dy = wantedY - f_24937_.m_20188_();
        double dz = wantedZ - f_24937_.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > 1.0E-5D) {
            float wantedYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
            f_24937_.m_5616_(rotateTowards(f_24937_.m_6080_(), wantedYaw, yMaxRotSpeed));
        }
        if (horizontal > 1.0E-5D || Math.abs(dy) > 1.0E-5D) {
            float wantedPitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
            f_24937_.m_146926_(rotateTowards(f_24937_.m_146909_(), wantedPitch, xMaxRotAngle));
        }
    }

    private static float rotateTowards(float from, float to, float maxDelta) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, delta));
    }
}
