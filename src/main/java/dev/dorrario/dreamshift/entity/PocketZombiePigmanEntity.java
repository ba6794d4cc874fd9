/*
 * Defines a hostile melee mob whose attribute values, anger, stun and attack pacing come from its
 * own constants and counters. A per-tick pass counts down the stun and the attack cooldown, may
 * apply sunlight damage, picks or drops a target and plays a delayed angry sound. When a player
 * hurts one of these mobs, every other one within the alert range gets that player as its target,
 * a random anger time and a random sound delay. Only the anger counter is written to and read back
 * from saved data, under the key "Anger".
 */
package dev.dorrario.dreamshift.entity;

import dev.dorrario.dreamshift.registry.ModSoundEvents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;

public final class PocketZombiePigmanEntity extends Monster {
    /**
     * PE_MAX_HEALTH through PE_FOLLOW_RANGE, plus PE_MOVEMENT_SPEED, feed the attribute builder in
     * createAttributes; the follow range also bounds the nearest-player search in
     * updatePeAttackTarget.
     */
    public static final int PE_MAX_HEALTH = 12;
    public static final int PE_ARMOR = 2;
    public static final int PE_ATTACK_DAMAGE = 9;
    /**
     * After each swing, PeMeleeAttackGoal sets attackCooldown to this value and allows no further
     * swing until the tick loop has counted it back to zero, so swings come at least 40 ticks
     * apart.
     */
    public static final int PE_ATTACK_INTERVAL_TICKS = 40;
    /**
     * Starting value of stunnedTime; while it is above zero no new target is picked, so a freshly
     * constructed instance waits 60 ticks before it looks for players.
     */
    public static final int PE_INITIAL_STUN_TICKS = 60;
    /**
     * A calm instance targets the nearest qualifying player only when it is nearer than this; an
     * angry one takes that player anywhere within PE_FOLLOW_RANGE.
     */
    public static final int PE_PASSIVE_TARGET_RANGE = 5;
    public static final int PE_ALERT_RANGE = 12;
    public static final int PE_FOLLOW_RANGE = 16;
    public static final double PE_MOVEMENT_SPEED = 0.322;
    /**
     * Serves both as the bound of the random draw in alert and as its multiplier, so angerTime
     * always lands on a multiple of 400.
     */
    private static final int PE_ANGER_RANDOM_BOUND = 400;

    /**
     * Nonzero means angry toward players; nothing in this class counts it down, so it changes only
     * through alert and loading.
     */
    private int angerTime;
    /**
     * Ticks left until the angry sound plays; zero means no sound is pending.
     */
    private int playAngrySoundIn;
    private int stunnedTime = PE_INITIAL_STUN_TICKS;
    /**
     * Counts calls of the sunlight check; only its lowest bit is used.
     */
    private int fireCheckTick;
    /**
     * Shared with PeMeleeAttackGoal: the goal sets it after each swing and the entity tick counts
     * it down.
     */
    private int attackCooldown;

    public PocketZombiePigmanEntity(EntityType<? extends PocketZombiePigmanEntity> entityType, Level level) {
        super(entityType, level);
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42430_));
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0f);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, PE_MAX_HEALTH)
                .m_22268_(Attributes.f_22284_, PE_ARMOR)
                .m_22268_(Attributes.f_22281_, PE_ATTACK_DAMAGE)
                .m_22268_(Attributes.f_22279_, PE_MOVEMENT_SPEED)
                .m_22268_(Attributes.f_22277_, PE_FOLLOW_RANGE);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win when goals compete, so floating (0) outranks the melee goal (2), which
        // outranks wandering (7) and the two look goals (8).
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new PeMeleeAttackGoal(this));
        this.f_21345_.m_25352_(7, new RandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8107_() {
        // The counter logic is skipped whenever the level's f_46443_ flag is set, while the
        // superclass call below runs either way.
        if (!this.m_9236_().f_46443_) {
            tickPeSunlightDamage();
            // Both counters stop at zero instead of going negative, because other code tests them
            // for exactly zero.
            if (stunnedTime > 0) {
                stunnedTime--;
            }
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            // Counters are updated before retargeting, so a stun that reaches zero on this tick
            // lets a target be picked on the same tick.
            updatePeAttackTarget();
            tickAngrySound();
        }
        super.m_8107_();
    }

    /**
     * Drops the current target if it fails the check below; only when there is then no target and
     * the stun is over does it look at the nearest player within PE_FOLLOW_RANGE. Example: a calm
     * instance with a qualifying player 7 away does not target them (7 is not under 5), but once
     * alert has set angerTime to a nonzero value it does.
     */
    private void updatePeAttackTarget() {
        LivingEntity target = this.m_5448_();
        // The target is let go when its m_6084_ check fails, or when it is more than 32 away by
        // m_20270_ and also fails the m_148306_ check; a distant target that still passes that
        // check is kept.
        if (target != null
                && (!target.m_6084_()
                        || m_20270_(target) > 32.0f && !this.m_21574_().m_148306_(target))) {
            this.m_6710_(null);
            target = null;
        }
        if (target != null) {
            return;
        }
        // A kept target has already returned above, so the stun only blocks picking a new target,
        // not keeping an old one.
        if (stunnedTime != 0) {
            return;
        }
        Player nearest = this.m_9236_().m_45930_(this, PE_FOLLOW_RANGE);
        // A nonzero angerTime lifts the distance limit: angry instances take the nearest player
        // that passes m_148306_, calm ones only when it is under PE_PASSIVE_TARGET_RANGE.
        if (nearest != null
                && this.m_21574_().m_148306_(nearest)
                && (angerTime != 0 || m_20270_(nearest) < PE_PASSIVE_TARGET_RANGE)) {
            this.m_6710_(nearest);
        }
    }

    private void tickPeSunlightDamage() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Sunlight is only checked every other tick.
        fireCheckTick++;
        // Only odd counts pass (1, 3, 5 but not 2, 4, 6), and m_46461_ must also hold for the
        // level.
        if ((fireCheckTick & 1) != 0 && serverLevel.m_46461_()) {
            BlockPos pos = this.m_20183_();
            // Dividing the light reading by 15 maps 0..15 onto 0..1, so only readings of 8 and
            // above (8/15 is about 0.53) pass the 0.5 test below.
            float brightness = serverLevel.m_46803_(pos) / 15.0f;
            if (brightness > 0.5f
                    && serverLevel.m_45527_(pos)
                    && this.f_19796_.m_188501_() * 3.5f < brightness - 0.4f) {
                this.m_6469_(this.m_269291_().m_269264_(), 1.0f);
                for (int index = 0; index < 5; index++) {
                    // Each velocity component is the product of two draws each mapped by 2r-1,
                    // then scaled by 0.02, so for draws in 0..1 it stays within -0.02..0.02 and
                    // clusters near zero.
                    double xa = (2.0f * this.f_19796_.m_188501_() - 1.0f)
                            * (2.0f * this.f_19796_.m_188501_() - 1.0f)
                            * 0.02f;
                    double ya = (2.0f * this.f_19796_.m_188501_() - 1.0f)
                            * (2.0f * this.f_19796_.m_188501_() - 1.0f)
                            * 0.02f;
                    double za = (2.0f * this.f_19796_.m_188501_() - 1.0f)
                            * (2.0f * this.f_19796_.m_188501_() - 1.0f)
                            * 0.02f;
                    serverLevel.m_8767_(
                            ParticleTypes.f_123759_,
                            this.m_20185_() + this.f_19796_.m_188501_() * this.m_20205_() * 2.0f - this.m_20205_(),
                            this.m_20186_() + this.f_19796_.m_188501_() * this.m_20206_(),
                            this.m_20189_() + this.f_19796_.m_188501_() * this.m_20205_() * 2.0f - this.m_20205_(),
                            0,
                            xa,
                            ya,
                            za,
                            1.0);
                }
            }
        }
    }

    private void tickAngrySound() {
        // The pre-decrement makes the sound play exactly once, on the tick the delay reaches zero;
        // a delay of 0 set by alert plays nothing. Pitch is 1.8 times a factor of 1.0 plus or
        // minus up to 0.2, which is about 1.44 to 2.16.
        if (playAngrySoundIn > 0 && --playAngrySoundIn == 0) {
            this.m_5496_(
                    ModSoundEvents.POCKET_PE_PIGMAN_ANGRY.get(),
                    m_6121_() * 2.0f,
                    ((this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 0.2f + 1.0f) * 1.8f);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Others are alerted before the superclass handles the damage, so they turn on the player
        // even if it rejects the hit. This instance is left out of that alert, so being hit never
        // gives it angerTime, and it only targets its attacker if the damage went through.
        Entity attacker = source.m_7639_();
        // A player hitting one pigman turns every other pigman nearby against them.
        if (attacker instanceof Player player && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Collects every other instance in the area built from this entity's box and
            // PE_ALERT_RANGE; the predicate leaves out the one being hurt.
            List<PocketZombiePigmanEntity> nearby = serverLevel.m_6443_(
                    PocketZombiePigmanEntity.class,
                    this.m_20191_().m_82400_(PE_ALERT_RANGE),
                    candidate -> candidate != this);
            for (PocketZombiePigmanEntity pigman : nearby) {
                pigman.alert(player);
            }
        }
        boolean hurt = super.m_6469_(source, amount);
        // The livingAttacker != this test stops self-inflicted damage from making the entity its
        // own target.
        if (hurt && attacker instanceof LivingEntity livingAttacker && livingAttacker != this) {
            this.m_6710_(livingAttacker);
        }
        return hurt;
    }

    /**
     * Sets the target, then anger as 400 times a draw bounded by 400: a draw of 3 gives 1200,
     * while a draw of 0 gives 0 and leaves the calm distance rule in force. The sound delay is a
     * separate draw bounded by 40.
     */
    private void alert(Player target) {
        this.m_6710_(target);
        this.angerTime = PE_ANGER_RANDOM_BOUND * f_19796_.m_188503_(PE_ANGER_RANDOM_BOUND);
        this.playAngrySoundIn = f_19796_.m_188503_(40);
    }

    @Override
    public boolean m_5545_(LevelAccessor level, MobSpawnType spawnType) {
        // Spawning is refused only when the difficulty at the entity's position is peaceful.
        return level.m_6436_(this.m_20183_()).m_19048_() != Difficulty.PEACEFUL;
    }

    @Override
    public boolean m_6914_(LevelReader level) {
        return level.m_45786_(this);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7515_() {
        return ModSoundEvents.POCKET_PE_PIGMAN_AMBIENT.get();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) {
        return ModSoundEvents.POCKET_PE_PIGMAN_HURT.get();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return ModSoundEvents.POCKET_PE_PIGMAN_DEATH.get();
    }

    @Override
    public int m_8100_() {
        return 160;
    }

    @Override
    public float m_6100_() {
        // Centred on 1.0, within 0.2 either side when both draws lie in 0..1.
        return (this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 0.2f + 1.0f;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // After the inherited drops come two independent extra rolls, one with odds of 1 in 2 and
        // one with odds of 1 in 4.
        super.m_7472_(source, looting, recentlyHit);
        if (this.f_19796_.m_188503_(2) == 1) {
            this.m_19998_(Items.f_42417_);
        }
        if (this.f_19796_.m_188503_(4) == 0) {
            this.m_19998_(Items.f_42402_);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // angerTime is narrowed to a short when written.
        tag.m_128376_("Anger", (short) angerTime);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Stun, cooldown and sound delay are not read back, so they keep whatever the instance
        // already holds; for a new instance that is the field initializers.
        this.angerTime = tag.m_128448_("Anger");
    }

    int peAngerTimeForTest() {
        return angerTime;
    }

    int peStunnedTimeForTest() {
        return stunnedTime;
    }

    /**
     * Wraps the stock melee goal so its attack readiness also respects the shared attackCooldown,
     * and replaces its reach test with its own.
     */
    private static final class PeMeleeAttackGoal extends MeleeAttackGoal {
        private final PocketZombiePigmanEntity pigman;

        private PeMeleeAttackGoal(PocketZombiePigmanEntity pigman) {
            super(pigman, 1.0, false);
            this.pigman = pigman;
        }

        @Override
        protected boolean m_25564_() {
            // Both the shared cooldown and the superclass readiness must allow the attack.
            return pigman.attackCooldown == 0 && super.m_25564_();
        }

        @Override
        protected void m_25563_() {
            super.m_25563_();
            // Setting the shared cooldown here makes each swing block the next for
            // PE_ATTACK_INTERVAL_TICKS, counted down in the entity tick.
            pigman.attackCooldown = PE_ATTACK_INTERVAL_TICKS;
        }

        @Override
        protected void m_6739_(LivingEntity target, double distanceToTargetSqr) {
            // True when each box's f_82292_ exceeds the other box's f_82289_, the usual test for
            // two ranges overlapping on one axis.
            boolean verticallyOverlapping = target.m_20191_().f_82292_ > pigman.m_20191_().f_82289_
                    && target.m_20191_().f_82289_ < pigman.m_20191_().f_82292_;
            // The distance is squared, so 4.0 means a reach of under 2 blocks.
            if (distanceToTargetSqr < 4.0
                    && verticallyOverlapping
                    && pigman.m_21574_().m_148306_(target)
                    && this.m_25564_()) {
                // The reset comes before the swing and the hit, so the cooldown is in place even
                // if the hit itself fails.
                this.m_25563_();
                pigman.m_6674_(InteractionHand.MAIN_HAND);
                pigman.m_7327_(target);
            }
        }
    }
}
