// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base of every entity: id and UUID, level, position, rotation, motion, size, tags, custom name and
 * synced data. Movement collides with non-air blocks as full cubes; nothing else of the game's
 * physics is kept.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /**
     * Every entity shares this one set of damage sources, while the game's entities take theirs
     * from their level.
     */
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    public boolean f_19864_;
    public boolean f_19794_;
    public int f_19802_;
    public float f_19789_;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = new UUID(f_19796_.m_188505_(), f_19796_.m_188505_());
    private double x;
    private double y;
    private double z;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private AABB bb;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean sprinting;
    private boolean invisible;
    private int airSupply = 300;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.bb = dimensions.m_20384_(0.0D, 0.0D, 0.0D);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.eyeHeight = m_6431_(Pose.STANDING, dimensions);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    /**
     * Does nothing here, while the game's entity refreshes its size when the pose entry changes.
     */
    public void m_7350_(EntityDataAccessor<?> accessor) {
    }

    // ---- identity ----

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    /** Moves this entity to another level object (used by teleports between levels). */
    protected void setLevelForTeleport(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public RandomSource m_217043_() {
        return f_19796_;
    }

    public DamageSources m_269291_() {
        return DAMAGE_SOURCES;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    // ---- life ----

    public boolean m_213877_() {
        return removalReason != null;
    }

    public void m_146870_() {
        m_142467_(RemovalReason.DISCARDED);
    }

    public void m_142467_(RemovalReason reason) {
        // Only stores the first reason, while the game's entity also unmounts passengers and tells
        // the level the entity is gone.
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean m_142391_() {
        return removalReason == null;
    }

    public void m_8119_() {
        // Only counts ticks and counts the invulnerability timer down, while the game's tick also
        // handles fire, fluids and portals.
        f_19797_++;
        if (f_19802_ > 0) {
            f_19802_--;
        }
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        f_19864_ = true;
        return false;
    }

    public boolean m_6673_(DamageSource source) {
        // Only void damage gets through invulnerability here, while the game uses the
        // bypasses-invulnerability tag, lets creative players through and makes fire-immune kinds
        // ignore fire.
        return m_213877_() || invulnerable && !source.m_276093_(DamageTypes.f_268724_);
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    // ---- position and rotation ----

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return blockPosition;
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(blockPosition);
    }

    /** The block just below the feet. */
    public BlockPos m_20097_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y - 0.2D), (int) Math.floor(z));
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.position = new Vec3(x, y, z);
        this.blockPosition = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        this.bb = dimensions.m_20384_(x, y, z);
    }

    public void m_146884_(Vec3 position) {
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            // Clamps every pitch to -90..90, while the game's setter stores any finite value
            // unchanged.
            this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
        }
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    /** Unit vector of the view direction (pitch, yaw in degrees). */
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored here, while the game blends the previous and current rotation by
        // it.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0F);
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight, z);
    }

    /** True when the block at eye height holds a fluid of the tag. */
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        // Tests the block at the eye directly, while the game checks fluids gathered each tick and
        // the height of the fluid's surface.
        BlockState state = m_9236_() == null ? null : m_9236_().m_8055_(BlockPos.m_274446_(m_146892_()));
        return state != null && state.m_60819_().m_205070_(tag);
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // ---- size ----

    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public void m_6210_() {
        this.dimensions = m_6972_(Pose.STANDING);
        this.eyeHeight = m_6431_(Pose.STANDING, dimensions);
        this.bb = dimensions.m_20384_(x, y, z);
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public AABB m_20191_() {
        return bb;
    }

    public AABB m_6921_() {
        return bb.m_82400_(0.5D);
    }

    public boolean m_6783_(double distanceSqr) {
        // Always true here, while the game compares the distance with a limit that grows with the
        // box size.
        return true;
    }

    // ---- motion ----

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    public void m_8127_() {
    }

    public boolean m_20142_() {
        return sprinting;
    }

    /**
     * Moves by the given amount. Unless noPhysics is set, the box stops at non-air blocks of the
     * level, axis by axis (Y first), each such block counting as a full cube.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_) {
            m_6034_(x + movement.f_82479_, y + movement.f_82480_, z + movement.f_82481_);
            return;
        }
        // The game also resolves Y first, but then handles the larger of X and Z first and may
        // step up; here X always comes before Z and nothing steps up.
        AABB box = bb;
        double dy = collideAxis(box, 1, movement.f_82480_);
        box = box.m_82386_(0.0D, dy, 0.0D);
        double dx = collideAxis(box, 0, movement.f_82479_);
        box = box.m_82386_(dx, 0.0D, 0.0D);
        double dz = collideAxis(box, 2, movement.f_82481_);
        boolean verticalHit = dy != movement.f_82480_;
        this.onGround = verticalHit && movement.f_82480_ < 0.0D;
        if (onGround) {
            f_19789_ = 0.0F;
        } else if (dy < 0.0D) {
            f_19789_ -= (float) dy;
        }
        m_6034_(x + dx, y + dy, z + dz);
        if (verticalHit) {
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0D, deltaMovement.f_82481_);
        }
        if (dx != movement.f_82479_) {
            deltaMovement = new Vec3(0.0D, deltaMovement.f_82480_, deltaMovement.f_82481_);
        }
        if (dz != movement.f_82481_) {
            deltaMovement = new Vec3(deltaMovement.f_82479_, deltaMovement.f_82480_, 0.0D);
        }
    }

    private double collideAxis(AABB box, int axis, double amount) {
        if (amount == 0.0D || level == null) {
            return amount;
        }
        AABB swept = switch (axis) {
            case 0 -> box.m_82363_(amount, 0.0D, 0.0D);
            case 1 -> box.m_82363_(0.0D, amount, 0.0D);
            default -> box.m_82363_(0.0D, 0.0D, amount);
        };
        int minX = (int) Math.floor(swept.f_82288_ + 1.0E-7D);
        int minY = (int) Math.floor(swept.f_82289_ + 1.0E-7D);
        int minZ = (int) Math.floor(swept.f_82290_ + 1.0E-7D);
        int maxX = (int) Math.floor(swept.f_82291_ - 1.0E-7D);
        int maxY = (int) Math.floor(swept.f_82292_ - 1.0E-7D);
        int maxZ = (int) Math.floor(swept.f_82293_ - 1.0E-7D);
        double result = amount;
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    BlockState state = level.m_8055_(new BlockPos(bx, by, bz));
                    if (state == null || state.m_60795_()) {
                        continue;
                    }
                    result = clip(box, axis, result, bx, by, bz);
                }
            }
        }
        return result;
    }

    private static double clip(AABB box, int axis, double amount, int bx, int by, int bz) {
        boolean overlapX = box.f_82291_ > bx + 1.0E-7D && box.f_82288_ < bx + 1 - 1.0E-7D;
        boolean overlapY = box.f_82292_ > by + 1.0E-7D && box.f_82289_ < by + 1 - 1.0E-7D;
        boolean overlapZ = box.f_82293_ > bz + 1.0E-7D && box.f_82290_ < bz + 1 - 1.0E-7D;
        double low;
        double high;
        double cellLow;
        switch (axis) {
            case 0 -> {
                if (!overlapY || !overlapZ) {
                    return amount;
                }
                low = box.f_82288_;
                high = box.f_82291_;
                cellLow = bx;
            }
            case 1 -> {
                if (!overlapX || !overlapZ) {
                    return amount;
                }
                low = box.f_82289_;
                high = box.f_82292_;
                cellLow = by;
            }
            default -> {
                if (!overlapX || !overlapY) {
                    return amount;
                }
                low = box.f_82290_;
                high = box.f_82293_;
                cellLow = bz;
            }
        }
        if (amount > 0.0D && high <= cellLow + 1.0E-7D) {
            return Math.min(amount, cellLow - high);
        }
        if (amount < 0.0D && low >= cellLow + 1 - 1.0E-7D) {
            return Math.max(amount, cellLow + 1 - low);
        }
        return amount;
    }

    // ---- interaction flags (overridden by the mod's entities) ----

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_7337_(Entity other) {
        return other.m_5829_();
    }

    public void m_7334_(Entity other) {
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
    }

    public boolean m_6063_() {
        return true;
    }

    // ---- sound (no sound is played) ----

    public boolean m_20067_() {
        return silent;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    // ---- misc state ----

    public boolean m_5833_() {
        return false;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public int m_6062_() {
        return 300;
    }

    public int m_20146_() {
        return airSupply;
    }

    public void m_20301_(int airSupply) {
        this.airSupply = airSupply;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public boolean m_20151_() {
        return customNameVisible;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component m_7755_() {
        // Without a custom name this gives the type's id as plain text, while the game gives the
        // type's translated name.
        return customName != null ? customName : Component.m_237113_(type.toString());
    }

    public void m_213846_(Component message) {
    }

    /** Drops one of the item at this entity's feet as an item entity added to the level. */
    public ItemEntity m_19998_(ItemLike item) {
        ItemStack stack = new ItemStack(item);
        if (stack.m_41619_() || level == null || level.f_46443_) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.m_32010_(10);
        level.m_7967_(entity);
        return entity;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id
                + String.format(", x=%.2f, y=%.2f, z=%.2f]", x, y, z);
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
