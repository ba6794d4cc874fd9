/*
 * Adds a glowing-eyes pass to the still-life entity. When its eye state is GLOWING and it supplies
 * an emissive texture, the parent model is drawn again with that texture at a fixed bright light
 * value; otherwise nothing is drawn.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

final class StillLifeEyesLayer extends RenderLayer<StillLifeEntity, StillLifeModel> {
    StillLifeEyesLayer(RenderLayerParent<StillLifeEntity, StillLifeModel> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, StillLifeEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.getEyeRevealState() != StillLifeEntity.EyeRevealState.GLOWING) {
            return;
        }

        // An empty optional means this entity has no eye texture, so the layer draws nothing.
        ResourceLocation texture = entity.getEmissiveEyesTexture().orElse(null);
        if (texture == null) {
            return;
        }

        VertexConsumer eyes = buffer.m_6299_(RenderType.m_110488_(texture));
        // The eyes reuse the body's model and pose so they line up, with color and alpha all set
        // to 1.
        this.m_117386_().m_7695_(poseStack, eyes, 15728880, LivingEntityRenderer.m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
