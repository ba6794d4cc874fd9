/*
 * Defines an entity that describes a segment from its own position to that position plus an end
 * offset, with a width at each end. Five synced floats hold the offset and the two widths. They
 * get defaults in m_8097_ and are read or written through the public getters and setters. The
 * culling box and a 256-block squared-distance check decide when it may be drawn, while the
 * remaining overrides return false or do nothing.
 */
package dev.dorrario.dreamshift.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceCeilingLegEntity extends Entity {
    private static final double MAX_RENDER_DISTANCE = 256.0D;
    private static final double CULLING_PADDING = 0.25D;
    private static final float DEFAULT_START_WIDTH = 0.125F;
    private static final float DEFAULT_END_WIDTH = 0.03125F;

    /**
     * Accessors are created against this class in declaration order, and each one needs a default
     * in m_8097_ before it is read or set.
     */
    private static final EntityDataAccessor<Float> DATA_END_OFFSET_X =
            SynchedEntityData.m_135353_(DreamspaceCeilingLegEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_END_OFFSET_Y =
            SynchedEntityData.m_135353_(DreamspaceCeilingLegEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_END_OFFSET_Z =
            SynchedEntityData.m_135353_(DreamspaceCeilingLegEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_START_WIDTH =
            SynchedEntityData.m_135353_(DreamspaceCeilingLegEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_END_WIDTH =
            SynchedEntityData.m_135353_(DreamspaceCeilingLegEntity.class, EntityDataSerializers.f_135029_);

    public DreamspaceCeilingLegEntity(EntityType<? extends DreamspaceCeilingLegEntity> entityType, Level level) {
        super(entityType, level);
        m_20242_(true);
        m_20225_(true);
    }

    @Override
    protected void m_8097_() {
        // The offset starts at zero, so a fresh entity spans no length until setEndOffset is
        // called; widths start at 0.125 and 0.03125.
        f_19804_.m_135372_(DATA_END_OFFSET_X, 0.0F);
        f_19804_.m_135372_(DATA_END_OFFSET_Y, 0.0F);
        f_19804_.m_135372_(DATA_END_OFFSET_Z, 0.0F);
        f_19804_.m_135372_(DATA_START_WIDTH, DEFAULT_START_WIDTH);
        f_19804_.m_135372_(DATA_END_WIDTH, DEFAULT_END_WIDTH);
    }

    public Vec3 getEndOffset() {
        return new Vec3(
                f_19804_.m_135370_(DATA_END_OFFSET_X),
                f_19804_.m_135370_(DATA_END_OFFSET_Y),
                f_19804_.m_135370_(DATA_END_OFFSET_Z));
    }

    public void setEndOffset(Vec3 endOffset) {
        // Each component is narrowed from double to float, so values are kept only to float
        // precision (0.1 becomes the nearest float, not exactly 0.1).
        f_19804_.m_135381_(DATA_END_OFFSET_X, (float) endOffset.m_7096_());
        f_19804_.m_135381_(DATA_END_OFFSET_Y, (float) endOffset.m_7098_());
        f_19804_.m_135381_(DATA_END_OFFSET_Z, (float) endOffset.m_7094_());
    }

    public float getStartWidth() {
        return f_19804_.m_135370_(DATA_START_WIDTH);
    }

    public void setStartWidth(float startWidth) {
        // Negative widths are clamped to zero; a call with -0.5 stores 0.0, while 0.2 is stored as
        // given.
        f_19804_.m_135381_(DATA_START_WIDTH, Math.max(0.0F, startWidth));
    }

    public float getEndWidth() {
        return f_19804_.m_135370_(DATA_END_WIDTH);
    }

    public void setEndWidth(float endWidth) {
        f_19804_.m_135381_(DATA_END_WIDTH, Math.max(0.0F, endWidth));
    }

    @Override
    public boolean m_6783_(double distance) {
        // The incoming value is compared with 256 squared, so it is treated as a squared distance:
        // 65536 passes, 65537 does not.
        return distance <= MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
    }

    @Override
    public AABB m_6921_() {
        // The box spans from the position to position plus end offset on each axis, then grows by
        // 0.25 on every side; for position (0,10,0) and offset (2,-10,-1) it runs from
        // (-0.25,-0.25,-1.25) to (2.25,10.25,0.25).
        Vec3 start = m_20182_();
        Vec3 end = start.m_82549_(getEndOffset());
        return new AABB(
                Math.min(start.m_7096_(), end.m_7096_()),
                Math.min(start.m_7098_(), end.m_7098_()),
                Math.min(start.m_7094_(), end.m_7094_()),
                Math.max(start.m_7096_(), end.m_7096_()),
                Math.max(start.m_7098_(), end.m_7098_()),
                Math.max(start.m_7094_(), end.m_7094_()))
                .m_82400_(CULLING_PADDING);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_7337_(Entity entity) {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
