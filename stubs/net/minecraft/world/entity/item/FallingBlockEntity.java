// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block that falls. On landing it is placed where it stops (if that spot is air) and, when set
 * to hurt entities, damages living entities it lands on.
 */
public class FallingBlockEntity extends Entity {
    private static final EntityType<FallingBlockEntity> TYPE = EntityType.Builder
            .m_20704_(FallingBlockEntity::new, MobCategory.MISC)
            .m_20699_(0.98F, 0.98F)
            .m_20712_("minecraft:falling_block");

    private BlockState blockState = Blocks.f_50016_.m_49966_();
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    private boolean cancelDrop;
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block out of the level at the position and starts it falling from there. */
    public static FallingBlockEntity m_201971_(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(TYPE, level);
        entity.blockState = state;
        entity.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        // This always leaves air behind, whereas Minecraft leaves the block's fluid there, such as
        // water for a waterlogged block.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(entity);
        return entity;
    }

    @Override
    protected void m_8097_() {
    }

    public void m_149656_(float fallDamagePerDistance, int fallDamageMax) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = fallDamagePerDistance;
        this.fallDamageMax = fallDamageMax;
    }

    public void m_272001_() {
        this.cancelDrop = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_() || m_9236_() == null || m_9236_().f_46443_) {
            return;
        }
        time++;
        Vec3 motion = m_20184_().m_82520_(0.0D, -0.04D, 0.0D);
        m_20256_(motion);
        float fallenBefore = f_19789_ + (float) Math.max(0.0D, -motion.f_82480_);
        m_6478_(MoverType.SELF, motion);
        m_20256_(m_20184_().m_82490_(0.98D));
        if (m_20096_()) {
            land(fallenBefore);
        } else if (time > 600 || m_20186_() < m_9236_().m_141937_() - 64) {
            m_146870_();
        }
    }

    private void land(float fallDistance) {
        if (hurtEntities) {
            int blocks = (int) Math.ceil(fallDistance - 1.0F);
            if (blocks > 0) {
                float damage = Math.min((float) Math.floor(blocks * fallDamagePerDistance), fallDamageMax);
                for (LivingEntity living : m_9236_().m_6443_(LivingEntity.class, m_20191_(), e -> true)) {
                    living.m_6469_(m_269291_().m_269264_(), damage);
                }
            }
        }
        // A spot that is not air loses the block here, while Minecraft places it in any
        // replaceable block and otherwise drops it as an item unless m_272001_ cancelled drops.
        BlockPos pos = m_20183_();
        if (m_9236_().m_8055_(pos).m_60795_()) {
            m_9236_().m_7731_(pos, blockState, 3);
        }
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only Time and CancelDrop are written, whereas Minecraft also saves the falling block
        // state and the hurt settings.
        tag.m_128405_("Time", time);
        tag.m_128379_("CancelDrop", cancelDrop);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        time = tag.m_128451_("Time");
        cancelDrop = tag.m_128471_("CancelDrop");
    }
}
