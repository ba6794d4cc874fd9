/*
 * Builds and poses a player-shaped model for StillLifeEntity that carries extra named growth cubes
 * on top of the player mesh. createBodyLayer adds twenty-four growth children under five player
 * parts, and the constructor fetches them back by the same names into two parallel arrays, one
 * primary and one extended growth per GeometryVariant. On each m_6973_ call, entity state gates
 * the walk speed and tick input before the superclass pose runs. Fixed tilts, stature and
 * distortion scales and a pose variant are then written over the result, and setGrowthVisibility
 * shows only the growths selected by the entity's slots.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class StillLifeModel extends PlayerModel<StillLifeEntity> {
    /**
     * Both locations share one id and differ only by layer name, matching the classic and slim
     * meshes that createBodyLayer(false) and createBodyLayer(true) produce.
     */
    public static final ModelLayerLocation CLASSIC_LAYER = new ModelLayerLocation(Dreamshift.id("still_life"), "classic");
    public static final ModelLayerLocation SLIM_LAYER = new ModelLayerLocation(Dreamshift.id("still_life"), "slim");

    /**
     * Every angle below is written in degrees and multiplied by this to get radians.
     */
    private static final float DEG_TO_RAD = (float)Math.PI / 180.0F;
    /**
     * Each child name is used twice, once in createBodyLayer and once in the constructor lookup,
     * so a rename must change both uses at once.
     */
    private static final String SHOULDER_LUMP = "dreamshift_shoulder_lump";
    private static final String SHOULDER_SPUR = "dreamshift_shoulder_spur";
    private static final String SPINE_LUMP = "dreamshift_spine_lump";
    private static final String SPINE_SPUR = "dreamshift_spine_spur";
    private static final String ARM_LUMP = "dreamshift_arm_lump";
    private static final String ARM_TENDRIL = "dreamshift_arm_tendril";
    private static final String CROWN_LUMP = "dreamshift_crown_lump";
    private static final String CROWN_SPUR = "dreamshift_crown_spur";
    private static final String FACE_SHARD = "dreamshift_face_shard";
    private static final String FACE_PRONG = "dreamshift_face_prong";
    private static final String CHEEK_BUD = "dreamshift_cheek_bud";
    private static final String CHEEK_STALK = "dreamshift_cheek_stalk";
    private static final String JAW_LUMP = "dreamshift_jaw_lump";
    private static final String JAW_DROP = "dreamshift_jaw_drop";
    private static final String CHEST_BLOOM = "dreamshift_chest_bloom";
    private static final String CHEST_STALK = "dreamshift_chest_stalk";
    private static final String HIP_LUMP = "dreamshift_hip_lump";
    private static final String HIP_SPUR = "dreamshift_hip_spur";
    private static final String KNEE_LUMP = "dreamshift_knee_lump";
    private static final String KNEE_SPUR = "dreamshift_knee_spur";
    private static final String ELBOW_LUMP = "dreamshift_elbow_lump";
    private static final String ELBOW_SPUR = "dreamshift_elbow_spur";
    private static final String BACK_LUMP = "dreamshift_back_lump";
    private static final String BACK_BRANCH = "dreamshift_back_branch";

    // Both arrays are indexed by GeometryVariant ordinal.
    private final ModelPart[] primaryGrowths;
    private final ModelPart[] extendedGrowths;

    public StillLifeModel(final ModelPart root, final boolean slim) {
        super(root, slim);
        // Entry order must follow GeometryVariant ordinal order. Each lookup must target the same
        // parent the growth was added under in createBodyLayer, so moving a growth to another
        // parent means changing both places.
        this.primaryGrowths = new ModelPart[] {
            f_102810_.m_171324_(SHOULDER_LUMP),
            f_102810_.m_171324_(SPINE_LUMP),
            f_102811_.m_171324_(ARM_LUMP),
            f_102808_.m_171324_(CROWN_LUMP),
            f_102808_.m_171324_(FACE_SHARD),
            f_102808_.m_171324_(CHEEK_BUD),
            f_102808_.m_171324_(JAW_LUMP),
            f_102810_.m_171324_(CHEST_BLOOM),
            f_102810_.m_171324_(HIP_LUMP),
            f_102813_.m_171324_(KNEE_LUMP),
            f_102812_.m_171324_(ELBOW_LUMP),
            f_102810_.m_171324_(BACK_LUMP)
        };
        // Parallel to primaryGrowths: the extension at each index belongs to the same variant as
        // the primary growth at that index.
        this.extendedGrowths = new ModelPart[] {
            f_102810_.m_171324_(SHOULDER_SPUR),
            f_102810_.m_171324_(SPINE_SPUR),
            f_102811_.m_171324_(ARM_TENDRIL),
            f_102808_.m_171324_(CROWN_SPUR),
            f_102808_.m_171324_(FACE_PRONG),
            f_102808_.m_171324_(CHEEK_STALK),
            f_102808_.m_171324_(JAW_DROP),
            f_102810_.m_171324_(CHEST_STALK),
            f_102810_.m_171324_(HIP_SPUR),
            f_102813_.m_171324_(KNEE_SPUR),
            f_102812_.m_171324_(ELBOW_SPUR),
            f_102810_.m_171324_(BACK_BRANCH)
        };
        // A count mismatch fails here when the model is built, rather than later as an
        // out-of-range ordinal in setGrowthVisibility.
        if (this.primaryGrowths.length != StillLifeEntity.GeometryVariant.values().length) {
            throw new IllegalStateException("Still Life geometry parts do not match geometry variants");
        }
    }

    /**
     * Starts from the mesh returned by PlayerModel.m_170825_ for the given slim flag, then hangs
     * growths under the existing parts fetched by name.
     */
    public static LayerDefinition createBodyLayer(final boolean slim) {
        final MeshDefinition mesh = PlayerModel.m_170825_(CubeDeformation.f_171458_, slim);
        final PartDefinition root = mesh.m_171576_();
        final PartDefinition body = root.m_171597_("body");
        final PartDefinition rightArm = root.m_171597_("right_arm");
        final PartDefinition leftArm = root.m_171597_("left_arm");
        final PartDefinition rightLeg = root.m_171597_("right_leg");
        final PartDefinition head = root.m_171597_("head");
        // Arguments are texture origin, cube corner relative to the pivot, size, and pivot in the
        // parent's space. For example, SHOULDER_LUMP spans x from -1 to 2 around a pivot at (4,
        // 1.5, 0).
        addGrowth(body, SHOULDER_LUMP, 16, 20, -1.0F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F, 4.0F, 1.5F, 0.0F);
        addGrowth(body, SHOULDER_SPUR, 20, 20, -0.75F, -2.0F, -1.0F, 1.5F, 4.0F, 2.0F, 5.5F, 0.5F, 0.0F);
        addGrowth(body, SPINE_LUMP, 16, 20, -2.0F, -1.5F, -0.5F, 4.0F, 3.0F, 2.0F, 0.0F, 5.0F, 2.0F);
        addGrowth(body, SPINE_SPUR, 20, 20, -1.0F, -2.0F, -0.75F, 2.0F, 5.0F, 1.5F, 0.0F, 3.0F, 3.0F);
        addGrowth(rightArm, ARM_LUMP, 40, 20, -1.5F, -2.0F, -1.5F, 3.0F, 4.0F, 3.0F, -2.0F, 5.0F, 0.0F);
        addGrowth(rightArm, ARM_TENDRIL, 44, 20, -1.0F, -2.0F, -1.0F, 2.0F, 6.0F, 2.0F, -3.0F, 6.0F, 0.0F);
        addGrowth(head, CROWN_LUMP, 0, 0, -1.5F, -2.5F, -1.5F, 3.0F, 3.0F, 3.0F, 2.0F, -8.0F, 0.0F);
        addGrowth(head, CROWN_SPUR, 8, 0, -1.0F, -3.0F, -1.0F, 2.0F, 4.0F, 2.0F, 2.0F, -10.0F, 0.0F);
        addGrowth(head, FACE_SHARD, 8, 8, -1.5F, -1.5F, -2.0F, 3.0F, 3.0F, 2.5F, 0.0F, -4.0F, -4.0F);
        addGrowth(head, FACE_PRONG, 10, 8, -1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 3.0F, 0.0F, -4.0F, -5.5F);
        addGrowth(head, CHEEK_BUD, 8, 8, -0.5F, -1.25F, -1.25F, 2.5F, 2.5F, 2.5F, 4.0F, -4.0F, -1.0F);
        addGrowth(head, CHEEK_STALK, 10, 8, -0.5F, -0.75F, -0.75F, 2.5F, 1.5F, 1.5F, 5.5F, -4.0F, -1.0F);
        addGrowth(head, JAW_LUMP, 8, 8, -1.5F, -0.5F, -1.5F, 3.0F, 3.0F, 3.0F, 0.0F, 0.0F, -1.0F);
        addGrowth(head, JAW_DROP, 10, 8, -1.0F, -0.5F, -1.0F, 2.0F, 4.0F, 2.0F, 0.0F, 1.5F, -1.0F);
        addGrowth(body, CHEST_BLOOM, 16, 20, -2.0F, -1.5F, -2.0F, 4.0F, 3.0F, 2.5F, 1.0F, 4.0F, -2.0F);
        addGrowth(body, CHEST_STALK, 20, 20, -1.5F, -1.0F, -2.5F, 3.0F, 2.0F, 3.0F, 1.0F, 4.0F, -3.5F);
        addGrowth(body, HIP_LUMP, 16, 20, -2.0F, -1.5F, -1.5F, 2.5F, 3.0F, 3.0F, -4.0F, 10.0F, 0.0F);
        addGrowth(body, HIP_SPUR, 20, 20, -2.0F, -1.0F, -1.0F, 3.0F, 2.0F, 2.0F, -5.0F, 10.0F, 0.0F);
        addGrowth(rightLeg, KNEE_LUMP, 0, 20, -2.0F, -1.5F, -1.5F, 2.5F, 3.0F, 3.0F, -2.0F, 6.0F, 0.0F);
        addGrowth(rightLeg, KNEE_SPUR, 4, 20, -2.0F, -1.0F, -1.0F, 3.0F, 2.0F, 2.0F, -3.0F, 6.0F, 0.0F);
        addGrowth(leftArm, ELBOW_LUMP, 32, 52, -0.5F, -1.5F, -1.5F, 2.5F, 3.0F, 3.0F, 2.0F, 5.0F, 0.0F);
        addGrowth(leftArm, ELBOW_SPUR, 36, 52, -1.0F, -1.0F, -1.0F, 3.0F, 2.0F, 2.0F, 3.0F, 5.0F, 0.0F);
        addGrowth(body, BACK_LUMP, 16, 20, -1.5F, -1.5F, -0.5F, 3.0F, 3.0F, 2.5F, -2.0F, 3.0F, 2.0F);
        addGrowth(body, BACK_BRANCH, 20, 20, -1.0F, -2.0F, -0.75F, 2.0F, 5.0F, 1.5F, -2.0F, 2.0F, 3.5F);
        // The texture origins above all index into this 64 by 64 sheet.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Adds one single-cube child under parent with the given texture offset and box, posed at the
     * pivot; the constructor later retrieves it by name.
     */
    private static void addGrowth(
        final PartDefinition parent,
        final String name,
        final int textureX,
        final int textureY,
        final float x,
        final float y,
        final float z,
        final float width,
        final float height,
        final float depth,
        final float pivotX,
        final float pivotY,
        final float pivotZ
    ) {
        parent.m_171599_(
            name,
            CubeListBuilder.m_171558_()
                .m_171514_(textureX, textureY)
                .m_171481_(x, y, z, width, height, depth),
            PartPose.m_171419_(pivotX, pivotY, pivotZ)
        );
    }

    @Override
    public void m_6973_(
        final StillLifeEntity entity,
        final float walkAnimationPos,
        float walkAnimationSpeed,
        final float ageInTicks,
        final float netHeadYaw,
        final float headPitch
    ) {
        // Walk animation keeps full speed only for WALKING or AGGRESSIVE, runs at 30% for
        // FREEZING, and stops for any other state. For example, a speed of 0.8 becomes 0.24 while
        // FREEZING.
        walkAnimationSpeed = switch (entity.getBehaviorState()) {
            case WALKING, AGGRESSIVE -> walkAnimationSpeed;
            case FREEZING -> walkAnimationSpeed * 0.3F;
            default -> 0.0F;
        };
        // This overrides the switch: an entity that is neither complex-generated nor in a scripted
        // chase stays still even while WALKING.
        if (!entity.isComplexGenerated() && !entity.isScriptedChaseActive()) {
            walkAnimationSpeed = 0.0F;
        }
        // ageInTicks is zeroed under the same condition, so any tick-driven motion in the
        // superclass pose sees a fixed time.
        super.m_6973_(
            entity,
            walkAnimationPos,
            walkAnimationSpeed,
            (entity.isComplexGenerated() || entity.isScriptedChaseActive()) ? ageInTicks : 0.0F,
            netHeadYaw,
            headPitch
        );
        // Assignments from here on replace whatever the superclass call set for the same fields on
        // every frame.
        final StillLifeEntity.StatureVariant stature = entity.getStatureVariant();
        // Leg pivots drop by the stature's extra torso pixels. For example, torsoExtraPixels of 2
        // gives a legY of 14.
        final float legY = 12.0F + stature.torsoExtraPixels();
        // Scale and angle fields are reset each frame before the distortion branches multiply into
        // them. ModelPart fields keep their values between calls, so without these resets the *=
        // lines below would compound frame after frame.
        f_102810_.f_104203_ = 4.0F * DEG_TO_RAD;
        f_102810_.f_233553_ = 1.0F;
        f_102810_.f_233554_ = stature.torsoScale();
        f_102810_.f_233555_ = 1.0F;
        f_102808_.f_233553_ = 1.0F;
        f_102808_.f_233554_ = 1.0F;
        f_102808_.f_233555_ = 1.0F;
        // Pose parity picks the sign: even poses tilt 6 degrees and odd poses -5. SEVERE then
        // multiplies this by 1.45, so 6 becomes 8.7 degrees, unless pose case 1 or 3 replaces it.
        f_102808_.f_104205_ = (entity.getPoseVariant() % 2 == 0 ? 6.0F : -5.0F) * DEG_TO_RAD;
        f_102811_.f_104205_ = 2.5F * DEG_TO_RAD;
        f_102812_.f_104205_ = -5.0F * DEG_TO_RAD;
        f_102811_.f_104201_ = 1.7F;
        f_102812_.f_104201_ = 2.4F;
        f_102811_.f_233553_ = 1.0F;
        f_102811_.f_233554_ = 1.08F;
        f_102811_.f_233555_ = 1.0F;
        f_102812_.f_233553_ = 1.0F;
        f_102812_.f_233554_ = 1.11F;
        f_102812_.f_233555_ = 1.0F;
        f_102813_.f_104201_ = legY;
        f_102813_.f_233553_ = 1.0F;
        f_102813_.f_233554_ = stature.legScale();
        f_102813_.f_233555_ = 1.0F;
        f_102814_.f_104201_ = legY;
        f_102814_.f_233553_ = 1.0F;
        f_102814_.f_233554_ = stature.legScale();
        f_102814_.f_233555_ = 1.0F;
        f_102813_.f_104204_ = -2.0F * DEG_TO_RAD;
        f_102814_.f_104204_ = 5.0F * DEG_TO_RAD;
        final StillLifeEntity.DistortionLevel distortion = entity.getDistortionLevel();
        setGrowthVisibility(entity, distortion);
        // These branches set the arm scales outright but multiply the torsoScale and legScale
        // values, so stature still shows through. For example, under SEVERE a legScale of 1.0
        // becomes 0.87 on f_102813_ and 1.17 on f_102814_.
        if (distortion == StillLifeEntity.DistortionLevel.PRONOUNCED) {
            f_102811_.f_233554_ = 1.2F;
            f_102812_.f_233554_ = 0.94F;
            f_102813_.f_233554_ *= 0.96F;
            f_102814_.f_233554_ *= 1.10F;
            f_102808_.f_233553_ = 1.035F;
        } else if (distortion == StillLifeEntity.DistortionLevel.SEVERE) {
            f_102811_.f_233554_ = 1.34F;
            f_102812_.f_233554_ = 0.80F;
            f_102811_.f_233553_ = 0.94F;
            f_102812_.f_233553_ = 1.08F;
            f_102813_.f_233554_ *= 0.87F;
            f_102814_.f_233554_ *= 1.17F;
            f_102810_.f_233554_ *= 1.06F;
            f_102808_.f_233553_ = 1.06F;
            f_102808_.f_233555_ = 0.94F;
            f_102808_.f_104205_ *= 1.45F;
        }
        // Pose cases run last, so their angles replace the defaults, and cases 1 and 3 also
        // replace the distortion-scaled head angle.
        switch (entity.getPoseVariant()) {
            case 1 -> {
                f_102808_.f_104205_ = -9.0F * DEG_TO_RAD;
                f_102812_.f_104203_ = -4.0F * DEG_TO_RAD;
                f_102813_.f_104204_ = -7.0F * DEG_TO_RAD;
            }
            case 2 -> {
                f_102810_.f_104203_ = 7.0F * DEG_TO_RAD;
                f_102811_.f_104205_ = 8.0F * DEG_TO_RAD;
                f_102814_.f_104204_ = 8.0F * DEG_TO_RAD;
            }
            case 3 -> {
                f_102808_.f_104205_ = 11.0F * DEG_TO_RAD;
                f_102812_.f_104205_ = -10.0F * DEG_TO_RAD;
                f_102813_.f_104204_ = 4.0F * DEG_TO_RAD;
            }
            default -> { }
        }
        // Each base part is passed to m_104315_ on its paired part. This runs after every
        // assignment above, so the pairs receive the final values.
        f_102809_.m_104315_(f_102808_);
        f_103378_.m_104315_(f_102810_);
        f_103375_.m_104315_(f_102811_);
        f_103374_.m_104315_(f_102812_);
        f_103377_.m_104315_(f_102813_);
        f_103376_.m_104315_(f_102814_);
    }

    /**
     * Every growth is hidden and reset to scale 1 first, because one model instance serves all
     * rendered entities and its parts keep state between frames. Each slot then shows its
     * variant's primary growth at the slot's size. If two slots share a variant, they write the
     * same part and the later slot's size wins.
     */
    private void setGrowthVisibility(final StillLifeEntity entity, final StillLifeEntity.DistortionLevel distortion) {
        for (int index = 0; index < this.primaryGrowths.length; index++) {
            this.primaryGrowths[index].f_104207_ = false;
            this.extendedGrowths[index].f_104207_ = false;
            setScale(this.primaryGrowths[index], 1.0F);
            setScale(this.extendedGrowths[index], 1.0F);
        }
        final int growthCount = entity.getGeometryVariantCount();
        for (int slot = 0; slot < growthCount; slot++) {
            final StillLifeEntity.GeometryVariant variant = entity.getGeometryVariant(slot);
            final StillLifeEntity.GrowthSize size = entity.getGrowthSize(slot);
            final int selected = variant.ordinal();
            this.primaryGrowths[selected].f_104207_ = true;
            setScale(this.primaryGrowths[selected], size.scale());
            // Extensions appear only above SUBTLE, and under SEVERE they are scaled 15% beyond the
            // primary. For example, a size scale of 0.8 gives an extension scale of 0.92.
            if (distortion != StillLifeEntity.DistortionLevel.SUBTLE) {
                this.extendedGrowths[selected].f_104207_ = true;
                final float extensionScale = size.scale()
                    * (distortion == StillLifeEntity.DistortionLevel.SEVERE ? 1.15F : 1.0F);
                setScale(this.extendedGrowths[selected], extensionScale);
            }
        }
    }

    /**
     * Writes one value to all three fields for uniform scaling.
     */
    private static void setScale(final ModelPart part, final float scale) {
        part.f_233553_ = scale;
        part.f_233554_ = scale;
        part.f_233555_ = scale;
    }
}
