// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then looks at the nearest entity of the given class within range, for up to 2 s. */
public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_217043_().m_188501_() >= 0.02F || mob.m_9236_() == null) {
            return false;
        }
        // Unlike Minecraft, which looks at the mob's current target when it has one, this stub
        // always searches for the nearest entity of the given class.
        lookAt = null;
        double best = lookDistance * lookDistance;
        for (LivingEntity candidate : mob.m_9236_().m_6443_(lookAtType,
                mob.m_20191_().m_82377_(lookDistance, 3.0D, lookDistance), entity -> entity != mob)) {
            double distance = mob.m_20280_(candidate);
            if (distance <= best) {
                best = distance;
                lookAt = candidate;
            }
        }
        return lookAt != null;
    }

    @Override
    public boolean m_8045_() {
        return lookAt != null && lookAt.m_6084_() && lookTime > 0
                && mob.m_20280_(lookAt) <= lookDistance * lookDistance;
    }

    @Override
    public void m_8056_() {
        lookTime = 40 + mob.m_217043_().m_188503_(40);
    }

    @Override
    public void m_8041_() {
        lookAt = null;
    }

    @Override
    public void m_8037_() {
        if (lookAt != null) {
            mob.m_21563_().m_24950_(lookAt.m_20185_(), lookAt.m_20188_(), lookAt.m_20189_(), 10.0F, 40.0F);
        }
        lookTime--;
    }
}
