/*
 * Defines a living entity that keeps a synced appearance id and two synced pose flags, an unsynced
 * authored flag, and its own two hand and four armor stacks. Appearance values travel as int ids
 * and come back through Appearance.byId, so any unknown id shows as WHITE. The save hooks add the
 * authored flag, appearance and both poses after the superclass data, and m_142391_ passes on the
 * superclass answer only when authored is set. Several overridden hooks return false or do
 * nothing, and both sound hooks return null.
 */
package dev.dorrario.dreamshift.entity;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class DreamspaceObserverEntity extends LivingEntity {
    private static final EntityDataAccessor<Integer> DATA_APPEARANCE =
            SynchedEntityData.m_135353_(DreamspaceObserverEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_CEILING_POSE =
            SynchedEntityData.m_135353_(DreamspaceObserverEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_SITTING_POSE =
            SynchedEntityData.m_135353_(DreamspaceObserverEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Hand stacks use index 0 for MAINHAND and 1 for OFFHAND; armor slots index this four-entry
     * list through the slot's own index, so that index has to fall within 0 to 3.
     */
    private final NonNullList<ItemStack> handItems = NonNullList.m_122780_(2, ItemStack.f_41583_);
    private final NonNullList<ItemStack> armorItems = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /**
     * Not synced; false until setAuthored or a loaded tag sets it, and it gates m_142391_.
     */
    private boolean authored;

    public DreamspaceObserverEntity(EntityType<? extends DreamspaceObserverEntity> entityType, Level level) {
        super(entityType, level);
        m_20242_(true);
        m_20225_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the player attribute set and overrides two attributes, one to 0.0 and one to
        // 1.0.
        return Player.m_36340_()
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    protected void m_8097_() {
        // The superclass defines its own synced entries first; the appearance defaults to WHITE's
        // id and both poses to false.
        super.m_8097_();
        f_19804_.m_135372_(DATA_APPEARANCE, Appearance.WHITE.id());
        f_19804_.m_135372_(DATA_CEILING_POSE, false);
        f_19804_.m_135372_(DATA_SITTING_POSE, false);
    }

    public boolean isCeilingPose() {
        return f_19804_.m_135370_(DATA_CEILING_POSE);
    }

    public void setCeilingPose(boolean ceilingPose) {
        f_19804_.m_135381_(DATA_CEILING_POSE, ceilingPose);
    }

    public boolean isSittingPose() {
        return f_19804_.m_135370_(DATA_SITTING_POSE);
    }

    public void setSittingPose(boolean sittingPose) {
        f_19804_.m_135381_(DATA_SITTING_POSE, sittingPose);
    }

    public Appearance getAppearance() {
        // A stored id with no matching constant is read back as WHITE, e.g. 42 gives WHITE.
        return Appearance.byId(f_19804_.m_135370_(DATA_APPEARANCE));
    }

    public void setAppearance(Appearance appearance) {
        f_19804_.m_135381_(DATA_APPEARANCE, appearance.id());
    }

    public void setAuthored(boolean authored) {
        this.authored = authored;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return armorItems;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        // The switch lists all six slots with no default, so each slot resolves to exactly one
        // list entry.
        return switch (slot) {
            case MAINHAND -> handItems.get(0);
            case OFFHAND -> handItems.get(1);
            case FEET, LEGS, CHEST, HEAD -> armorItems.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // The list keeps the result of m_41777_ on the argument rather than the argument itself,
        // and any slot outside the listed cases changes nothing.
        ItemStack copy = stack.m_41777_();
        switch (slot) {
            case MAINHAND -> handItems.set(0, copy);
            case OFFHAND -> handItems.set(1, copy);
            case FEET, LEGS, CHEST, HEAD -> armorItems.set(slot.m_20749_(), copy);
            default -> {
            }
        }
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public boolean m_20067_() {
        return true;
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
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_142066_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        // Unauthored instances return false here whatever the superclass would answer; authored
        // ones defer to it.
        return authored && super.m_142391_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Superclass data is written first; the four keys added here are the ones m_7378_ reads
        // back.
        super.m_7380_(tag);
        tag.m_128379_("DreamshiftAuthored", authored);
        tag.m_128405_("DreamshiftAppearance", getAppearance().id());
        tag.m_128379_("DreamshiftCeilingPose", isCeilingPose());
        tag.m_128379_("DreamshiftSittingPose", isSittingPose());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The appearance goes through byId and setAppearance, so a stored id with no matching
        // constant becomes WHITE, and the pose flags are pushed into synced data through their
        // setters.
        authored = tag.m_128471_("DreamshiftAuthored");
        setAppearance(Appearance.byId(tag.m_128451_("DreamshiftAppearance")));
        setCeilingPose(tag.m_128471_("DreamshiftCeilingPose"));
        setSittingPose(tag.m_128471_("DreamshiftSittingPose"));
    }

    @Override
    protected SoundEvent m_7975_(DamageSource damageSource) {
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    /**
     * Ids are fixed per constant rather than taken from the ordinal, and they are what gets synced
     * and saved; keep each id unique, since byId returns the first match.
     */
    public enum Appearance {
        WHITE(0),
        TIMEZONES_OBSERVER(1),
        DREAMCATCHER(2),
        BLACK(3),
        HITCHHIKER(4),
        UNAUTHORIZED_CHURCH_DREAMCATCHER(5),
        WHIRL_GAP(6),
        LOST_HOMES(7),
        ANGELIC_STATION(8),
        DYSTOPIAN_STUDIO(9),
        INSTANT_LN(10),
        PARAGRAPH_AISLE(11),
        MOTEL_TREATS(12);

        private final int id;

        Appearance(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        public static Appearance byId(int id) {
            // Linear scan over the thirteen constants; byId(7) returns LOST_HOMES, and any id
            // outside 0 to 12 falls through to WHITE.
            for (Appearance appearance : values()) {
                if (appearance.id == id) {
                    return appearance;
                }
            }

            return WHITE;
        }
    }
}
