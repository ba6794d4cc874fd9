// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity;

import net.minecraft.core.NonNullList;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;

/**
 * A living entity driven by goals, with a target, a straight-line navigation, a look control and
 * hand/armor equipment. On the server each tick runs the goals, then navigation and looking.
 */
public abstract class Mob extends LivingEntity {
    protected final GoalSelector f_21345_ = new GoalSelector();
    protected int f_21364_;

    private final NonNullList<ItemStack> handItems = NonNullList.m_122780_(2, ItemStack.f_41583_);
    private final NonNullList<ItemStack> armorItems = NonNullList.m_122780_(4, ItemStack.f_41583_);
    private final float[] handDropChances = new float[] {0.085F, 0.085F};
    private final float[] armorDropChances = new float[] {0.085F, 0.085F, 0.085F, 0.085F};
    private final LookControl lookControl;
    private final PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        // Built directly, so subclasses cannot supply their own navigation the way Minecraft's
        // createNavigation allows.
        this.navigation = new PathNavigation(this, level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22268_(Attributes.f_22277_, 16.0D);
    }

    protected void m_8099_() {
    }

    // ---- goals, navigation, sensing ----

    public LookControl m_21563_() {
        return lookControl;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public Sensing m_21574_() {
        return sensing;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_21525_() {
        return noAi;
    }

    @Override
    public void m_8107_() {
        // Only the goal selector, navigation and look control run here; Minecraft's Mob also ticks
        // a target selector and its move, jump and body controls.
        if (!m_21525_() && m_9236_() != null && !m_9236_().f_46443_ && !m_213877_() && !m_21224_()) {
            f_21345_.m_25373_();
            navigation.m_7638_();
            lookControl.m_8128_();
        }
        super.m_8107_();
    }

    // ---- equipment ----

    @Override
    public Iterable<ItemStack> m_6168_() {
        return armorItems;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.m_20743_() == EquipmentSlot.Type.HAND
                ? handItems.get(slot.m_20749_())
                : armorItems.get(slot.m_20749_());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
            handItems.set(slot.m_20749_(), stack);
        } else {
            armorItems.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public HumanoidArm m_5737_() {
        // Always right-handed in this stub; Minecraft's Mob can be left-handed.
        return HumanoidArm.RIGHT;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
            handDropChances[slot.m_20749_()] = chance;
        } else {
            armorDropChances[slot.m_20749_()] = chance;
        }
    }

    // ---- combat ----

    /** Hurts the target by this mob's attack damage attribute. */
    public boolean m_7327_(Entity target) {
        // Only deals attack damage; Minecraft also applies knockback, enchantment bonuses and fire
        // aspect.
        float damage = (float) m_21133_(Attributes.f_22281_);
        return target.m_6469_(m_269291_().m_269333_(this), damage);
    }

    // ---- spawning and despawning ----

    public boolean m_5545_(LevelAccessor level, MobSpawnType spawnType) {
        return true;
    }

    public boolean m_6914_(LevelReader level) {
        // Skips Minecraft's check that the bounding box holds no liquid.
        return level.m_45786_(this);
    }

    protected boolean m_8028_() {
        return true;
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    // ---- sounds (no sound is played) ----

    protected SoundEvent m_7515_() {
        return null;
    }

    public int m_8100_() {
        return 80;
    }
}
