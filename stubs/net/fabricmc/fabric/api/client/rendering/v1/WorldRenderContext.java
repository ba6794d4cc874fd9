// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

/** What a world-render callback is handed: the pose stack, the camera and the partial tick. */
public interface WorldRenderContext {
    PoseStack matrixStack();

    Camera camera();

    float tickDelta();
}
