/*
 * Draws both of the local player's arms raised in front of the view while BonzeLadderSnatchClient
 * reports the grip stage of a snatch. render requires the grip to be active and a check on the
 * game options to pass. It then looks up the player's renderer and, only when that renderer is a
 * PlayerRenderer, draws the left arm and then the right arm through renderArm. The returned
 * boolean tells the caller whether anything was drawn.
 */
package dev.dorrario.dreamshift.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

public final class BonzeLadderGripRenderer {
    private BonzeLadderGripRenderer() {
    }

    public static boolean render(
            PoseStack poseStack,
            MultiBufferSource buffer,
            LocalPlayer player,
            int packedLight
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both the grip window and the options check must hold; otherwise nothing is drawn and the
        // answer is false.
        if (!BonzeLadderSnatchClient.isGripActive() || !minecraft.f_91066_.m_92176_().m_90612_()) {
            return false;
        }
        EntityRenderer<? super LocalPlayer> rawRenderer = minecraft.m_91290_().m_114382_(player);
        // Any renderer other than a PlayerRenderer skips drawing and answers false.
        if (!((Object) rawRenderer instanceof PlayerRenderer renderer)) {
            return false;
        }

        renderArm(poseStack, buffer, renderer, player, packedLight, false);
        renderArm(poseStack, buffer, renderer, player, packedLight, true);
        return true;
    }

    private static void renderArm(
            PoseStack poseStack,
            MultiBufferSource buffer,
            PlayerRenderer renderer,
            LocalPlayer player,
            int packedLight,
            boolean leftArm
    ) {
        // -1 for the left arm and +1 for the right arm. This mirrors the last rotation and the
        // sideways shift: the left arm turns +41 degrees and shifts -0.3, while the right arm
        // turns -41 degrees and shifts +0.3.
        float sideDirection = leftArm ? -1.0F : 1.0F;
        // The push here and the pop at the end keep each arm's transforms from leaking into the
        // other arm or into the caller's pose stack.
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.15F, -0.58F);
        // This turn and the next one are about the same axis, so together they turn 182 degrees
        // before the 45-degree tilt is applied.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(92.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(45.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(sideDirection * -41.0F));
        poseStack.m_252880_(sideDirection * 0.3F, -1.0F, 0.45F);

        if (leftArm) {
            renderer.m_117813_(poseStack, buffer, packedLight, player);
        } else {
            renderer.m_117770_(poseStack, buffer, packedLight, player);
        }
        poseStack.m_85849_();
    }
}
