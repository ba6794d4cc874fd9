// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws block entities. */
public class BlockEntityRenderDispatcher {
    /** Draws one block entity under the pose (nothing is drawn here). */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers) {
    }
}
