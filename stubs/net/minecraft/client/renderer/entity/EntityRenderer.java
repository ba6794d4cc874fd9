// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
    /** Shadow radius. */
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** Whether the entity is in view distance and its culling box in the frustum. */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.m_6783_(entity.m_20275_(camX, camY, camZ))) {
            return false;
        }
        return frustum.m_113029_(entity.m_6921_().m_82400_(0.5D));
    }

    /** Draws the entity; the base draws only a name tag (nothing is drawn here). */
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    /** Block light at the entity: none, since no light engine runs here. */
    protected int m_6086_(T entity, BlockPos pos) {
        // Always 0 here; the game gives 15 for a burning entity, else the level's block light.
        return 0;
    }

    /** Whether a name tag is drawn: a custom name set to be visible. */
    protected boolean m_6512_(T entity) {
        return entity.m_20151_() && entity.m_8077_();
    }

    public float shadowRadius() {
        return f_114477_;
    }
}
