/*
 * Renders StillLifeEntity with one of two StillLifeModel instances, choosing classic or slim per
 * entity on each render call. It takes the texture from StillLifeSkinManager, adds a
 * StillLifeEyesLayer, and shifts the pose stack on y by the negated stature extra height.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public final class StillLifeRenderer extends LivingEntityRenderer<StillLifeEntity, StillLifeModel> {
    private final StillLifeModel classicModel;
    private final StillLifeModel slimModel;

    public StillLifeRenderer(final EntityRendererProvider.Context context) {
        super(context, new StillLifeModel(context.m_174023_(StillLifeModel.CLASSIC_LAYER), false), 0.35F);
        // The classic model is read back from f_115290_, so the field and the superclass hold the
        // same instance.
        this.classicModel = (StillLifeModel)f_115290_;
        this.slimModel = new StillLifeModel(context.m_174023_(StillLifeModel.SLIM_LAYER), true);
        m_115326_(new StillLifeEyesLayer(this));
    }

    @Override
    public void m_7392_(
        final StillLifeEntity entity,
        final float entityYaw,
        final float partialTicks,
        final PoseStack poseStack,
        final MultiBufferSource buffer,
        final int packedLight
    ) {
        // The model is chosen again on every call before delegating, so entities with different
        // skin models can share this renderer.
        f_115290_ = entity.getSkinModel() == StillLifeEntity.SkinModel.SLIM ? slimModel : classicModel;
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(final StillLifeEntity entity) {
        return StillLifeSkinManager.textureFor(entity);
    }

    @Override
    protected void m_7546_(
        StillLifeEntity entity,
        PoseStack poseStack,
        float partialTick
    ) {
        poseStack.m_252880_(0.0F, -entity.getStatureExtraHeight(), 0.0F);
    }

    @Override
    protected boolean m_6512_(
        final StillLifeEntity entity
    ) {
        // Both checks must be true for the result to be true.
        return entity.m_8077_() && entity.m_20151_();
    }
}
