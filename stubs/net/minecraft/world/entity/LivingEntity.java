// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import dev.architectury.event.events.common.EntityEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * An entity with health, attributes, effects, equipment and head/body rotation. Damage lowers
 * health; at zero the entity dies (a non-player is then removed). Each tick applies gravity and
 * its motion through move.
 */
public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;

    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier attributeSupplier;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private boolean dead;
    private boolean swinging;
    private InteractionHand swingingArm;
    private ItemStack useItem = ItemStack.f_41583_;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributeSupplier = DefaultAttributes.m_22297_(type);
        this.health = m_21233_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Writes only health and absorption, while the game also saves effects, attributes and the
        // hurt and death timers.
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            health = tag.m_128457_("Health");
        }
        absorption = tag.m_128457_("AbsorptionAmount");
    }

    // ---- equipment ----

    public abstract Iterable<ItemStack> m_6168_();

    public abstract ItemStack m_6844_(EquipmentSlot slot);

    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm m_5737_();

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        // Only marks the swing, while the game also restarts the swing timer and broadcasts the
        // animation from the server.
        swinging = true;
        swingingArm = hand;
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    // ---- attributes, health ----

    public AttributeInstance m_21051_(Attribute attribute) {
        // Makes an instance for any attribute on first use, while the game returns null for an
        // attribute missing from the kind's attribute set.
        return attributes.computeIfAbsent(attribute, key -> new AttributeInstance(key,
                attributeSupplier != null ? attributeSupplier.m_22245_(key) : key.m_22082_()));
    }

    public double m_21133_(Attribute attribute) {
        return m_21051_(attribute).m_22135_();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public int m_21230_() {
        return (int) Math.floor(m_21133_(Attributes.f_22284_));
    }

    public float m_6103_() {
        return absorption;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    public boolean m_142066_() {
        return true;
    }

    /**
     * Asks LIVING_HURT first (a false result: no damage), then lowers absorption then health by the
     * amount, unless the entity is invulnerable to the source, already dead, or still in its
     * invulnerability window. Death follows at zero health.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (EntityEvent.LIVING_HURT.invoker().hurt(this, source, amount).isFalse()) {
            return false;
        }
        if (m_6673_(source) || m_9236_() != null && m_9236_().f_46443_ || m_21224_()) {
            return false;
        }
        // Refuses every hit while more than 10 invulnerable ticks remain, while the game applies
        // only the part of the damage above the previous hit.
        if (f_19802_ > 10) {
            return false;
        }
        f_19802_ = 20;
        float remaining = amount;
        float absorbed = Math.min(absorption, remaining);
        absorption -= absorbed;
        remaining -= absorbed;
        m_21153_(health - remaining);
        f_19864_ = true;
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** Death, unless LIVING_DEATH answers false: drops the kind's own loot; a non-player is removed. */
    public void m_6667_(DamageSource source) {
        if (EntityEvent.LIVING_DEATH.invoker().die(this, source).isFalse()) {
            return;
        }
        if (dead || m_213877_()) {
            return;
        }
        dead = true;
        if (m_9236_() != null && !m_9236_().f_46443_) {
            m_7472_(source, 0, source.m_7639_() instanceof Player);
        }
        if (!(this instanceof Player)) {
            // A non-player is removed at once, while the game first plays a death animation of
            // about a second.
            m_142467_(RemovalReason.KILLED);
        }
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    // ---- effects ----

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        // A weaker effect is refused and any other effect replaces the current one, while the game
        // merges the two instead.
        if (current != null && current.m_19564_() > effect.m_19564_()) {
            return false;
        }
        activeEffects.put(effect.m_19544_(), effect);
        return true;
    }

    // ---- rotation ----

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    // ---- sight ----

    /**
     * True when no non-air block lies on the line between the two eye positions (sampled every
     * quarter block) and the other entity is within 128 blocks, in the same level.
     */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_() || m_9236_() == null) {
            return false;
        }
        Vec3 from = m_146892_();
        Vec3 to = other.m_146892_();
        double distance = Math.sqrt(from.m_82557_(to));
        if (distance > 128.0D) {
            return false;
        }
        int steps = Math.max(1, (int) Math.ceil(distance * 4.0D));
        BlockPos fromCell = new BlockPos((int) Math.floor(from.f_82479_), (int) Math.floor(from.f_82480_),
                (int) Math.floor(from.f_82481_));
        BlockPos toCell = new BlockPos((int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82480_),
                (int) Math.floor(to.f_82481_));
        for (int step = 1; step < steps; step++) {
            double t = (double) step / steps;
            BlockPos cell = new BlockPos(
                    (int) Math.floor(from.f_82479_ + (to.f_82479_ - from.f_82479_) * t),
                    (int) Math.floor(from.f_82480_ + (to.f_82480_ - from.f_82480_) * t),
                    (int) Math.floor(from.f_82481_ + (to.f_82481_ - from.f_82481_) * t));
            if (cell.equals(fromCell) || cell.equals(toCell)) {
                continue;
            }
            BlockState state = m_9236_().m_8055_(cell);
            if (state != null && !state.m_60795_()) {
                return false;
            }
        }
        return true;
    }

    // ---- sounds (no sound is played) ----

    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    public float m_6100_() {
        return 1.0F;
    }

    // ---- pushing ----

    protected void m_7324_(Entity other) {
        other.m_7334_(this);
    }

    /** On a climbable block: a ladder at the entity's feet. */
    public boolean m_6147_() {
        // Only a ladder counts here, while the game accepts every block of the climbable tag, such
        // as vines, and some open trapdoors.
        return m_9236_() != null && m_9236_().m_8055_(m_20183_()).m_60713_(Blocks.f_50155_);
    }

    // ---- tick ----

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        activeEffects.values().removeIf(effect -> !effect.tickDown());
        m_8107_();
        f_20884_ = f_20883_;
    }

    /** Per-tick living update: gravity, then the entity's motion through move, then drag. */
    public void m_8107_() {
        if (m_213877_() || m_21224_()) {
            return;
        }
        travelStep();
    }

    /** Applies gravity and moves by the current motion; players are moved by their client. */
    protected void travelStep() {
        Vec3 motion = m_20184_();
        // Gravity is added before the move here, while the game adds it afterwards, and ground
        // drag is fixed here rather than read from the block's slipperiness.
        if (!m_20068_()) {
            motion = motion.m_82520_(0.0D, -0.08D, 0.0D);
        }
        if (motion.m_82556_() < 1.0E-8D) {
            m_20256_(Vec3.f_82478_);
            return;
        }
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        Vec3 after = m_20184_();
        double drag = m_20096_() ? 0.546D : 0.91D;
        m_20334_(after.f_82479_ * drag, after.f_82480_ * 0.98D, after.f_82481_ * drag);
    }
}
