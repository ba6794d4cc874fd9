// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An item stack lying in the world; it falls, and despawns after 6000 ticks. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_146922_(f_19796_.m_188501_() * 360.0F);
        m_20334_(f_19796_.m_188500_() * 0.2D - 0.1D, 0.2D, f_19796_.m_188500_() * 0.2D - 0.1D);
        m_32045_(stack);
    }

    @Override
    protected void m_8097_() {
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    public void m_32010_(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !item.m_41619_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
        if (!m_20068_()) {
            Vec3 motion = m_20184_().m_82520_(0.0D, -0.04D, 0.0D);
            m_20256_(motion);
            m_6478_(MoverType.SELF, motion);
            // Ground drag is fixed at 0.588 here, while Minecraft multiplies the friction of the
            // block below by 0.98.
            double drag = m_20096_() ? 0.588D : 0.98D;
            Vec3 after = m_20184_();
            m_20334_(after.f_82479_ * drag, after.f_82480_ * 0.98D, after.f_82481_ * drag);
        }
        if (age != -32768) {
            age++;
        }
        if (age >= 6000) {
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The stack itself is not saved here, unlike Minecraft, which writes it under Item.
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        pickupDelay = tag.m_128448_("PickupDelay");
    }
}
