// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a mob in a straight line toward a point or entity (no path finding): each tick it steps
 * half its movement speed attribute times the speed modifier, turning its body and head that way,
 * and jumps when blocked while on the ground. Done within half a block of the point.
 */
public class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    private Vec3 target;
    private Entity targetEntity;
    private double speedModifier;
    private int stuckTicks;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /**
     * Returns true even for a point that cannot be reached; in Minecraft this asks the path finder
     * and returns false when it finds no path.
     */
    public boolean m_26519_(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.targetEntity = null;
        this.speedModifier = speedModifier;
        this.stuckTicks = 0;
        return true;
    }

    /**
     * A non-null entity always gives true here, while Minecraft returns false when no path to the
     * entity is found.
     */
    public boolean m_5624_(Entity entity, double speedModifier) {
        if (entity == null) {
            return false;
        }
        m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speedModifier);
        this.targetEntity = entity;
        return true;
    }

    public void m_26517_(double speedModifier) {
        this.speedModifier = speedModifier;
    }

    public boolean m_26571_() {
        return target == null;
    }

    public void m_26573_() {
        target = null;
        targetEntity = null;
    }

    public void m_7638_() {
        if (target == null) {
            return;
        }
        if (targetEntity != null) {
            if (!targetEntity.m_6084_()) {
                m_26573_();
                return;
            }
            target = targetEntity.m_20182_();
        }
        double dx = target.f_82479_ - f_26494_.m_20185_();
        double dz = target.f_82481_ - f_26494_.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.5D || stuckTicks > 100) {
            m_26573_();
            return;
        }
        double step = Math.min(distance, f_26494_.m_21133_(Attributes.f_22279_) * speedModifier * 0.5D);
        if (step <= 0.0D) {
            return;
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        f_26494_.m_146922_(yaw);
        f_26494_.m_5618_(yaw);
        f_26494_.m_5616_(yaw);
        double beforeX = f_26494_.m_20185_();
        double beforeZ = f_26494_.m_20189_();
        f_26494_.m_6478_(MoverType.SELF, new Vec3(dx / distance * step, 0.0D, dz / distance * step));
        double moved = Math.abs(f_26494_.m_20185_() - beforeX) + Math.abs(f_26494_.m_20189_() - beforeZ);
        if (moved < step * 0.5D) {
            stuckTicks++;
            if (f_26494_.m_20096_()) {
                Vec3 motion = f_26494_.m_20184_();
                f_26494_.m_20334_(motion.f_82479_, 0.42D, motion.f_82481_);
            }
        } else {
            stuckTicks = 0;
        }
    }
}
