/*
 * Draws the pocket zombie pigman with its humanoid model and one fixed texture, using a shadow
 * radius of 0.5. Around each draw it switches the model's arm pose to ITEM and afterwards sets it
 * back to EMPTY.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.PocketZombiePigmanEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class PocketZombiePigmanRenderer
        extends HumanoidMobRenderer<PocketZombiePigmanEntity, PocketZombiePigmanModel> {
    private static final ResourceLocation TEXTURE =
            Dreamshift.id("textures/entity/pocket_horizon/pe061/pigzombie.png");

    public PocketZombiePigmanRenderer(EntityRendererProvider.Context context) {
        super(context, new PocketZombiePigmanModel(
                context.m_174023_(PocketZombiePigmanModel.LAYER)), 0.5F);
    }

    @Override
    public void m_7392_(PocketZombiePigmanEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Set before the inherited draw so the model poses that arm as holding an item this frame.
        this.f_115290_.f_102816_ = HumanoidModel.ArmPose.ITEM;
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Resetting afterwards leaves the shared model instance in a neutral pose between draws.
        this.f_115290_.f_102816_ = HumanoidModel.ArmPose.EMPTY;
    }

    @Override
    public ResourceLocation m_5478_(PocketZombiePigmanEntity entity) {
        // Every entity uses this one texture, whatever its state.
        return TEXTURE;
    }
}
