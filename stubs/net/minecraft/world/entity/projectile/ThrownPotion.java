// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown potion: it flies under gravity and breaks (is removed) when it hits a block or lands.
 * The potion's effects are not applied.
 */
public class ThrownPotion extends Projectile {
    private static final EntityType<ThrownPotion> TYPE = EntityType.Builder
            .<ThrownPotion>m_20704_(ThrownPotion::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F)
            .m_20712_("minecraft:potion");

    private ItemStack item = ItemStack.f_41583_;

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        this(TYPE, level);
        m_5602_(shooter);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
    }

    @Override
    protected void m_8097_() {
    }

    public void m_37446_(ItemStack stack) {
        this.item = stack.m_41777_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        Vec3 motion = m_20184_();
        m_6478_(MoverType.SELF, motion);
        // Only collisions with blocks break the potion here, while Minecraft also breaks it on
        // hitting an entity.
        boolean hit = !m_20184_().equals(motion) || m_20096_();
        if (hit || f_19797_ > 1200) {
            m_146870_();
            return;
        }
        m_20256_(motion.m_82490_(0.99D).m_82520_(0.0D, -0.05D, 0.0D));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }
}
