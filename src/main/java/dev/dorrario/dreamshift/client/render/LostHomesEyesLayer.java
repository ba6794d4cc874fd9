/*
 * Adds an eyes overlay to the observer entity's player model, using the mod's observer eyes
 * texture and drawing only when the entity's appearance is LOST_HOMES.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.EyesLayer;

final class LostHomesEyesLayer extends EyesLayer<DreamspaceObserverEntity, PlayerModel<DreamspaceObserverEntity>> {
    /**
     * Built once and shared by every layer instance.
     */
    private static final RenderType EYES = RenderType.m_110488_(Dreamshift.id("textures/entity/lost_homes_observer_eyes.png"));

    LostHomesEyesLayer(RenderLayerParent<DreamspaceObserverEntity, PlayerModel<DreamspaceObserverEntity>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, DreamspaceObserverEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Any other appearance draws nothing from this layer; LOST_HOMES falls through to the
        // inherited eyes drawing.
        if (entity.getAppearance() != DreamspaceObserverEntity.Appearance.LOST_HOMES) return;
        super.m_6494_(poseStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTicks, ageInTicks, netHeadYaw, headPitch);
    }

    @Override
    public RenderType m_5708_() {
        // The inherited rendering draws with this type, which is how the custom texture is
        // applied.
        return EYES;
    }
}
