/*
 * Builds the leg geometry for each frame in the entity's local space, from the origin to the
 * entity's end offset. Six centre points run along that offset, pushed sideways by two sine curves
 * whose direction is set by the entity id, so each leg keeps a stable and distinct bend. A ring of
 * seven points is placed around each centre, using a radius that tapers between the start and end
 * widths and swells at the knots. Two caps and the side faces between rings are drawn as opaque
 * black triangles, straight into an immediate buffer with blending on and back-face culling off.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the ceiling leg as a bent, tapered tube with bulging knots, built
 * from flat-coloured position+color triangles rather than a textured box.
 */
public final class DreamspaceCeilingLegRenderer extends EntityRenderer<DreamspaceCeilingLegEntity> {
    /**
     * Six centres and seven sides give 7 + 5 * 7 * 2 + 7 = 84 triangles, or 252 vertices, per leg.
     */
    private static final int PATH_STEPS = 5;
    private static final int RING_SIDES = 7;
    private static final float MAX_BEND = 0.42F;
    private static final float JOINT_BULGE = 0.45F;

    public DreamspaceCeilingLegRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public boolean m_5523_(DreamspaceCeilingLegEntity entity, Frustum culler,
            double camX, double camY, double camZ) {
        // Visible if either the base test or the entity's culling box passes.
        if (super.m_5523_(entity, culler, camX, camY, camZ)) {
            return true;
        }
        // Fall back to the entity's culling box.
        return culler.m_113029_(entity.m_6921_());
    }

    @Override
    public void m_7392_(DreamspaceCeilingLegEntity entity, float yaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Vec3 offset = entity.getEndOffset();
        float length = (float) offset.m_82553_();
        // Offsets of 0.01 or less are skipped, which also keeps the division below away from zero.
        if (length <= 0.01F) {
            return;
        }
        Vec3 direction = offset.m_82490_(1.0D / length);

        poseStack.m_85836_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off, both faces of every triangle show, whatever the winding; culling and
        // blending are restored after the draw.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // The format must match vertex(): a position and a colour for each vertex, with every
        // three vertices forming one triangle.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        emitTaperedLeg(buffer, matrix, direction, length,
                entity.getStartWidth(), entity.getEndWidth(), entity.m_19879_());

        // The geometry is ended and drawn at once instead of going through the supplied buffer
        // source, so packedLight does not affect it.
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Emits the leg as a start cap, a run of ring segments along the bent path,
     * and an end cap.
     */
    private static void emitTaperedLeg(BufferBuilder buffer, Matrix4f matrix,
            Vec3 direction, float length, float startWidth, float endWidth, int entityId) {
        // A nearly vertical leg would make the cross product with the Y axis close to zero, so the
        // X axis is used instead.
        Vec3 reference = Math.abs(direction.m_7098_()) > 0.95D
                ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 lateral1 = direction.m_82537_(reference).m_82541_();
        // Two unit vectors at right angles to the leg and to each other, which span every ring and
        // bend.
        Vec3 lateral2 = direction.m_82537_(lateral1).m_82541_();
        // Alpha for every vertex; combined with the colour 0, 0, 0 this gives opaque black.
        int climb = 255;

        Vec3[] centers = new Vec3[PATH_STEPS + 1];
        float[] radii = new float[PATH_STEPS + 1];
        // Multiplying the id by the golden-ratio fraction spreads the phases of consecutive ids
        // around the circle.
        double phase = (entityId * 0.61803398875D) % (Math.PI * 2.0D);
        // The bend grows by 0.045 for each unit of length: a length of 5 gives 0.225, while a
        // length of 20 would give 0.9 and is capped at 0.42.
        double bend = Math.min(MAX_BEND, length * 0.045F);
        Vec3 bendAxis = lateral1.m_82490_(Math.cos(phase)).m_82549_(lateral2.m_82490_(Math.sin(phase)));
        Vec3 bendAxis2 = lateral1.m_82490_(-Math.sin(phase * 0.7D)).m_82549_(lateral2.m_82490_(Math.cos(phase * 0.7D)));

        for (int step = 0; step <= PATH_STEPS; step++) {
            float progress = step / (float) PATH_STEPS;
            // Radius is half the width, interpolated linearly from start to end.
            double width = Mth.m_14179_(progress, startWidth, endWidth) * 0.5D;
            // Knots bulge at both ends and the middle; the path bends along sine curves.
            double knot = jointWeight(progress) * width * JOINT_BULGE;
            double swell = Math.sin(progress * Math.PI);
            double wave = Math.sin(progress * Math.PI * 2.0D);
            // swell and wave are both zero at progress 0 and 1, so the path starts at the origin
            // and ends at the offset while bowing in between.
            centers[step] = direction.m_82490_(length * progress)
                    .m_82549_(bendAxis.m_82490_(swell * bend))
                    .m_82549_(bendAxis2.m_82490_(wave * bend * 0.35D));
            // With a start width of 1 the radius at step 0 is 0.5 + 1 * 0.5 * 0.45 = 0.725; at
            // progress 0.2 the knot weight is about 0.107.
            radii[step] = (float) (width + knot);
        }

        Vec3[][] rings = new Vec3[PATH_STEPS + 1][RING_SIDES];
        for (int step = 0; step <= PATH_STEPS; step++) {
            // Each ring is rotated 0.53 radians more than the last, so the side edges spiral along
            // the leg.
            double twist = phase + step * 0.53D;
            for (int side = 0; side < RING_SIDES; side++) {
                double angle = twist + Math.PI * 2.0D * side / RING_SIDES;
                Vec3 normal = lateral1.m_82490_(Math.cos(angle)).m_82549_(lateral2.m_82490_(Math.sin(angle)));
                rings[step][side] = centers[step].m_82549_(normal.m_82490_(radii[step]));
            }
        }

        // The start cap uses the opposite winding from the end cap.
        cap(buffer, matrix, centers[0], rings[0], true, climb);
        for (int step = 0; step < PATH_STEPS; step++) {
            for (int side = 0; side < RING_SIDES; side++) {
                // Wrapping to 0 closes the tube between the last side and the first.
                int next = (side + 1) % RING_SIDES;
                quad(buffer, matrix, rings[step][side], rings[step][next],
                        rings[step + 1][next], rings[step + 1][side], climb);
            }
        }
        cap(buffer, matrix, centers[PATH_STEPS], rings[PATH_STEPS], false, climb);
    }

    private static double jointWeight(float progress) {
        // Each term equals 1 at its knot (progress 0, 0.5 or 1), and the high powers make it fall
        // off quickly, so knots stay short.
        double start = Math.pow(1.0D - progress, 10.0D);
        double middle = Math.pow(Math.sin(progress * Math.PI), 8.0D);
        double end = Math.pow(progress, 10.0D);
        return Math.max(Math.max(start, middle), end);
    }

    private static void cap(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
            Vec3[] ring, boolean towardStart, int climb) {
        for (int side = 0; side < RING_SIDES; side++) {
            int next = (side + 1) % RING_SIDES;
            if (towardStart) {
                triangle(buffer, matrix, center, ring[next], ring[side], climb);
            } else {
                triangle(buffer, matrix, center, ring[side], ring[next], climb);
            }
        }
    }

    private static void quad(BufferBuilder buffer, Matrix4f matrix,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int climb) {
        // Splits the quad a-b-c-d along the a-c diagonal into two triangles with the same winding.
        triangle(buffer, matrix, a, b, c, climb);
        triangle(buffer, matrix, a, c, d, climb);
    }

    private static void triangle(BufferBuilder buffer, Matrix4f matrix,
            Vec3 a, Vec3 b, Vec3 c, int climb) {
        vertex(buffer, matrix, a, climb);
        vertex(buffer, matrix, b, climb);
        vertex(buffer, matrix, c, climb);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, int climb) {
        // Each position goes through the pose matrix and gets colour 0, 0, 0 with alpha climb
        // before the vertex is ended.
        buffer.m_252986_(matrix, (float) pos.m_7096_(), (float) pos.m_7098_(), (float) pos.m_7094_())
                .m_6122_(0, 0, 0, climb).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(DreamspaceCeilingLegEntity entity) {
        return new ResourceLocation("minecraft", "textures/misc/white.png");
    }

    @Override
    protected int m_6086_(DreamspaceCeilingLegEntity entity, BlockPos pos) {
        return 15728880;
    }
}
