/*
 * Draws client-side light effects around a rose block: a charge build-up with an enlarged,
 * full-bright copy of the rose, a camera-facing halo and a short star flash, plus jagged bolts
 * from the rose to a target. Callers register effects with startCharge, stopCharge and startZap.
 * tick advances their ages once per game tick and drops them on a dimension change or while the
 * transition mask is active. render reads the same static collections every frame and interpolates
 * with partialTick. Bolt shapes are built once from a seed, and each frame only reveals and fades
 * them.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static-only holder: every caller shares one charge map and one bolt list, which tick changes and
 * render reads.
 */
public final class DystopicUpbringEffectRenderer {
    private static final int HALO_SEGMENTS = 32;
    /**
     * The main bolt has BOLT_SEGMENTS + 1 points, and createBoltPaths attaches branches at indices
     * 4, 8 and 12, so this must stay above 12; branch start fractions are also derived from it.
     */
    private static final int BOLT_SEGMENTS = 16;
    /**
     * Charge age in ticks at which the star flash begins; package-private, like
     * starFlashIntensity.
     */
    static final int SCI_FI_50_DROP_TICK = 24;
    /**
     * With the drop tick of 24, the flash covers interpolated ages from 24 up to but not including
     * 33.
     */
    private static final float STAR_FLASH_FADE_TICKS = 9F;
    /**
     * One charge per player id; a second startCharge for the same id replaces the first and
     * restarts its age at zero.
     */
    private static final Map<UUID, ChargeEffect> CHARGES = new HashMap<>();
    /**
     * Bolts are unkeyed, so several can run at once; they leave only through tick or clear.
     */
    private static final List<BoltEffect> BOLTS = new ArrayList<>();

    private DystopicUpbringEffectRenderer() {
    }

    public static void startCharge(UUID chargingPlayerId, ResourceKey<Level> dimension, BlockPos rosePos, int durationTicks) {
        // durationTicks is raised to at least 1 so that render's age/duration ratio never divides
        // by zero.
        CHARGES.put(chargingPlayerId, new ChargeEffect(dimension, rosePos.m_7949_(), Math.max(1, durationTicks)));
    }

    public static void stopCharge(UUID chargingPlayerId) {
        CHARGES.remove(chargingPlayerId);
    }

    public static void startZap(
        ResourceKey<Level> dimension,
        Vec3 roseCenter,
        Vec3 target,
        long seed,
        int durationTicks
    ) {
        // The paths are generated here, once, so the shape stays fixed for the bolt's whole life.
        BOLTS.add(new BoltEffect(
            dimension,
            roseCenter,
            Math.max(1, durationTicks),
            createBoltPaths(roseCenter, target, seed)
        ));
    }

    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        // Effects are dropped, not paused, so anything started before a transition does not come
        // back after it.
        if (level == null || DreamshiftTransitionMaskState.isMaskActive()) {
            clear();
            return;
        }

        ResourceKey<Level> dimension = level.m_46472_();
        // Charges from another dimension are discarded rather than kept for a return.
        CHARGES.entrySet().removeIf(entry -> !entry.getValue().dimension.equals(dimension));
        for (ChargeEffect charge : CHARGES.values()) {
            // Age stops at durationTicks, so a finished charge stays drawn at full progress until
            // stopCharge or a dimension change removes it.
            charge.ageTicks = Math.min(charge.durationTicks, charge.ageTicks + 1);
        }

        // The increment sits after the dimension test, so only bolts in this dimension age. A bolt
        // is removed on the tick its age reaches durationTicks; with duration 1 it goes on the
        // first tick, so it is only ever drawn at age 0.
        BOLTS.removeIf(activeBolt -> !activeBolt.dimension.equals(dimension) || ++activeBolt.ageTicks >= activeBolt.durationTicks);
    }

    public static void render(PoseStack poseStack, Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        // Only the charge furthest along in the current dimension is drawn
        ChargeEffect activeCharge = null;
        for (ChargeEffect candidate : CHARGES.values()) {
            if (!level.m_46472_().equals(candidate.dimension)) {
                continue;
            }
            // Progress is compared as a fraction, so 10 of 20 ticks (0.5) beats 12 of 40 (0.3);
            // the test is strict, so a tie keeps whichever charge the map iteration reached first.
            if (activeCharge == null
                || (float) candidate.ageTicks / candidate.durationTicks > (float) activeCharge.ageTicks / activeCharge.durationTicks) {
                activeCharge = candidate;
            }
        }
        boolean renderCharge = activeCharge != null;
        boolean renderBolt = BOLTS.stream().anyMatch(activeBolt -> level.m_46472_().equals(activeBolt.dimension));
        // Returning here means frames with nothing to draw skip both the camera offset and every
        // render-state change.
        if (!renderCharge && !renderBolt) {
            return;
        }

        Vec3 cameraPos = camera.m_90583_();
        poseStack.m_85836_();
        // Vertices below are given in world coordinates, so they are offset by the negated camera
        // position.
        poseStack.m_85837_(-cameraPos.m_7096_(), -cameraPos.m_7098_(), -cameraPos.m_7094_());

        if (renderCharge) {
            // partialTick adds the fraction of the current tick so the glow grows smoothly between
            // ticks; for example, linear 0.25 eases to 0.156 and linear 0.5 stays at 0.5.
            float linearProgress = Mth.m_14036_((activeCharge.ageTicks + partialTick) / Math.max(1.0F, (float) activeCharge.durationTicks), 0.0F, 1.0F);
            // Smoothstep easing
            float progress = linearProgress * linearProgress * (3.0F - 2.0F * linearProgress);
            // The sine swings the pulse between 0.84 and 1.0.
            float pulse = 0.92F + 0.08F * Mth.m_14031_((activeCharge.ageTicks + partialTick) * 0.42F);
            // The 0.16 base keeps the glow visible from the first frame: zero progress gives 0.16
            // × pulse, and full progress gives 1.0 × pulse.
            float intensity = (0.16F + progress * 0.84F) * pulse;
            Vec3 roseCenter = Vec3.m_82512_(activeCharge.rosePos).m_82520_(0.0, 0.08, 0.0);
            // The rose is drawn before the halos so the additive halos land on top of it.
            renderFullBrightRose(poseStack, minecraft, level, activeCharge.rosePos, intensity);
            renderHalo(poseStack, camera, roseCenter, intensity);

            // The flash uses raw age, not eased progress, so it always starts at tick 24. Because
            // age stops at durationTicks, a charge shorter than 24 ticks never flashes. A duration
            // of 30 holds elapsed between 6 and 7, so the flash stays at about 0.11 down to 0.05.
            float starFlash = starFlashIntensity(activeCharge.ageTicks + partialTick);
            if (starFlash > 0.0F) {
                // At flash 1 the intensity is 2.6: the inner fan has radius 1.304 and alpha 390
                // clamped to 255, and the outer fan has radius 2.822 and alpha 161.
                renderHalo(poseStack, camera, roseCenter, 1.2F + starFlash * 1.4F);
                renderStarFlash(poseStack, camera, roseCenter, starFlash);
            }
        }

        if (renderBolt) {
            for (BoltEffect activeBolt : BOLTS) {
                if (!level.m_46472_().equals(activeBolt.dimension)) {
                    continue;
                }
                float time = activeBolt.ageTicks + partialTick;
                // The head starts 0.15 of the way along at time 0 and reaches the target at time
                // 3.4.
                float headProgress = Mth.m_14036_((time + 0.6F) / 4.0F, 0.0F, 1.0F);
                // Fading starts at max(4, durationTicks - 3) and lasts 3 ticks. Duration 10 fades
                // from tick 7 to zero at 10, the tick it is removed. A duration of 4 or less ends
                // before fading starts.
                float fade = 1.0F - Mth.m_14036_((time - Math.max(4.0F, activeBolt.durationTicks - 3.0F)) / 3.0F, 0.0F, 1.0F);
                // The 0.35 floor keeps the rose's halo lit while the bolt itself fades.
                renderHalo(poseStack, camera, activeBolt.start, Math.max(0.35F, fade));
                renderBolt(poseStack, cameraPos, activeBolt.paths, headProgress, fade);
            }
        }

        poseStack.m_85849_();
    }

    /**
     * tick also calls this when there is no level or the mask is active.
     */
    public static void clear() {
        CHARGES.clear();
        BOLTS.clear();
    }

    private static void renderFullBrightRose(PoseStack poseStack, Minecraft minecraft, ClientLevel level, BlockPos pos, float intensity) {
        BlockState state = level.m_8055_(pos);
        // Nothing is drawn for a position whose block fails these checks, such as one with the
        // INVISIBLE render shape.
        if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE) {
            return;
        }

        BlockRenderDispatcher dispatcher = minecraft.m_91289_();
        // Scale runs from 1.008 at intensity 0 to 1.02 at intensity 1, so the copy's faces sit
        // just outside the block's own. Scaling is done about the block centre: move to the
        // centre, scale, then move back half a block.
        float scale = 1.008F + intensity * 0.012F;
        poseStack.m_85836_();
        poseStack.m_85837_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_85837_(-0.5, -0.5, -0.5);
        // 15728880 is the packed full-bright light value
        dispatcher.m_110912_(
            state,
            poseStack,
            minecraft.m_91269_().m_110104_(),
            15728880,
            OverlayTexture.f_118083_
        );
        poseStack.m_85849_();
        minecraft.m_91269_().m_110104_().m_109911_();
    }

    private static void renderHalo(PoseStack poseStack, Camera camera, Vec3 center, float intensity) {
        Vector3f leftVector = camera.m_252775_();
        Vector3f upVector = camera.m_253028_();
        Vec3 left = new Vec3(leftVector.x(), leftVector.y(), leftVector.z());
        Vec3 up = new Vec3(upVector.x(), upVector.y(), upVector.z());
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // The depth test stays on so nearer geometry hides the glow, while depth writes are off so
        // the translucent layers do not hide each other. SRC_ALPHA, ONE blending adds colour, so
        // overlaps brighten. Culling is off so triangles show whatever their winding.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Two fans share one batch. At intensity 1 the inner disc has radius 0.76 and centre alpha
        // 150, and the outer disc has radius 1.67 and alpha 62.
        radialFan(buffer, matrix, center, left, up, 0.42 + intensity * 0.34, 150.0F * intensity);
        radialFan(buffer, matrix, center, left, up, 0.95 + intensity * 0.72, 62.0F * intensity);
        BufferUploader.m_231202_(buffer.m_231175_());

        // Puts back the blend, cull and depth-write settings changed above, so later rendering is
        // not additive.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    private static void radialFan(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 center,
        Vec3 left,
        Vec3 up,
        double radius,
        float centerAlpha
    ) {
        // Intensities above 1.7 saturate the inner fan, since 150 × 1.7 = 255.
        int alpha = Mth.m_14045_(Math.round(centerAlpha), 0, 255);
        // Each of the 32 segments is its own triangle from the centre to two neighbouring rim
        // points; neighbours share rim points, so the disc has no gaps.
        for (int index = 0; index < HALO_SEGMENTS; index++) {
            double angleA = Math.PI * 2.0 * index / HALO_SEGMENTS;
            double angleB = Math.PI * 2.0 * (index + 1) / HALO_SEGMENTS;
            // Rim points lie in the plane spanned by the two camera vectors, so the disc always
            // faces the view.
            Vec3 a = center
                .m_82549_(left.m_82490_(Math.cos(angleA) * radius))
                .m_82549_(up.m_82490_(Math.sin(angleA) * radius));
            Vec3 b = center
                .m_82549_(left.m_82490_(Math.cos(angleB) * radius))
                .m_82549_(up.m_82490_(Math.sin(angleB) * radius));
            // Opaque center fading to transparent rim
            colorVertex(buffer, matrix, center, 255, 239, 174, alpha);
            // Rim alpha is 0, so each triangle fades from the centre's alpha and pale colour to a
            // transparent, deeper yellow edge.
            colorVertex(buffer, matrix, a, 255, 225, 128, 0);
            colorVertex(buffer, matrix, b, 255, 225, 128, 0);
        }
    }

    private static void renderStarFlash(PoseStack poseStack, Camera camera, Vec3 center, float intensity) {
        Vector3f leftVector = camera.m_252775_();
        Vector3f upVector = camera.m_253028_();
        // Normalizing here makes the diagonals unit length, so spike lengths and widths come out
        // in exact blocks.
        Vec3 left = new Vec3(leftVector.x(), leftVector.y(), leftVector.z()).m_82541_();
        Vec3 up = new Vec3(upVector.x(), upVector.y(), upVector.z()).m_82541_();
        // diagonalA and diagonalB lie halfway between the axes and are perpendicular to each
        // other, giving the four shorter spikes.
        Vec3 diagonalA = left.m_82549_(up).m_82541_();
        Vec3 diagonalB = up.m_82546_(left).m_82541_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // Alpha and both spike lengths scale with intensity: at 1 they are 255, 2.8 and 1.55, and
        // all shrink to 0 as the flash ends.
        int alpha = Mth.m_14045_(Math.round(255.0F * intensity), 0, 255);
        double primaryLength = 2.8 * intensity;
        double diagonalLength = 1.55 * intensity;
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Each spike pairs a direction with the axis that sets its width: 0.16 either side for the
        // four long spikes, 0.1 for the diagonals.
        starSpike(buffer, matrix, center, up, left, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, up.m_82490_(-1.0), left, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, left, up, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, left.m_82490_(-1.0), up, primaryLength, 0.16, alpha);
        starSpike(buffer, matrix, center, diagonalA, diagonalB, diagonalLength, 0.1, alpha);
        starSpike(buffer, matrix, center, diagonalA.m_82490_(-1.0), diagonalB, diagonalLength, 0.1, alpha);
        starSpike(buffer, matrix, center, diagonalB, diagonalA, diagonalLength, 0.1, alpha);
        starSpike(buffer, matrix, center, diagonalB.m_82490_(-1.0), diagonalA, diagonalLength, 0.1, alpha);
        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    private static void starSpike(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 center,
        Vec3 direction,
        Vec3 perpendicular,
        double length,
        double width,
        int alpha
    ) {
        // The spike is a kite, widest at 8% of its length. For length 2.8 the shoulder is 0.224
        // out, and the kite is 0.32 wide there.
        Vec3 shoulder = center.m_82549_(direction.m_82490_(length * 0.08));
        Vec3 sideA = shoulder.m_82549_(perpendicular.m_82490_(width));
        Vec3 sideB = shoulder.m_82549_(perpendicular.m_82490_(-width));
        Vec3 tip = center.m_82549_(direction.m_82490_(length));

        // Two triangles share the centre-to-tip edge. Sides get half alpha by integer division
        // (255 gives 127), and the tip gets 0, so the spike fades to a point.
        colorVertex(buffer, matrix, center, 255, 252, 224, alpha);
        colorVertex(buffer, matrix, sideA, 255, 239, 174, alpha / 2);
        colorVertex(buffer, matrix, tip, 255, 225, 128, 0);
        colorVertex(buffer, matrix, center, 255, 252, 224, alpha);
        colorVertex(buffer, matrix, tip, 255, 225, 128, 0);
        colorVertex(buffer, matrix, sideB, 255, 239, 174, alpha / 2);
    }

    static float starFlashIntensity(float ageTicks) {
        // Worked values: age 24 gives 1.0; age 28.5 gives elapsed 4.5, fade 0.5, result 0.25; age
        // 33 onward gives 0. Squaring makes the drop steep at first.
        float elapsed = ageTicks - SCI_FI_50_DROP_TICK;
        if (elapsed < 0.0F || elapsed >= STAR_FLASH_FADE_TICKS) {
            return 0.0F;
        }
        float fade = 1.0F - elapsed / STAR_FLASH_FADE_TICKS;
        return fade * fade;
    }

    private static void renderBolt(PoseStack poseStack, Vec3 cameraPos, List<BoltPath> paths, float progress, float fade) {
        // A fully faded bolt emits nothing and changes no render state.
        if (fade <= 0.0F) {
            return;
        }

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // All paths of the bolt go into one buffer and one upload.
        for (BoltPath path : paths) {
            // Branch paths begin when the head passes 0.25, 0.5 and 0.75, and the rest of the
            // range is rescaled. With the head at 0.5, the first branch is at (0.5 - 0.25) / 0.75
            // = 0.33 and the second at 0, which is skipped. The divisor is at least 0.25, and
            // every path reaches 1 when the head does.
            float localProgress = Mth.m_14036_((progress - path.startProgress) / (1.0F - path.startProgress), 0.0F, 1.0F);
            if (localProgress <= 0.0F) {
                continue;
            }
            // Wide glow pass, then thin bright core
            renderBoltPath(buffer, matrix, cameraPos, path.points, localProgress, 0.095, 122, 185, 255, Math.round(120.0F * fade));
            // The thin near-white core follows the wide blue glow; with additive blending the
            // overlap forms a brighter centre line.
            renderBoltPath(buffer, matrix, cameraPos, path.points, localProgress, 0.026, 244, 251, 255, Math.round(255.0F * fade));
        }
        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }

    private static void renderBoltPath(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 cameraPos,
        List<Vec3> points,
        float progress,
        double width,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        // Progress is mapped onto the segment count. On the 17-point main path, 0.53 gives 8.48:
        // eight whole segments plus 48% of the ninth. Progress 1 gives all 16 with no partial
        // piece.
        float scaled = progress * (points.size() - 1);
        // The min keeps the whole-segment count within the list, so the segment loop never reads
        // past the last point.
        int wholeSegments = Math.min(points.size() - 1, Mth.m_14143_(scaled));
        for (int index = 0; index < wholeSegments; index++) {
            boltQuad(buffer, matrix, cameraPos, points.get(index), points.get(index + 1), width, red, green, blue, alpha);
        }
        if (wholeSegments < points.size() - 1) {
            float remainder = scaled - wholeSegments;
            // A zero remainder is skipped, so no zero-length quad is emitted for it.
            if (remainder > 0.0F) {
                Vec3 start = points.get(wholeSegments);
                Vec3 end = start.m_165921_(points.get(wholeSegments + 1), remainder);
                boltQuad(buffer, matrix, cameraPos, start, end, width, red, green, blue, alpha);
            }
        }
    }

    private static void boltQuad(
        BufferBuilder buffer,
        Matrix4f matrix,
        Vec3 cameraPos,
        Vec3 start,
        Vec3 end,
        double width,
        int red,
        int green,
        int blue,
        int alpha
    ) {
        Vec3 direction = end.m_82546_(start);
        // Segments with squared length under 1e-6 have no usable direction, so they are skipped.
        if (direction.m_82556_() < 1.0E-6) {
            return;
        }

        // Orient the quad to face the camera
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5);
        // side is meant to be perpendicular to both the segment and the line to the camera, so the
        // ribbon is seen face-on.
        Vec3 side = direction.m_82537_(cameraPos.m_82546_(midpoint));
        // When the camera lies along the segment, world up is tried instead; if the segment is
        // vertical too, the x axis is used.
        if (side.m_82556_() < 1.0E-6) {
            side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        if (side.m_82556_() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        // width is a half-width, so the quad spans 2 × width: 0.19 blocks for the glow and 0.052
        // for the core.
        side = side.m_82541_().m_82490_(width);

        Vec3 a = start.m_82546_(side);
        Vec3 b = start.m_82549_(side);
        Vec3 c = end.m_82549_(side);
        Vec3 d = end.m_82546_(side);
        // Triangles a-b-c and a-c-d together cover the quad.
        colorVertex(buffer, matrix, a, red, green, blue, alpha);
        colorVertex(buffer, matrix, b, red, green, blue, alpha);
        colorVertex(buffer, matrix, c, red, green, blue, alpha);
        colorVertex(buffer, matrix, a, red, green, blue, alpha);
        colorVertex(buffer, matrix, c, red, green, blue, alpha);
        colorVertex(buffer, matrix, d, red, green, blue, alpha);
    }

    private static List<BoltPath> createBoltPaths(Vec3 start, Vec3 end, long seed) {
        // Every random draw comes from this one seeded generator in a fixed order, so the same
        // seed and endpoints rebuild the same bolt. Adding or reordering a draw changes every
        // value after it.
        Random random = new Random(seed);
        Vec3 axis = end.m_82546_(start);
        // The 0.001 floor keeps the division below finite when start and target coincide.
        double distance = Math.max(0.001, axis.m_82553_());
        Vec3 forward = axis.m_82490_(1.0 / distance);
        // The reference swaps to the x axis when forward is within about 28 degrees of vertical
        // (|y| ≥ 0.88), so its cross product with forward stays well away from zero.
        Vec3 reference = Math.abs(forward.m_7098_()) < 0.88 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 right = forward.m_82537_(reference).m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        // Jitter grows with length: 4 blocks gives 0.34, and the 0.78 cap is reached at 12 blocks.
        double amplitude = Math.min(0.78, 0.12 + distance * 0.055);

        List<Vec3> main = new ArrayList<>(BOLT_SEGMENTS + 1);
        for (int index = 0; index <= BOLT_SEGMENTS; index++) {
            double progress = index / (double) BOLT_SEGMENTS;
            Vec3 point = start.m_82549_(axis.m_82490_(progress));
            // The endpoints get no jitter, so the bolt starts exactly at roseCenter and ends
            // exactly at target.
            if (index > 0 && index < BOLT_SEGMENTS) {
                // Jitter tapers to zero at both ends
                double envelope = Math.sin(Math.PI * progress);
                point = point
                    .m_82549_(right.m_82490_((random.nextDouble() * 2.0 - 1.0) * amplitude * envelope))
                    .m_82549_(up.m_82490_((random.nextDouble() * 2.0 - 1.0) * amplitude * envelope));
            }
            main.add(point);
        }

        List<BoltPath> paths = new ArrayList<>();
        paths.add(new BoltPath(main, 0.0F));
        // Branch roots are main points 4, 8 and 12, giving start fractions 0.25, 0.5 and 0.75, so
        // each branch grows only once the head passes its root.
        for (int branchIndex : new int[]{4, 8, 12}) {
            Vec3 branchStart = main.get(branchIndex);
            double side = random.nextBoolean() ? 1.0 : -1.0;
            // A branch end lies 5 to 9% of the distance further on, 0.35 to 0.77 blocks to one
            // randomly chosen side, and within 0.38 blocks up or down.
            Vec3 branchEnd = branchStart
                .m_82549_(forward.m_82490_(distance * (0.05 + random.nextDouble() * 0.04)))
                .m_82549_(right.m_82490_(side * (0.35 + random.nextDouble() * 0.42)))
                .m_82549_(up.m_82490_((random.nextDouble() * 2.0 - 1.0) * 0.38));
            List<Vec3> branch = new ArrayList<>(4);
            branch.add(branchStart);
            for (int pointIndex = 1; pointIndex <= 3; pointIndex++) {
                double progress = pointIndex / 3.0;
                Vec3 point = branchStart.m_165921_(branchEnd, progress);
                // Only the two middle branch points get jitter of up to 0.16 blocks; the end point
                // stays where it was placed.
                if (pointIndex < 3) {
                    point = point
                        .m_82549_(right.m_82490_((random.nextDouble() * 2.0 - 1.0) * 0.16))
                        .m_82549_(up.m_82490_((random.nextDouble() * 2.0 - 1.0) * 0.16));
                }
                branch.add(point);
            }
            paths.add(new BoltPath(branch, branchIndex / (float) BOLT_SEGMENTS));
        }
        // The unmodifiable copy keeps the stored paths from being changed after the bolt is
        // created.
        return List.copyOf(paths);
    }

    /**
     * Alpha is clamped here but colour channels are not, so callers must pass red, green and blue
     * within 0 to 255.
     */
    private static void colorVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, int red, int green, int blue, int alpha) {
        buffer
            .m_252986_(matrix, (float) position.m_7096_(), (float) position.m_7098_(), (float) position.m_7094_())
            .m_6122_(red, green, blue, Mth.m_14045_(alpha, 0, 255))
            .m_5752_();
    }

    private static final class ChargeEffect {
        private final ResourceKey<Level> dimension;
        private final BlockPos rosePos;
        private final int durationTicks;
        /**
         * The only field that changes, advanced by tick and capped at durationTicks.
         */
        private int ageTicks;

        private ChargeEffect(ResourceKey<Level> dimension, BlockPos rosePos, int durationTicks) {
            this.dimension = dimension;
            this.rosePos = rosePos;
            this.durationTicks = durationTicks;
        }
    }

    private static final class BoltEffect {
        private final ResourceKey<Level> dimension;
        /**
         * The rose centre passed to startZap; the bolt's halo is drawn here.
         */
        private final Vec3 start;
        private final int durationTicks;
        private final List<BoltPath> paths;
        /**
         * Advanced by tick; the bolt is removed once this reaches durationTicks.
         */
        private int ageTicks;

        private BoltEffect(ResourceKey<Level> dimension, Vec3 start, int durationTicks, List<BoltPath> paths) {
            this.dimension = dimension;
            this.start = start;
            this.durationTicks = durationTicks;
            this.paths = paths;
        }
    }

    /**
     * startProgress is the head fraction of the main bolt at which this path begins growing; it is
     * 0 for the main path.
     */
    private record BoltPath(List<Vec3> points, float startProgress) {
    }
}
