// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a living entity with a model and layers. Rendering runs the game's order of steps (set-up
 * rotations, scale, pose the model, draw it, draw the layers) on a real pose stack; the drawing
 * itself reaches no GPU.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return f_115290_;
    }

    public List<RenderLayer<T, M>> layers() {
        return layers;
    }

    /** Packed overlay: white flash progress as u, red hurt tint (when dying) as v. */
    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        int u = (int) (whiteOverlayProgress * 15.0F);
        // The game uses the hurt tint while hurtTime or deathTime is above zero, not only while
        // dying.
        int v = entity.m_21224_() ? 3 : 10;
        return u | v << 16;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        poseStack.m_85836_();
        float bodyRot = Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        float headYaw = entity.m_6080_() - bodyRot;
        float headPitch = entity.m_146909_();
        float ageInTicks = entity.f_19797_ + partialTicks;
        this.m_7523_(entity, poseStack, ageInTicks, bodyRot, partialTicks);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        this.m_7546_(entity, poseStack, partialTicks);
        poseStack.m_85837_(0.0D, -1.501D, 0.0D);
        // Both are fixed at zero here, so limbs never swing; the game reads them from the entity's
        // walk animation.
        float limbSwing = 0.0F;
        float limbSwingAmount = 0.0F;
        this.f_115290_.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, headYaw, headPitch);
        ResourceLocation texture = this.m_5478_(entity);
        if (texture != null) {
            this.f_115290_.m_7695_(poseStack, buffers.m_6299_(RenderType.m_110458_(texture)), packedLight,
                    m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
        for (RenderLayer<T, M> layer : layers) {
            layer.m_6494_(poseStack, buffers, packedLight, entity, limbSwing, limbSwingAmount, partialTicks,
                    ageInTicks, headYaw, headPitch);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    /** Turns the body to its yaw. */
    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float bodyRot, float partialTicks) {
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
    }

    /** Extra scaling before the model is drawn; none by default. */
    protected void m_7546_(T entity, PoseStack poseStack, float partialTicks) {
    }
}
