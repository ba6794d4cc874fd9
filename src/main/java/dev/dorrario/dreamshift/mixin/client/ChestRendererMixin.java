/*
 * Takes over chest block-entity rendering in two cases before the vanilla renderer draws anything.
 * A chest flagged by the reality fracture renderer is not drawn by this renderer at all. While the
 * pocket horizon resource state is active, a chest is instead drawn from a baked model chosen by
 * its chest type, turned according to its facing, and emitted quad by quad through
 * renderModelQuads. In every other case, including a missing model, the vanilla render continues.
 */
package dev.dorrario.dreamshift.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonModelSwapper;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceState;
import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChestRenderer.class)
public abstract class ChestRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void dreamshift$suppressFracturingChest(
        BlockEntity blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource buffers,
        int packedLight,
        int packedOverlay,
        CallbackInfo ci
    ) {
        // Checked first, so fracture suppression wins even while the pocket horizon state is
        // active.
        if (blockEntity instanceof ChestBlockEntity chest && RealityFractureRenderer.shouldSuppressVanillaChest(chest)) {
            ci.cancel();
            return;
        }
        if (!PocketHorizonResourceState.isActive() || !(blockEntity instanceof ChestBlockEntity horizonChest)) {
            return;
        }
        // States without the facing or chest-type property fall back to NORTH and SINGLE, so a
        // non-standard chest state still gets a model lookup.
        BlockState state = horizonChest.m_58900_();
        Direction facing = state.m_61138_(ChestBlock.f_51478_)
            ? state.m_61143_(ChestBlock.f_51478_)
            : Direction.NORTH;
        ChestType chestType = state.m_61138_(ChestBlock.f_51479_)
            ? state.m_61143_(ChestBlock.f_51479_)
            : ChestType.SINGLE;
        BakedModel model = PocketHorizonModelSwapper.chestModel(chestType);
        // A null model returns without cancelling, so vanilla draws the chest instead of nothing
        // being drawn.
        if (model == null) {
            return;
        }
        // Cancellation comes only after a model is known to exist.
        ci.cancel();
        poseStack.m_85836_();
        // The facing-derived call is bracketed by matching +0.5 and -0.5 offsets on x and z and
        // uses the negated value taken from the facing's m_122424_().
        poseStack.m_85837_(0.5D, 0.0D, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122424_().m_122435_()));
        poseStack.m_85837_(-0.5D, 0.0D, -0.5D);
        VertexConsumer output = buffers.m_6299_(RenderType.m_110446_(InventoryMenu.f_39692_));
        // An overlay of 0 is replaced by OverlayTexture.f_118083_; any other value passes through,
        // so 5 stays 5.
        int overlay = packedOverlay == 0 ? OverlayTexture.f_118083_ : packedOverlay;
        renderModelQuads(model, state, output, poseStack, packedLight, overlay);
        poseStack.m_85849_();
    }

    /**
     * Emits every quad with tint (1, 1, 1) and the given light and overlay, using the pose taken
     * once before the loops. Between them the loops query the model once per Direction value and
     * once with a null direction, each query getting its own RandomSource from m_216335_(42L).
     */
    private static void renderModelQuads(
        BakedModel model,
        BlockState state,
        VertexConsumer output,
        PoseStack poseStack,
        int light,
        int overlay
    ) {
        PoseStack.Pose pose = poseStack.m_85850_();
        for (Direction direction : Direction.values()) {
            for (BakedQuad quad : model.m_213637_(state, direction, RandomSource.m_216335_(42L))) {
                output.m_85987_(pose, quad, 1.0F, 1.0F, 1.0F, light, overlay);
            }
        }
        for (BakedQuad quad : model.m_213637_(state, null, RandomSource.m_216335_(42L))) {
            output.m_85987_(pose, quad, 1.0F, 1.0F, 1.0F, light, overlay);
        }
    }
}
