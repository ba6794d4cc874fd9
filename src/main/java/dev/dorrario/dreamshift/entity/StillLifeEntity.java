/*
 * A monster that wears a copied player skin, taken from a game profile's "textures" property or
 * from a bundled texture, and whose look is derived from a single synchronized corruption seed.
 * Every appearance and state field lives in synchronized entity data, so clients read the same
 * values the server writes. The seed is scrambled by mixSeed, whose bits pick distortion, growth
 * variants, growth sizes and stature, and stature in turn raises the hitbox height. Each server
 * tick first tracks footsteps, then hands control to the behavior scheduler for complex-generated
 * entities or to the observation check and intent controller otherwise, with scripted, authored
 * and chase flags ending the tick early. Save and load mirror each other, and the complex flag
 * picks whether scheduler state or intent-controller counters are stored.
 */
package dev.dorrario.dreamshift.entity;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import dev.dorrario.dreamshift.complex.stilllife.BehaviorScheduler;
import dev.dorrario.dreamshift.complex.stilllife.StillLifeIntentController;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Monster that copies a player's appearance. The server decides observation and relocation; clients
 * receive the synchronized data needed to reconstruct the same appearance.
 */
public final class StillLifeEntity extends Monster {
    /**
     * Texture values or signatures longer than this are stored as an empty string rather than
     * truncated (see boundedProperty), so an oversized profile property drops that skin data
     * entirely.
     */
    public static final int MAX_PROFILE_PROPERTY_LENGTH = 16_384;
    /**
     * Valid growth slots run from 0 to MAX_GEOMETRY_GROWTHS - 1, and the per-slot selectors throw
     * for anything else; geometryVariantCountForSeed never returns more than this.
     */
    public static final int MAX_GEOMETRY_GROWTHS = 3;

    /**
     * Observation runs once per this many ticks, and unobservedTicks grows by the same amount per
     * check, so the counter tracks elapsed ticks rather than checks: a reposition delay of 100 is
     * reached after 20 unobserved checks.
     */
    private static final int OBSERVATION_INTERVAL_TICKS = 5;
    /**
     * Horizontal distance that must build up before a footstep plays; at 0.2 blocks per tick that
     * is one step every 8 ticks.
     */
    private static final double AI_FOOTSTEP_DISTANCE = 1.6D;
    /**
     * A single-tick horizontal move larger than this counts as a jump rather than walking, and it
     * resets the accumulated distance instead of adding to it.
     */
    private static final double AI_FOOTSTEP_TELEPORT_DISTANCE = 1.0D;
    private static final long GEOMETRY_COUNT_SALT = 0x6A09E667F3BCC909L;
    /**
     * XORed into the seed so the step choice reads a different mix from the first-variant choice,
     * which uses the unsalted mix.
     */
    private static final long GEOMETRY_STEP_SALT = 0xBB_67_AE_85_84_CA_A7_3BL;
    /**
     * Multiplied by the slot index and added to the seed, so slot 0 adds nothing and reads the
     * same unsalted mix as distortionLevelForSeed, though from different bits.
     */
    private static final long GROWTH_SIZE_SALT = 0x3C_6E_F3_72_FE_94_F8_2BL;
    /**
     * XORed into the seed so stature is drawn from its own mix, independent of the unsalted one
     * used for distortion.
     */
    private static final long STATURE_SALT = 0xA5_4F_F5_3A_5F_1D_36_F1L;
    /**
     * Each step is coprime to 12, the number of GeometryVariant constants, which keeps the up to
     * three slots distinct. If the variant count changes, every step must stay coprime to the new
     * count.
     */
    private static final int[] GEOMETRY_STEPS = {1, 5, 7, 11};
    /**
     * Cached because values() returns a new array on each call, and the selectors index these
     * arrays on every lookup.
     */
    private static final GeometryVariant[] GEOMETRY_VARIANTS = GeometryVariant.values();
    private static final GrowthSize[] GROWTH_SIZES = GrowthSize.values();

    /**
     * Each accessor below gets a default in the synced-data setup method and is read or written
     * only through the getters and setters, which keep the stored forms (serialized strings,
     * ordinals, Optional) in a valid shape.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_COPIED_PLAYER_UUID =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> DATA_COPIED_PLAYER_NAME =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_SKIN_MODEL_TYPE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Long> DATA_CORRUPTION_SEED =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<String> DATA_TEXTURE_VALUE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TEXTURE_SIGNATURE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_BUNDLED_TEXTURE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> DATA_CORRUPTION_STRENGTH =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Holds a BehaviorState ordinal, both here and in saves, so reordering that enum changes how
     * existing values are read.
     */
    private static final EntityDataAccessor<Integer> DATA_BEHAVIOR_STATE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Always 0 to 3: written as (seed + repositionCount) mod 4 on each reposition trigger and
     * bounded to that range on load.
     */
    private static final EntityDataAccessor<Integer> DATA_POSE_VARIANT =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_COMPLEX_GENERATED =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_EYE_REVEAL_STATE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> DATA_EMISSIVE_EYES_TEXTURE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ESCAPE_RUMBLE_SOUND =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> DATA_ESCAPE_RUMBLE_RADIUS =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_SCRIPTED_CHASE =
            SynchedEntityData.m_135353_(StillLifeEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Ticks since the entity was last observed, grown in steps of OBSERVATION_INTERVAL_TICKS and
     * reset on observation or on a reposition trigger; saved with the entity.
     */
    private int unobservedTicks;
    /**
     * Not saved. After loading it equals fixedInitialFacing, so entities without a fixed facing
     * turn toward the nearest player again on their first free server tick.
     */
    private boolean initialFacingApplied;
    private boolean fixedInitialFacing;
    /**
     * Flips after each footstep that actually plays, to pick the left or right sound variant.
     */
    private boolean nextStepLeft = true;
    /**
     * Position at the previous footstep check; null until the first tracked tick, which only
     * records it.
     */
    private Vec3 lastAiFootstepPosition;
    private double aiFootstepDistance;
    /**
     * Counts reposition triggers from the observation path only, including those where memory
     * fidelity stops the move, and offsets the pose variant; saved with the entity.
     */
    private int repositionCount;
    private boolean scriptedEncounterEntity;
    private boolean authoredEncounterControlled;
    /**
     * Drives the non-complex path every tick; its cooldown, sequence and repetition counters are
     * saved only when the entity is not complex-generated.
     */
    private final StillLifeIntentController intentController = new StillLifeIntentController();
    /**
     * Drives complex-generated entities exclusively, and in that case writes and reads its own
     * state in the same tag.
     */
    private final BehaviorScheduler behaviorScheduler = new BehaviorScheduler();

    public StillLifeEntity(EntityType<? extends StillLifeEntity> type, Level level) {
        super(type, level);
        m_6210_();
        m_21530_();
        f_21364_ = 0;
    }

    /**
     * The second attribute here starts at 0.0; setComplexGenerated is the only shown code that
     * raises it, to 0.18.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22277_, 48.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22281_, 4.0D);
    }

    @Override
    protected void m_8099_() {
        // Behavior is driven by the intent controller and scheduler instead of goals.
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every accessor must get its default here before any getter or setter reads it. Empty
        // strings mean "unset" for all texture and sound fields, and the 0.65 strength matches the
        // fallback used on load.
        this.f_19804_.m_135372_(DATA_COPIED_PLAYER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_COPIED_PLAYER_NAME, "");
        this.f_19804_.m_135372_(DATA_SKIN_MODEL_TYPE, SkinModel.CLASSIC.serializedName());
        this.f_19804_.m_135372_(DATA_CORRUPTION_SEED, 0L);
        this.f_19804_.m_135372_(DATA_TEXTURE_VALUE, "");
        this.f_19804_.m_135372_(DATA_TEXTURE_SIGNATURE, "");
        this.f_19804_.m_135372_(DATA_BUNDLED_TEXTURE, "");
        this.f_19804_.m_135372_(DATA_CORRUPTION_STRENGTH, 0.65F);
        this.f_19804_.m_135372_(DATA_BEHAVIOR_STATE, BehaviorState.DORMANT.ordinal());
        this.f_19804_.m_135372_(DATA_POSE_VARIANT, 0);
        this.f_19804_.m_135372_(DATA_COMPLEX_GENERATED, false);
        this.f_19804_.m_135372_(DATA_EYE_REVEAL_STATE, EyeRevealState.OFF.ordinal());
        this.f_19804_.m_135372_(DATA_EMISSIVE_EYES_TEXTURE, "");
        this.f_19804_.m_135372_(DATA_ESCAPE_RUMBLE_SOUND, "");
        this.f_19804_.m_135372_(DATA_ESCAPE_RUMBLE_RADIUS, 0.0F);
        this.f_19804_.m_135372_(DATA_SCRIPTED_CHASE, false);
    }

    /**
     * Identity, skin model, seed and strength are set together. The strength is read from config
     * at copy time and then saved, so later config changes do not alter entities that already
     * exist. The bundled texture is cleared so the profile skin is the only source.
     */
    public void copyProfile(GameProfile profile, SkinModel model, long seed) {
        setCopiedPlayerUuid(profile.getId());
        setCopiedPlayerName(profile.getName());
        setSkinModel(model);
        setCorruptionSeed(seed);
        setCorruptionStrength(DreamshiftConfig.get().stillLifeSkinCorruptionStrength);
        setBundledTexture(null);

        // Only the first "textures" property is used; with none, both texture strings are cleared
        // and the entity has neither a profile skin nor a bundled texture.
        Property textures = profile.getProperties().get("textures").stream().findFirst().orElse(null);
        if (textures == null) {
            setTextureProperty("", "");
        } else {
            // An unsigned property is stored with an empty signature, and either string beyond
            // MAX_PROFILE_PROPERTY_LENGTH becomes empty.
            setTextureProperty(textures.getValue(),
                    textures.hasSignature() ? textures.getSignature() : "");
        }
    }

    /**
     * Binds the entity to a bundled skin texture under a stable UUID derived from the given name.
     */
    public void configureBundledSkin(String debugName, ResourceLocation texture, SkinModel model, long seed) {
        // A name-based UUID: the same debugName always gives the same UUID, and the fixed prefix
        // keeps it apart from a UUID derived from the bare name.
        setCopiedPlayerUuid(UUID.nameUUIDFromBytes(
                ("DreamshiftStillLife:" + debugName).getBytes(StandardCharsets.UTF_8)));
        setCopiedPlayerName(debugName);
        setSkinModel(model);
        setCorruptionSeed(seed);
        setCorruptionStrength(DreamshiftConfig.get().stillLifeSkinCorruptionStrength);
        // The texture strings are cleared before the bundled texture is set. setTextureProperty
        // clears the bundled texture only for a non-empty value, so this call cannot undo the line
        // after it.
        setTextureProperty("", "");
        setBundledTexture(texture);
    }

    public Optional<UUID> getCopiedPlayerUuid() {
        return this.f_19804_.m_135370_(DATA_COPIED_PLAYER_UUID);
    }

    public void setCopiedPlayerUuid(UUID uuid) {
        // A null UUID becomes an empty Optional, which the save method skips writing.
        this.f_19804_.m_135381_(DATA_COPIED_PLAYER_UUID, Optional.ofNullable(uuid));
    }

    public String getCopiedPlayerName() {
        return this.f_19804_.m_135370_(DATA_COPIED_PLAYER_NAME);
    }

    public void setCopiedPlayerName(String name) {
        // Null becomes an empty string and longer names are cut to 64 characters, so a
        // 70-character name keeps its first 64.
        this.f_19804_.m_135381_(DATA_COPIED_PLAYER_NAME, name == null ? "" : name.substring(0, Math.min(name.length(), 64)));
    }

    public SkinModel getSkinModel() {
        // Any stored string other than the slim name, including an empty one, reads back as
        // CLASSIC.
        return SkinModel.fromSerializedName(this.f_19804_.m_135370_(DATA_SKIN_MODEL_TYPE));
    }

    public void setSkinModel(SkinModel model) {
        this.f_19804_.m_135381_(DATA_SKIN_MODEL_TYPE, model.serializedName());
    }

    public long getCorruptionSeed() {
        return this.f_19804_.m_135370_(DATA_CORRUPTION_SEED);
    }

    public void setCorruptionSeed(long seed) {
        this.f_19804_.m_135381_(DATA_CORRUPTION_SEED, seed);
    }

    public float getCorruptionStrength() {
        return this.f_19804_.m_135370_(DATA_CORRUPTION_STRENGTH);
    }

    public void setCorruptionStrength(float strength) {
        // Every write, from config, callers or load, passes through Mth.m_14036_ with bounds 0 and
        // 1.
        this.f_19804_.m_135381_(DATA_CORRUPTION_STRENGTH, Mth.m_14036_(strength, 0.0F, 1.0F));
    }

    public String getTextureValue() {
        return this.f_19804_.m_135370_(DATA_TEXTURE_VALUE);
    }

    public String getTextureSignature() {
        return this.f_19804_.m_135370_(DATA_TEXTURE_SIGNATURE);
    }

    public void setTextureProperty(String value, String signature) {
        // Both strings pass boundedProperty, so null, empty and oversized values are all stored as
        // empty.
        this.f_19804_.m_135381_(DATA_TEXTURE_VALUE, boundedProperty(value));
        this.f_19804_.m_135381_(DATA_TEXTURE_SIGNATURE, boundedProperty(signature));
        // A profile texture takes precedence: a non-empty value clears any bundled texture. The
        // test is on the raw argument, so an over-length value also clears the bundled texture
        // even though it is stored as empty.
        if (value != null && !value.isEmpty()) {
            setBundledTexture(null);
        }
    }

    public Optional<ResourceLocation> getBundledTexture() {
        // Empty means unset. A string for which ResourceLocation.m_135820_ returns null also
        // yields an empty Optional through ofNullable.
        String serialized = this.f_19804_.m_135370_(DATA_BUNDLED_TEXTURE);
        if (serialized.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(ResourceLocation.m_135820_(serialized));
    }

    public void setBundledTexture(ResourceLocation texture) {
        this.f_19804_.m_135381_(DATA_BUNDLED_TEXTURE, texture == null ? "" : texture.toString());
    }

    /**
     * When set, keeps the placement facing instead of applying the automatic initial facing.
     */
    public void setFixedInitialFacing(boolean fixedInitialFacing) {
        // Both fields move together. Fixing the facing marks it as already applied, so the tick
        // never overrides it; clearing it re-arms applyInitialFacing for the next free server
        // tick.
        this.fixedInitialFacing = fixedInitialFacing;
        this.initialFacingApplied = fixedInitialFacing;
    }

    /** Disables autonomous observation, intent and reposition behavior. */
    public void setScriptedEncounterEntity(boolean scriptedEncounterEntity) {
        // Besides ending the tick early, this flag makes performReconstructedIntent return at
        // once, keeps footstep tracking active, and makes m_142391_ return false.
        this.scriptedEncounterEntity = scriptedEncounterEntity;
    }

    /**
     * Suppresses ambient intent and reposition behavior while the entity is controlled externally.
     */
    public void setAuthoredEncounterControlled(boolean authoredEncounterControlled) {
        // Unlike the scripted flag, this only ends the tick after footsteps; it does not keep
        // footstep tracking active or block performReconstructedIntent.
        this.authoredEncounterControlled = authoredEncounterControlled;
    }

    /** Eye overlay phase for the emissive eye animation. */
    public EyeRevealState getEyeRevealState() {
        // The stored int goes through byId, so an out-of-range id still maps to a constant.
        return EyeRevealState.byId(this.f_19804_.m_135370_(DATA_EYE_REVEAL_STATE));
    }

    public void setEyeRevealState(EyeRevealState state) {
        this.f_19804_.m_135381_(DATA_EYE_REVEAL_STATE, state.ordinal());
    }

    public Optional<ResourceLocation> getEmissiveEyesTexture() {
        return parsedResourceLocation(this.f_19804_.m_135370_(DATA_EMISSIVE_EYES_TEXTURE));
    }

    public void setEmissiveEyesTexture(ResourceLocation texture) {
        this.f_19804_.m_135381_(DATA_EMISSIVE_EYES_TEXTURE, texture == null ? "" : texture.toString());
    }

    public Optional<ResourceLocation> getEscapeRumbleSound() {
        return parsedResourceLocation(this.f_19804_.m_135370_(DATA_ESCAPE_RUMBLE_SOUND));
    }

    public void setEscapeRumbleSound(ResourceLocation sound) {
        this.f_19804_.m_135381_(DATA_ESCAPE_RUMBLE_SOUND, sound == null ? "" : sound.toString());
    }

    public float getEscapeRumbleRadius() {
        return this.f_19804_.m_135370_(DATA_ESCAPE_RUMBLE_RADIUS);
    }

    public void setEscapeRumbleRadius(double radius) {
        // Negative radii are stored as 0.
        this.f_19804_.m_135381_(DATA_ESCAPE_RUMBLE_RADIUS, (float) Math.max(0.0D, radius));
    }

    public boolean isScriptedChaseActive() {
        return this.f_19804_.m_135370_(DATA_SCRIPTED_CHASE);
    }

    /** Toggles the scripted chase state and clears any current motion. */
    public void setScriptedChaseActive(boolean active) {
        // The old value is read before writing, so switching chase off resets the state to DORMANT
        // only if a chase was running; an entity that was never chasing keeps its state.
        boolean wasActive = isScriptedChaseActive();
        this.f_19804_.m_135381_(DATA_SCRIPTED_CHASE, active);
        if (active) {
            setBehaviorState(BehaviorState.WALKING);
        } else if (wasActive) {
            setBehaviorState(BehaviorState.DORMANT);
        }
        // Velocity is zeroed on every call, including the one made on load, whatever the flag.
        m_20256_(Vec3.f_82478_);
    }

    /**
     * Shared by the eye texture and rumble sound getters: empty means unset, and an unparsable
     * string also comes back empty.
     */
    private static Optional<ResourceLocation> parsedResourceLocation(String serialized) {
        return serialized.isEmpty()
                ? Optional.empty()
                : Optional.ofNullable(ResourceLocation.m_135820_(serialized));
    }

    /**
     * Toggles complex behavior and sets the matching base movement speed.
     */
    public void setComplexGenerated(boolean generated) {
        // The flag and the speed attribute always change together. Load calls this setter, so the
        // speed is restored from the saved flag.
        this.f_19804_.m_135381_(DATA_COMPLEX_GENERATED, generated);
        AttributeInstance movementSpeed = m_21051_(Attributes.f_22279_);
        if (movementSpeed != null) {
            // 0.18 when complex and 0.0 otherwise; the attribute also starts at 0.0 in
            // createAttributes.
            movementSpeed.m_22100_(generated ? 0.18D : 0.0D);
        }
    }

    public boolean isComplexGenerated() {
        return this.f_19804_.m_135370_(DATA_COMPLEX_GENERATED);
    }

    public BehaviorState getBehaviorState() {
        return BehaviorState.byId(this.f_19804_.m_135370_(DATA_BEHAVIOR_STATE));
    }

    /**
     * Private: outside callers change the state only through setComplexBehaviorState or the chase
     * toggle.
     */
    private void setBehaviorState(BehaviorState state) {
        this.f_19804_.m_135381_(DATA_BEHAVIOR_STATE, state.ordinal());
    }

    /** Applies a behavior state only when the entity is complex-generated. */
    public void setComplexBehaviorState(BehaviorState state) {
        // Non-complex entities ignore the request. Their state is set only by this class's own
        // observation, intent and reposition code.
        if (isComplexGenerated()) {
            setBehaviorState(state);
        }
    }

    public int getPoseVariant() {
        return this.f_19804_.m_135370_(DATA_POSE_VARIANT);
    }

    public DistortionLevel getDistortionLevel() {
        // Not stored: recomputed from the synced seed on every call, so client and server always
        // agree.
        return distortionLevelForSeed(getCorruptionSeed());
    }

    public GeometryVariant getGeometryVariant() {
        return geometryVariantForSeed(getCorruptionSeed());
    }

    /** Number of additive growths selected by the canonical seed mix; the value is 1, 2, or 3. */
    public int getGeometryVariantCount() {
        return geometryVariantCountForSeed(getCorruptionSeed());
    }

    public GeometryVariant getGeometryVariant(int slot) {
        return geometryVariantForSeed(getCorruptionSeed(), slot);
    }

    public GrowthSize getGrowthSize() {
        return growthSizeForSeed(getCorruptionSeed());
    }

    public GrowthSize getGrowthSize(int slot) {
        return growthSizeForSeed(getCorruptionSeed(), slot);
    }

    public StatureVariant getStatureVariant() {
        return statureVariantForSeed(getCorruptionSeed());
    }

    /**
     * Extra entity height contributed by the stature variant.
     */
    public float getStatureExtraHeight() {
        // NORMAL adds 0, STRETCHED_TORSO 0.315, STRETCHED_LEGS 0.435 and TOWERING 0.945 blocks.
        return getStatureVariant().extraHeight();
    }

    /** Maps the seed to a distortion level. */
    public static DistortionLevel distortionLevelForSeed(long seed) {
        // The roll is the mix mod 100, and floorMod keeps it in 0..99 for negative mixes. Rolls
        // 0-5 give SEVERE (6%), 6-25 PRONOUNCED (20%) and 26-99 SUBTLE (74%).
        long mixed = mixSeed(seed);
        int roll = (int) Math.floorMod(mixed, 100L);
        if (roll < 6) {
            return DistortionLevel.SEVERE;
        }
        if (roll < 26) {
            return DistortionLevel.PRONOUNCED;
        }
        return DistortionLevel.SUBTLE;
    }

    /**
     * Selects the first additive growth for the seed.
     */
    public static GeometryVariant geometryVariantForSeed(long seed) {
        return geometryVariantForSeed(seed, 0);
    }

    /**
     * Selects 1, 2, or 3 growths from 128/90/38 outcomes out of 256, roughly 50%, 35%, and 15%.
     */
    public static int geometryVariantCountForSeed(long seed) {
        // Reads the low 8 bits of a salted mix: 0-127 gives 1, 128-217 gives 2, and 218-255 gives
        // 3.
        int roll = (int) (mixSeed(seed ^ 0x6A09E667F3BCC909L) & 0xFF);
        if (roll < 128) {
            return 1;
        }
        return roll < 218 ? 2 : 3;
    }

    /**
     * Returns the growth for a slot. The first site comes from the high half of the mixed seed;
     * later slots add a step coprime to the variant count, so slots never repeat a variant.
     */
    public static GeometryVariant geometryVariantForSeed(long seed, int slot) {
        // The slot is checked before any mixing, so an invalid slot throws for every seed.
        validateGeometrySlot(slot);
        long mixed = mixSeed(seed);
        // first is 0..11, taken from the top 32 bits. stepIndex is 0..3, taken from the low two
        // bits of a separately salted mix. With first 10 and step 5, slot 0 is 10, slot 1 is 15
        // mod 12 = 3, and slot 2 is 20 mod 12 = 8.
        int first = Math.floorMod(mixed >>> 32, GEOMETRY_VARIANTS.length);
        int stepIndex = (int) (mixSeed(seed ^ GEOMETRY_STEP_SALT) & 3L);
        // The sum is at most 11 + 2 * 11 = 33 before the modulo, so it stays non-negative and
        // cannot overflow.
        int variant = (first + slot * GEOMETRY_STEPS[stepIndex]) % GEOMETRY_VARIANTS.length;
        return GEOMETRY_VARIANTS[variant];
    }

    /** Every Still Life has a size; this selects one of four tiers per growth slot. */
    public static GrowthSize growthSizeForSeed(long seed) {
        return growthSizeForSeed(seed, 0);
    }

    public static GrowthSize growthSizeForSeed(long seed, int slot) {
        validateGeometrySlot(slot);
        // The shift binds before the mask, so this reads bits 24 and 25 of the mix and gives 0..3.
        // GrowthSize must keep exactly four constants for every index to be valid.
        int size = (int) (mixSeed(seed + GROWTH_SIZE_SALT * slot) >>> 24 & 3L);
        return GROWTH_SIZES[size];
    }

    /** 60% normal height, 18% stretched torso, 17% stretched legs, 5% towering. */
    public static StatureVariant statureVariantForSeed(long seed) {
        // Rolls 0-59 give NORMAL, 60-77 STRETCHED_TORSO, 78-94 STRETCHED_LEGS and 95-99 TOWERING.
        int roll = (int) Math.floorMod(mixSeed(seed ^ STATURE_SALT), 100L);
        if (roll < 60) {
            return StatureVariant.NORMAL;
        }
        if (roll < 78) {
            return StatureVariant.STRETCHED_TORSO;
        }
        if (roll < 95) {
            return StatureVariant.STRETCHED_LEGS;
        }
        return StatureVariant.TOWERING;
    }

    private static void validateGeometrySlot(int slot) {
        // For example, slot 3 or -1 throws IllegalArgumentException.
        if (slot < 0 || slot >= MAX_GEOMETRY_GROWTHS) {
            throw new IllegalArgumentException(
                    "Still Life geometry slot must be between 0 and " + (MAX_GEOMETRY_GROWTHS - 1));
        }
    }

    private static long mixSeed(long seed) {
        // Each step is reversible (a right-shifted XOR, or multiplication by an odd constant), so
        // distinct seeds always give distinct mixes. Long arithmetic wraps on overflow.
        long mixed = seed + 0x9E3779B97F4A7C15L;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        // Only a seed change triggers the recomputation; other accessors just go through the
        // inherited handling.
        if (DATA_CORRUPTION_SEED.equals(accessor)) {
            // The stature height depends on the seed.
            this.m_6210_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Only the height changes. The width stays as inherited, and the stature's extra height is
        // added on top of every pose's base height.
        EntityDimensions base = super.m_6972_(pose);
        return EntityDimensions.m_20395_(
                base.f_20377_, base.f_20378_ + getStatureExtraHeight());
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // The eye sits 0.18 below the top of the dimensions passed in, and those include the
        // stature height, so taller statures raise the eyes by the same amount.
        return dimensions.f_20378_ - 0.18F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!isComplexGenerated() && !isScriptedChaseActive()) {
            // Only complex or chasing entities keep horizontal motion; vertical motion is preserved.
            m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
        }
        // Everything below runs only on the server.
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Footsteps are tracked before the scripted, authored and chase exits, so
        // scripted-encounter and chasing entities still make steps while the rest of the tick is
        // skipped for them.
        tickAiFootsteps(serverLevel);
        if (scriptedEncounterEntity || authoredEncounterControlled) {
            return;
        }
        if (isScriptedChaseActive()) {
            return;
        }

        // Applied once, and only after the early exits, so the entity turns on its first free
        // tick. For fixed facings the flag is already set.
        if (!initialFacingApplied) {
            applyInitialFacing(serverLevel);
            initialFacingApplied = true;
        }
        // Complex entities never reach the observation check or the intent controller.
        if (isComplexGenerated()) {
            behaviorScheduler.tick(this, serverLevel);
            return;
        }

        // Runs one tick in OBSERVATION_INTERVAL_TICKS, phased by m_19879_() mod 5: a value of 12
        // checks when f_19797_ mod 5 is 2, and a value of 13 when it is 3.
        if (f_19797_ % OBSERVATION_INTERVAL_TICKS == Math.floorMod(m_19879_(), OBSERVATION_INTERVAL_TICKS)) {
            updateObservationState(serverLevel);
        }
        // The controller ticks every tick and receives the most recent observation result, which
        // stays in the synced state between checks.
        intentController.tick(this, serverLevel, getBehaviorState() == BehaviorState.OBSERVED);
    }

    /**
     * Emits footstep sounds from the server-side horizontal displacement of AI-driven movement.
     * Jumps longer than the teleport distance reset the accumulated distance.
     */
    private void tickAiFootsteps(ServerLevel level) {
        Vec3 position = m_20182_();
        // Entities that are not complex, scripted or chasing keep the recorded position current
        // and the distance at zero, so motion from idling or repositioning is never counted later.
        if (!isComplexGenerated() && !scriptedEncounterEntity && !isScriptedChaseActive()) {
            lastAiFootstepPosition = position;
            aiFootstepDistance = 0.0D;
            return;
        }
        // The first tracked tick only records a position, since there is no earlier one to measure
        // from.
        if (lastAiFootstepPosition == null) {
            lastAiFootstepPosition = position;
            return;
        }

        double displacement = position.m_82546_(lastAiFootstepPosition).m_165924_();
        lastAiFootstepPosition = position;
        if (displacement > AI_FOOTSTEP_TELEPORT_DISTANCE) {
            aiFootstepDistance = 0.0D;
            return;
        }

        // At 0.4 blocks per tick the total reaches 1.6 after four ticks. The total is reset inside
        // the step-sound override rather than here.
        aiFootstepDistance += displacement;
        if (aiFootstepDistance < AI_FOOTSTEP_DISTANCE) {
            return;
        }

        // Tries the m_20097_() block first and falls back to the block below m_20183_() when that
        // state passes m_60795_; if the fallback passes too, no step plays and the distance keeps
        // building.
        BlockPos supportPos = m_20097_();
        BlockState supportState = level.m_8055_(supportPos);
        if (supportState.m_60795_()) {
            supportPos = m_20183_().m_7495_();
            supportState = level.m_8055_(supportPos);
        }
        if (!supportState.m_60795_()) {
            m_7355_(supportPos, supportState);
        }
    }

    /** Acts out a reconstructed intent on the server. */
    public void performReconstructedIntent(
            StillLifePersonality.Intent intent,
            double fidelity,
            String signatureItemId,
            int sequence
    ) {
        // Intents are ignored off the server and for scripted-encounter entities;
        // authored-controlled entities still act them out.
        if (!(m_9236_() instanceof ServerLevel level) || scriptedEncounterEntity) {
            return;
        }
        switch (intent) {
            case BUILD -> attemptFailedBuild(level, fidelity, signatureItemId, sequence);
            case MINE -> attemptFailedMine(level, fidelity, sequence);
            case HUNT -> attemptFailedHunt(level, sequence);
            case EXPLORE -> {
                // The radius grows with fidelity but never drops below 2: a config radius of 8
                // with fidelity 0.5 gives 8 * 1.3 = 10.4, while a radius of 1 with fidelity 0.2
                // gives 2.
                reposition(level, Math.max(2.0D, DreamshiftConfig.get().stillLifeRepositionRadius
                        * (0.8D + fidelity)));
                inspectWrongCorner(level, sequence);
            }
            case PASSIVE -> {
                // With no player within 16 blocks nothing changes, not even the behavior state.
                Player nearestPlayer = level.m_45930_(this, 16.0D);
                if (nearestPlayer != null) {
                    // Every third sequence (0, 3, 6, ...) copies the player's yaw offset by 18,
                    // positive for even sequences and negative for odd ones, so 0 gives +18 and 3
                    // gives -18. Other sequences use the offset from the player to this entity,
                    // the same formula applyInitialFacing uses.
                    float yaw = sequence % 3 == 0
                            ? nearestPlayer.m_146908_() + ((sequence % 2 == 0) ? 18.0F : -18.0F)
                            : (float) (Mth.m_14136_(
                            m_20182_().f_82481_ - nearestPlayer.m_20182_().f_82481_,
                            m_20182_().f_82479_ - nearestPlayer.m_20182_().f_82479_) * 57.2957763671875D) - 90.0F;
                    // The first two setters take the yaw as is; the value passed to m_5616_ gets a
                    // random 25-degree offset to one side.
                    m_146922_(yaw);
                    f_20883_ = yaw;
                    m_5616_(yaw + (f_19796_.m_188499_() ? 25.0F : -25.0F));
                    setBehaviorState(BehaviorState.DORMANT);
                }
            }
        }
    }

    /** Turns the head toward a corner two blocks away, chosen by the sequence. */
    private void inspectWrongCorner(ServerLevel level, int sequence) {
        // The corner lies two blocks along the direction chosen by sequence mod 4 and two along
        // side.m_122427_(). Only m_5616_ is set, so the yaw from the first two setters stays
        // unchanged.
        Direction side = Direction.m_122407_(Math.floorMod(sequence, 4));
        BlockPos corner = m_20183_()
                .m_5484_(side, 2)
                .m_5484_(side.m_122427_(), 2);
        Vec3 delta = Vec3.m_82512_(corner).m_82546_(m_146892_());
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
        m_5616_(yaw);
    }

    /**
     * Places a remembered block beside the entity inside a dreamspace; with low fidelity or outside
     * a dreamspace it only repositions.
     */
    private void attemptFailedBuild(ServerLevel level, double fidelity, String signatureItemId, int sequence) {
        // Below 0.35 fidelity, or outside a dreamspace dimension, the build becomes a 2.5-block
        // reposition, so blocks are placed only in dreamspace dimensions.
        if (fidelity < 0.35D || !DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            reposition(level, 2.5D);
            return;
        }
        Direction side = Direction.m_122407_(Math.floorMod(sequence, 4));
        BlockPos support = m_20183_().m_7495_();
        BlockPos target = m_20183_().m_121945_(side);
        // Sequences 2, 5, 8, ... target one block higher.
        if (Math.floorMod(sequence, 3) == 2) {
            target = target.m_7494_();
        }
        // The state under the entity is the fallback to copy. The signature item's block replaces
        // it only if the id parses, resolves to a BlockItem, and its default state passes m_60710_
        // at the target.
        BlockState placement = level.m_8055_(support);
        ResourceLocation itemId = ResourceLocation.m_135820_(signatureItemId);
        if (itemId != null
                && BuiltInRegistries.f_257033_.m_7745_(itemId) instanceof BlockItem blockItem) {
            BlockState candidate = blockItem.m_40614_().m_49966_();
            if (candidate.m_60710_(level, target)) {
                placement = candidate;
            }
        }
        // All five checks must pass. If any fails, nothing is placed, no swing happens and no
        // reposition follows.
        if (!placement.m_60795_()
                && !placement.m_155947_()
                && placement.m_60710_(level, target)
                && level.m_8055_(target).m_247087_()
                && level.m_6857_().m_61937_(target)) {
            level.m_7731_(target, placement, 3);
            m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    private void attemptFailedMine(ServerLevel level, double fidelity, int sequence) {
        // Below 0.4 fidelity, or outside a dreamspace dimension, mining becomes a 2-block
        // reposition, so blocks are removed only in dreamspace dimensions.
        if (fidelity < 0.4D || !DreamspaceRegistry.isDreamspaceDimension(level.m_46472_())) {
            reposition(level, 2.0D);
            return;
        }
        Direction facing = Direction.m_122364_(m_146908_());
        // Along the direction taken from m_146908_(), even sequences reach 1 block ahead and odd
        // ones 2.
        BlockPos target = m_20183_()
                .m_5484_(facing, 1 + Math.floorMod(sequence, 2));
        BlockState state = level.m_8055_(target);
        // States that pass m_60795_ or m_155947_, those with a negative m_60800_ value, and
        // Blocks.f_50752_ are never removed.
        if (!state.m_60795_()
                && !state.m_155947_()
                && state.m_60800_(level, target) >= 0.0F
                && state.m_60734_() != Blocks.f_50752_) {
            level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
            m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    private void attemptFailedHunt(ServerLevel level, int sequence) {
        // Picks the nearest living entity, by m_20280_, inside the bounding box grown by 12
        // blocks. Players qualify only when stillLifeCanBecomeAggressive is set; with no candidate
        // the method returns before doing anything.
        LivingEntity target = level.m_6443_(LivingEntity.class,
                        m_20191_().m_82400_(12.0D),
                        candidate -> candidate != this
                                && candidate.m_6084_()
                                && (!(candidate instanceof Player)
                                || DreamshiftConfig.get().stillLifeCanBecomeAggressive))
                .stream()
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);
        if (target == null) {
            return;
        }
        // Every outcome first sets the look target. Sequence mod 3 then adds nothing for 0, a
        // 1.5-block step toward the target for 1, and a swing for 2.
        m_21563_().m_24960_(target, 6.0F, 4.0F);
        switch (Math.floorMod(sequence, 3)) {
            case 1 -> {
                Vec3 toward = target.m_20182_().m_82546_(m_20182_());
                // 2.25 is 1.5 squared, so a target within one step's length is not stepped past.
                if (toward.m_165925_() > 2.25D) {
                    // The vertical part is dropped before normalizing, so the step is level and
                    // the destination keeps the current height.
                    Vec3 horizontal = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_).m_82541_();
                    Vec3 closing = m_20182_().m_82549_(horizontal.m_82490_(1.5D));
                    teleportIfSupported(level, closing); // Closes distance only onto solid ground.
                }
            }
            case 2 -> m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    private void teleportIfSupported(ServerLevel level, Vec3 destination) {
        // The same acceptance rules as reposition, applied to a single destination; if any check
        // fails, nothing moves.
        BlockPos feet = BlockPos.m_274446_(destination);
        if (!level.m_46805_(feet)
                || !level.m_6857_().m_61937_(feet)
                || !level.m_8055_(feet.m_7495_())
                .m_60783_(level, feet.m_7495_(), Direction.UP)) {
            return;
        }
        // The current box, shifted by the move offset, is what must be free at the destination.
        AABB closedBox = m_20191_().m_82383_(destination.m_82546_(m_20182_()));
        if (level.m_45756_(this, closedBox)) {
            m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            // The arrival step sound also resets footstep accumulation, through the step-sound
            // override.
            m_7355_(feet.m_7495_(), level.m_8055_(feet.m_7495_()));
        }
    }

    private void updateObservationState(ServerLevel level) {
        DreamshiftConfig config = DreamshiftConfig.get();
        double observationDistance = config.stillLifeObservationDistance;
        AABB searchBox = m_20191_().m_82400_(observationDistance);
        // Candidates are players inside the grown box that pass canObserve and the view-cone test;
        // the closest by m_20280_ becomes the observer.
        Optional<ServerPlayer> observer = level.m_6443_(ServerPlayer.class, searchBox, this::canObserve).stream()
                .filter(player -> isLookingAt(player, config.stillLifeViewCone, observationDistance))
                .min(Comparator.comparingDouble(this::m_20280_));

        if (observer.isPresent()) {
            setBehaviorState(BehaviorState.OBSERVED);
            unobservedTicks = 0;
            turnHeadToward(observer.get());
            return;
        }

        // A second query without the cone filter: a nearby player who is not looking still counts
        // as present.
        boolean playerInRange = !level.m_6443_(ServerPlayer.class, searchBox, this::canObserve).isEmpty();
        // A DORMANT entity with nobody in range stays dormant and its counter does not move. Once
        // it has left DORMANT, it keeps counting as UNOBSERVED even after every player leaves.
        if (!playerInRange && getBehaviorState() == BehaviorState.DORMANT) {
            return;
        }

        setBehaviorState(BehaviorState.UNOBSERVED);
        unobservedTicks += OBSERVATION_INTERVAL_TICKS;
        if (unobservedTicks >= config.stillLifeRepositionDelay) {
            unobservedTicks = 0;
            repositionCount++;
            // The sum is cast to int before floorMod, which keeps the result in 0..3 even for
            // negative seeds: seed 6 with count 1 gives 3.
            f_19804_.m_135381_(DATA_POSE_VARIANT, Math.floorMod((int) (getCorruptionSeed() + repositionCount), 4));
            // The pose advances and the counter resets before the memory check, so both happen
            // even when the move is left to the intent controller.
            double fidelity = intentController.memoryFidelity(this, level);
            if (DreamshiftConfig.get().enableComplexMemory && fidelity >= 0.2D) {
                // With enough remembered fidelity the intent controller moves the entity instead.
                return;
            }
            // A radius of 0 or less turns observation-driven relocation off.
            if (config.stillLifeRepositionRadius > 0.0D) {
                reposition(level, config.stillLifeRepositionRadius);
            }
        }
    }

    private boolean canObserve(ServerPlayer player) {
        // Players that fail m_6084_, or that pass m_5833_ or m_20145_, are ignored for both
        // observation and presence.
        return player.m_6084_() && !player.m_5833_() && !player.m_20145_();
    }

    private boolean isLookingAt(ServerPlayer player, double coneDegrees, double maxDistance) {
        // getViewVector returns a unit direction, so its angular cone is independent of distance.
        Vec3 fromPlayerToEntity = m_146892_().m_82546_(player.m_146892_());
        // The squared eye-to-eye length is compared with the squared limit, so no square root is
        // needed.
        double distanceSqr = fromPlayerToEntity.m_82556_();
        // A near-zero vector cannot be normalized usefully, so a player whose eyes coincide with
        // the entity's never counts.
        if (distanceSqr < 1.0E-6D || distanceSqr > maxDistance * maxDistance) {
            return false;
        }
        // coneDegrees passes through Mth.m_14008_ with bounds 1 and 179 and is then halved: a
        // 90-degree cone gives cos(45°) ≈ 0.707 as the minimum dot product.
        double threshold = Math.cos(Math.toRadians(Mth.m_14008_(coneDegrees, 1.0D, 179.0D) * 0.5D));
        if (player.m_20252_(1.0F).m_82526_(fromPlayerToEntity.m_82541_()) < threshold) {
            return false;
        }
        // Runs only after the distance and cone tests have passed.
        return player.m_142582_(this);
    }

    private void turnHeadToward(ServerPlayer player) {
        Vec3 delta = player.m_146892_().m_82546_(m_146892_());
        float targetYaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
        float targetPitch = (float) -(Mth.m_14136_(delta.f_82480_,
                Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_)) * 57.2957763671875D);
        // Yaw and pitch move by the steps 2 and 1 passed to Mth.m_14148_. Because this runs only
        // on observation ticks, the head follows the observer gradually; the pitch target is
        // bounded to ±100 first.
        m_5616_(Mth.m_14148_(m_6080_(), targetYaw, 2.0F));
        m_146926_(Mth.m_14148_(m_146909_(), Mth.m_14036_(targetPitch, -100.0F, 100.0F), 1.0F));
    }

    private void applyInitialFacing(ServerLevel level) {
        double observationDistance = DreamshiftConfig.get().stillLifeObservationDistance;
        // With no player within the observation distance, the facing is left alone. The caller
        // still marks it as applied, so it is not retried.
        Player nearestPlayer = level.m_45930_(this, observationDistance);
        if (nearestPlayer != null) {
            Vec3 delta = m_20182_().m_82546_(nearestPlayer.m_20182_());
            float facing = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
            m_146922_(facing);
            f_20883_ = facing;
            m_5616_(facing);
        }
    }

    private void reposition(ServerLevel level, double radius) {
        Vec3 origin = m_20182_();
        // Up to 12 random tries. If all of them fail, the entity stays put and its behavior state
        // is unchanged.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = f_19796_.m_188500_() * (float) (Math.PI * 2.0D);
            // The distance is 1.5 plus a random share of radius - 1.5, so a radius of 6 gives 1.5
            // to 6 blocks and any radius at or below 1.5 gives exactly 1.5. The height is kept, so
            // only spots level with the current Y are tried.
            double distance = 1.5D + f_19796_.m_188500_() * Math.max(0.0D, radius - 1.5D);
            Vec3 candidate = new Vec3(origin.f_82479_ + Math.cos(angle) * distance, origin.f_82480_,
                    origin.f_82481_ + Math.sin(angle) * distance);
            BlockPos feet = BlockPos.m_274446_(candidate);
            // The feet block must pass the level's m_46805_ and its border's m_61937_.
            if (!level.m_46805_(feet) || !level.m_6857_().m_61937_(feet)) {
                continue;
            }
            BlockPos below = feet.m_7495_();
            // The block below must pass m_60783_ for its upward face.
            if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                continue;
            }
            // The current box, shifted onto the candidate, must pass m_45756_.
            AABB closedBox = m_20191_().m_82383_(candidate.m_82546_(m_20182_()));
            if (!level.m_45756_(this, closedBox)) {
                continue;
            }

            // REPOSITIONING lasts only for this call and is replaced after the move, by IDLE for
            // complex entities or UNOBSERVED otherwise.
            setBehaviorState(BehaviorState.REPOSITIONING);
            m_6021_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_);
            // The facing is random after a move, and the value passed to m_5616_ is offset 18
            // degrees to one side.
            float facing = f_19796_.m_188501_() * 360.0F;
            m_146922_(facing);
            f_20883_ = facing;
            m_5616_(facing + (f_19796_.m_188499_() ? 18.0F : -18.0F));
            setBehaviorState(isComplexGenerated() ? BehaviorState.IDLE : BehaviorState.UNOBSERVED);
            // The arrival step sound also resets the footstep accumulator.
            m_7355_(below, level.m_8055_(below));
            return;
        }
    }

    /**
     * Does nothing unless the entity is complex-generated and in a ServerLevel.
     */
    public void tryComplexFallbackReposition(double radius) {
        if (isComplexGenerated() && m_9236_() instanceof ServerLevel serverLevel) {
            reposition(serverLevel, radius);
        }
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSoundEvents.STILL_LIFE_AMBIENT.get();
    }

    @Override
    public int m_8100_() {
        return 320;
    }

    @Override
    protected float m_6121_() {
        return 0.72F;
    }

    @Override
    public float m_6100_() {
        // The pitch ranges from 0.88 up to just under 1.04.
        return 0.88F + this.f_19796_.m_188501_() * 0.16F;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Every step sound, whether from walking, a teleport or a reposition, restarts the
        // footstep distance from the current position.
        lastAiFootstepPosition = m_20182_();
        aiFootstepDistance = 0.0D;
        SoundType soundType = state.m_60827_();
        // This SoundType plays nothing and leaves the next foot unchanged.
        if (soundType == SoundType.f_279557_) {
            return;
        }
        // Sand-like types use the sand pair and every other type the stone pair; the foot
        // alternates only when a sound is played.
        boolean sand = isSandLike(soundType);
        SoundEvent sound = sand
                ? (nextStepLeft ? ModSoundEvents.STILL_LIFE_STEP_SAND_LEFT.get()
                        : ModSoundEvents.STILL_LIFE_STEP_SAND_RIGHT.get())
                : (nextStepLeft ? ModSoundEvents.STILL_LIFE_STEP_STONE_LEFT.get()
                        : ModSoundEvents.STILL_LIFE_STEP_STONE_RIGHT.get());
        nextStepLeft = !nextStepLeft;
        // Volume 0.48, with the pitch ranging from 0.92 up to just under 1.04.
        this.m_5496_(sound, 0.48F,
                0.92F + this.f_19796_.m_188501_() * 0.12F);
    }

    private static boolean isSandLike(SoundType soundType) {
        // Identity comparison against fifteen SoundType constants; any type not listed falls
        // through to the stone sounds.
        return soundType == SoundType.f_56746_
                || soundType == SoundType.f_271168_
                || soundType == SoundType.f_56739_
                || soundType == SoundType.f_276658_
                || soundType == SoundType.f_56716_
                || soundType == SoundType.f_56717_
                || soundType == SoundType.f_56747_
                || soundType == SoundType.f_154681_
                || soundType == SoundType.f_56740_
                || soundType == SoundType.f_56752_
                || soundType == SoundType.f_154672_
                || soundType == SoundType.f_154669_
                || soundType == SoundType.f_154668_
                || soundType == SoundType.f_222469_
                || soundType == SoundType.f_222471_;
    }

    @Override
    protected boolean m_8028_() {
        // Constant false for every call.
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Constant false, whatever the distance passed in.
        return false;
    }

    @Override
    public boolean m_142391_() {
        // False for scripted-encounter entities, true for all others.
        return !scriptedEncounterEntity;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The scheduler is provoked before the damage is applied, whether or not the damage
        // succeeds. Damage from non-players, or to non-complex entities, leaves it alone, and
        // super always handles the damage.
        if (isComplexGenerated() && source.m_7639_() instanceof Player) {
            // Only damage attributed to a player provokes the scheduler.
            behaviorScheduler.provoke();
        }
        return super.m_6469_(source, amount);
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // Returns null, so no sound is supplied for this event.
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        // Returns null, so no sound is supplied for this event.
        return null;
    }

    @Override
    public boolean m_6094_() {
        // Constant false.
        return false;
    }

    /**
     * Empty override: a call with any entity argument has no effect.
     */
    @Override
    public void m_7334_(Entity entity) {
    }

    /**
     * Empty override: the x, y and z values passed in are ignored.
     */
    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Optional values (UUID, bundled texture, eye texture, rumble sound) are written only when
        // present, and load treats a missing key as unset; the texture strings are always written,
        // even when empty.
        super.m_7380_(tag);
        getCopiedPlayerUuid().ifPresent(uuid -> tag.m_128362_("CopiedPlayerUuid", uuid));
        tag.m_128359_("CopiedPlayerName", getCopiedPlayerName());
        tag.m_128359_("SkinModelType", getSkinModel().serializedName());
        tag.m_128356_("CorruptionSeed", getCorruptionSeed());
        tag.m_128359_("TextureValue", getTextureValue());
        tag.m_128359_("TextureSignature", getTextureSignature());
        getBundledTexture().ifPresent(texture -> tag.m_128359_("BundledTexture", texture.toString()));
        tag.m_128350_("CorruptionStrength", getCorruptionStrength());
        // The behavior state and eye phase are saved as ordinals, so enum order is part of the
        // save format.
        tag.m_128405_("BehaviorState", getBehaviorState().ordinal());
        tag.m_128405_("PoseVariant", getPoseVariant());
        tag.m_128405_("UnobservedTicks", unobservedTicks);
        tag.m_128405_("RepositionCount", repositionCount);
        tag.m_128379_("FixedInitialFacing", fixedInitialFacing);
        tag.m_128379_("ComplexGenerated", isComplexGenerated());
        tag.m_128405_("EyeRevealState", getEyeRevealState().ordinal());
        getEmissiveEyesTexture().ifPresent(texture -> tag.m_128359_("EmissiveEyesTexture", texture.toString()));
        getEscapeRumbleSound().ifPresent(sound -> tag.m_128359_("EscapeRumbleSound", sound.toString()));
        tag.m_128350_("EscapeRumbleRadius", getEscapeRumbleRadius());
        tag.m_128379_("ScriptedChaseActive", isScriptedChaseActive());
        // Only one of the two behavior stores is written, chosen by the complex flag; load uses
        // the loaded flag to pick the matching reader.
        if (isComplexGenerated()) {
            behaviorScheduler.save(tag);
        } else {
            tag.m_128405_("IntentCooldown", intentController.cooldownTicks());
            tag.m_128405_("IntentSequence", intentController.sequence());
            tag.m_128405_("RepeatedIntent", intentController.repeatedIntentId());
            tag.m_128405_("IntentRepetitions", intentController.repetitionsRemaining());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_20225_(false);
        // A missing UUID key loads as null, which becomes an empty Optional.
        setCopiedPlayerUuid(tag.m_128403_("CopiedPlayerUuid") ? tag.m_128342_("CopiedPlayerUuid") : null);
        setCopiedPlayerName(tag.m_128461_("CopiedPlayerName"));
        setSkinModel(SkinModel.fromSerializedName(tag.m_128461_("SkinModelType")));
        setCorruptionSeed(tag.m_128454_("CorruptionSeed"));
        // Order matters: the texture strings are restored first, and a non-empty value clears the
        // bundled texture, which is then restored from its own key on the next line.
        setTextureProperty(tag.m_128461_("TextureValue"), tag.m_128461_("TextureSignature"));
        setBundledTexture(tag.m_128441_("BundledTexture")
                ? ResourceLocation.m_135820_(tag.m_128461_("BundledTexture")) : null);
        // A missing strength falls back to 0.65, the same as the synced default.
        setCorruptionStrength(tag.m_128441_("CorruptionStrength") ? tag.m_128457_("CorruptionStrength") : 0.65F);
        setBehaviorState(BehaviorState.byId(tag.m_128451_("BehaviorState")));
        // Bounded to 0..3 through Mth.m_14045_, matching the mod 4 range written on reposition.
        f_19804_.m_135381_(DATA_POSE_VARIANT, Mth.m_14045_(tag.m_128451_("PoseVariant"), 0, 3));
        unobservedTicks = Math.max(0, tag.m_128451_("UnobservedTicks"));
        repositionCount = Math.max(0, tag.m_128451_("RepositionCount"));
        // This also sets initialFacingApplied to the loaded value, so non-fixed entities redo
        // their initial facing on the first free tick.
        setFixedInitialFacing(tag.m_128471_("FixedInitialFacing"));
        // Restores the speed attribute that matches the loaded flag.
        setComplexGenerated(tag.m_128471_("ComplexGenerated"));
        setEyeRevealState(EyeRevealState.byId(tag.m_128451_("EyeRevealState")));
        setEmissiveEyesTexture(tag.m_128441_("EmissiveEyesTexture")
                ? ResourceLocation.m_135820_(tag.m_128461_("EmissiveEyesTexture")) : null);
        setEscapeRumbleSound(tag.m_128441_("EscapeRumbleSound")
                ? ResourceLocation.m_135820_(tag.m_128461_("EscapeRumbleSound")) : null);
        setEscapeRumbleRadius(tag.m_128457_("EscapeRumbleRadius"));
        // Runs after the behavior state is loaded, so an active chase replaces it with WALKING;
        // velocity is zeroed either way.
        setScriptedChaseActive(tag.m_128471_("ScriptedChaseActive"));
        // Must come after setComplexGenerated, so the flag read here is the loaded one.
        if (isComplexGenerated()) {
            behaviorScheduler.load(tag);
        } else {
            // A missing RepeatedIntent key is passed as -1.
            intentController.restore(tag.m_128451_("IntentCooldown"), tag.m_128451_("IntentSequence"),
                    tag.m_128441_("RepeatedIntent") ? tag.m_128451_("RepeatedIntent") : -1,
                    tag.m_128451_("IntentRepetitions"));
        }
    }

    /**
     * The serialized names are what gets synced and saved. fromSerializedName maps anything other
     * than "slim", ignoring case, to CLASSIC, including an empty string and "default".
     */
    public enum SkinModel {
        CLASSIC("default"),
        SLIM("slim");

        private final String serializedName;

        SkinModel(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        public static SkinModel fromSerializedName(String name) {
            return "slim".equalsIgnoreCase(name) ? SLIM : CLASSIC;
        }
    }

    /**
     * Phases of the emissive eye reveal.
     */
    public enum EyeRevealState {
        OFF,
        RUMBLING,
        GLOWING;

        /**
         * The id is bounded through Mth.m_14045_ to 0 and the last index before indexing, unlike
         * BehaviorState.byId, which maps out-of-range ids to DORMANT.
         */
        public static EyeRevealState byId(int id) {
            var values = EyeRevealState.values();
            return values[Mth.m_14045_(id, 0, values.length - 1)];
        }
    }

    public enum BehaviorState {
        DORMANT,
        OBSERVED,
        UNOBSERVED,
        REPOSITIONING,
        AGGRESSIVE,
        IDLE,
        WALKING,
        PERFORMING,
        WATCHING,
        FREEZING,
        FROZEN;

        public static BehaviorState byId(int id) {
            // Negative or too-large ids read as DORMANT instead of throwing.
            return id < 0 || id >= BehaviorState.values().length ? DORMANT : BehaviorState.values()[id];
        }
    }

    /**
     * Picked from the seed in this order with chances of 74, 20 and 6 percent.
     */
    public enum DistortionLevel {
        SUBTLE,
        PRONOUNCED,
        SEVERE
    }

    /**
     * Twelve constants. geometryVariantForSeed relies on this count being coprime to every
     * GEOMETRY_STEPS entry so that slots never repeat a variant.
     */
    public enum GeometryVariant {
        SHOULDER_MASS,
        SPINE_RIDGE,
        LIMB_KNOT,
        CROWN,
        FACE_SHARD,
        CHEEK_BUD,
        JAW_DROP,
        CHEST_BLOOM,
        HIP_GROWTH,
        KNEE_KNOT,
        ELBOW_NUB,
        BACK_BRANCH
    }

    /**
     * Scale tiers for growth attachments.
     */
    public enum GrowthSize {
        /**
         * Ordinal order matters: two seed bits select by index, so each tier has the same chance.
         */
        TINY(0.48F),
        SMALL(0.72F),
        STANDARD(1.0F),
        LARGE(1.28F);

        private final float scale;

        GrowthSize(float scale) {
            this.scale = scale;
        }

        public float scale() {
            return scale;
        }
    }

    /**
     * Torso and leg elongation of the model.
     */
    public enum StatureVariant {
        /**
         * The scales multiply the torso and legs. At 0.75 blocks per section, these four give 0,
         * 0.315, 0.435 and 0.945 blocks of extra height, in order.
         */
        NORMAL(1.0F, 1.0F),
        STRETCHED_TORSO(1.42F, 1.0F),
        STRETCHED_LEGS(1.0F, 1.58F),
        TOWERING(1.48F, 1.78F);

        /**
         * Each model section counts as 0.75 blocks when scale excess is turned into height.
         */
        private static final float MODEL_SECTION_HEIGHT_BLOCKS = 0.75F;

        private final float torsoScale;
        private final float legScale;

        StatureVariant(float torsoScale, float legScale) {
            this.torsoScale = torsoScale;
            this.legScale = legScale;
        }

        public float torsoScale() {
            return torsoScale;
        }

        public float legScale() {
            return legScale;
        }

        /** Extra torso length in model pixels. */
        public float torsoExtraPixels() {
            // 12 model pixels times the excess torso scale: STRETCHED_TORSO gives 12 * 0.42 = 5.04
            // and TOWERING 12 * 0.48 = 5.76.
            return 12.0F * (torsoScale - 1.0F);
        }

        /**
         * Extra height in blocks from torso and leg elongation.
         */
        public float extraHeight() {
            // Sums both excesses: TOWERING is 0.75 * (1.48 + 1.78 - 2) = 0.75 * 1.26 = 0.945.
            return MODEL_SECTION_HEIGHT_BLOCKS * (torsoScale + legScale - 2.0F);
        }
    }

    private static String boundedProperty(String value) {
        // Null, empty and over-length strings all become empty. Nothing is truncated, so a
        // 16,385-character value is dropped whole.
        return value == null || value.isEmpty() || value.length() > MAX_PROFILE_PROPERTY_LENGTH ? "" : value;
    }
}
