// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A thrown or shot entity with an owner. */
public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    /** Sets the motion toward (x, y, z) at the velocity, spread by the inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).m_82541_()
                .m_82520_(f_19796_.m_188583_() * 0.0075D * inaccuracy, f_19796_.m_188583_() * 0.0075D * inaccuracy,
                        f_19796_.m_188583_() * 0.0075D * inaccuracy)
                .m_82490_(velocity);
        m_20256_(direction);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(direction.f_82480_, horizontal)));
    }
}
