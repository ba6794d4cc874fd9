/*
 * Runs a short client-side effect in which one chest seems to shake apart. start captures the
 * chest, a horizontal direction from the player's eyes to it, and a random set of fragments. tick
 * ages the effect and ends it early when the level changes, the transition mask turns on or the
 * chest disappears. render draws a jittering copy of the chest plus fragments flying off it. While
 * the effect runs, the two shouldSuppress checks return true for the captured chest so its usual
 * drawing can be skipped. All state is static, so one chest fractures at a time and each start
 * first clears the previous one.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class RealityFractureRenderer {
    private static final ResourceLocation CHEST_TEXTURE = new ResourceLocation("minecraft", "textures/entity/chest/normal.png");
    /**
     * Ticks over which progress ramps from 0 to 1; fragment timing and the squared intensity both
     * follow this ramp.
     */
    private static final int ESCALATION_TICKS = 40;
    /**
     * tick clears the effect when ageTicks reaches this, so the effect holds at full progress for
     * its last 15 ticks (40 to 55).
     */
    private static final int MAX_TICKS = 55;
    /**
     * Each fragment is picked as a dark void fragment (about 30%) and as converging along the
     * floor (about 34%), with the two choices made independently.
     */
    private static final int FRAGMENT_COUNT = 210;

    private static final List<Fragment> FRAGMENTS = new ArrayList<>();
    /**
     * A null chestPos means no effect is active; these two fields are volatile because the
     * suppression checks read them.
     */
    private static volatile ClientLevel capturedLevel;
    private static volatile BlockPos chestPos;
    /**
     * Set in start together with tearForward and tearRight; createFragments reads all three, so it
     * must run after them.
     */
    private static Vec3 chestCenter = Vec3.f_82478_;
    private static Vec3 tearForward = Vec3.f_82478_;
    private static Vec3 tearRight = Vec3.f_82478_;
    private static int ageTicks;
    /**
     * True only while renderUnstableChest draws the chest, so that one draw passes the suppression
     * checks.
     */
    private static volatile boolean renderingReplacement;

    private RealityFractureRenderer() {
    }

    public static void start(Minecraft minecraft, BlockPos sourcePos) {
        // Starts only for a chest block entity at sourcePos when a level and a player exist;
        // otherwise any effect already running is left as it is.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || !(minecraft.f_91073_.m_7702_(sourcePos) instanceof ChestBlockEntity)) {
            return;
        }

        // Clearing first rebuilds the previous chest's section, so that chest renders normally
        // again before the new one is captured.
        clear();
        capturedLevel = minecraft.f_91073_;
        chestPos = sourcePos.m_7949_();
        // The aim point is the block centre raised by 0.12.
        chestCenter = Vec3.m_82512_(sourcePos).m_82520_(0.0, 0.12, 0.0);
        // The chest's section is rebuilt so that the suppression check now applies to its model.
        markOptimizedRendererSectionDirty(minecraft, chestPos);

        // Despite its name, this vector points from the player's eyes to the chest; its Y part is
        // dropped to give a horizontal tear direction.
        Vec3 toPlayer = chestCenter.m_82546_(minecraft.f_91074_.m_146892_());
        tearForward = new Vec3(toPlayer.f_82479_, 0.0, toPlayer.f_82481_);
        // With the player almost straight above or below, the horizontal part is near zero and
        // can't be normalized, so +Z is used.
        if (tearForward.m_82556_() < 0.001) {
            tearForward = new Vec3(0.0, 0.0, 1.0);
        } else {
            tearForward = tearForward.m_82541_();
        }
        // Turning (x, z) into (z, -x) gives the horizontal perpendicular; for example forward
        // (0,0,1) gives right (1,0,0).
        tearRight = new Vec3(tearForward.f_82481_, 0.0, -tearForward.f_82479_);
        createFragments(minecraft.f_91074_.m_217043_());
    }

    public static void tick(Minecraft minecraft) {
        if (chestPos == null) {
            return;
        }

        // ageTicks is incremented only when the level, mask and chest checks before it all pass,
        // so a cleared effect never counts on.
        if (minecraft.f_91073_ != capturedLevel || DreamshiftTransitionMaskState.isMaskActive() || !(capturedLevel.m_7702_(chestPos) instanceof ChestBlockEntity) || ++ageTicks >= MAX_TICKS) {
            clear();
        }
    }

    public static boolean shouldSuppressVanillaChest(ChestBlockEntity chest) {
        // Matches by level and position, and returns false during the replacement draw so the
        // jittered chest still shows.
        return !renderingReplacement && chestPos != null && chest.m_58904_() == capturedLevel && chest.m_58899_().equals(chestPos);
    }

    public static boolean shouldSuppressOptimizedChestModel(BlockPos pos) {
        // Reading the volatile field once keeps a concurrent clear from nulling it between the
        // null check and equals.
        BlockPos activeChestPos = chestPos;
        return !renderingReplacement && activeChestPos != null && activeChestPos.equals(pos);
    }

    public static void render(PoseStack poseStack, Camera camera, float partialTick) {
        if (chestPos == null || capturedLevel == null || !(capturedLevel.m_7702_(chestPos) instanceof ChestBlockEntity chest)) {
            return;
        }

        // Example: ageTicks 20 with partialTick 0 gives progress 0.5 and intensity 0.25, so the
        // motion starts gently and grows fast near the end of the ramp.
        float progress = Mth.m_14036_((ageTicks + partialTick) / ESCALATION_TICKS, 0.0F, 1.0F);
        float intensity = progress * progress;
        Vec3 cameraPos = camera.m_90583_();

        poseStack.m_85836_();
        // Shifting by minus the camera position lets every helper below work in world coordinates.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        renderUnstableChest(poseStack, chest, partialTick, intensity);
        renderChestFragments(poseStack, progress, intensity);
        renderVoidFragments(poseStack, progress, intensity);
        poseStack.m_85849_();
    }

    private static void renderUnstableChest(PoseStack poseStack, ChestBlockEntity chest, float partialTime, float intensity) {
        Minecraft minecraft = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        BlockEntityRenderDispatcher dispatcher = minecraft.m_167982_();
        float time = ageTicks + partialTime;
        // Jitter amplitude runs from 0.004 up to 0.109 blocks at full intensity; two sine
        // frequencies on X make the shake less regular.
        double jitter = 0.004 + intensity * 0.105;
        double xJitter = Math.sin(time * 5.73) * jitter + Math.sin(time * 12.91) * jitter * 0.35;
        double yJitter = Math.cos(time * 7.11) * jitter * 0.7;
        double zJitter = Math.sin(time * 8.47 + 1.7) * jitter;
        // The constant converts degrees to radians, so the tilt peaks at about 8 degrees at full
        // intensity.
        float rotation = (float) (Math.sin(time * 6.31) * intensity * 0.01745329238474369 * 8.0);
        // Scale swings by up to about ±0.073, and the Y axis gets 70% of that swing.
        float scalePulse = 1.0F + (float) Math.sin(time * 7.9) * intensity * 0.055F + (float) Math.sin(time * 17.3) * intensity * 0.018F;

        poseStack.m_85836_();
        poseStack.m_252880_(chestPos.m_123341_(), chestPos.m_123342_(), chestPos.m_123343_());
        // Moving to the block centre, transforming, then moving back by 0.5 makes the rotation and
        // scale pivot on the middle of the chest.
        poseStack.m_85837_(0.5 + xJitter, 0.5 + yJitter, 0.5 + zJitter);
        poseStack.m_252781_(new Quaternionf().rotationXYZ(rotation * 0.45F, rotation, -rotation * 0.7F));
        poseStack.m_85841_(scalePulse, 1.0F + (scalePulse - 1.0F) * 0.7F, scalePulse);
        poseStack.m_85837_(-0.5, -0.5, -0.5);
        // The flag is reset in finally, so an exception during the draw can't leave the
        // suppression checks switched off.
        renderingReplacement = true;
        try {
            dispatcher.<ChestBlockEntity>m_112267_(chest, partialTime, poseStack, buffers);
        } finally {
            renderingReplacement = false;
        }
        poseStack.m_85849_();

        buffers.m_109911_();
    }

    private static void renderChestFragments(PoseStack poseStack, float progress, float intensity) {
        Minecraft minecraft = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(CHEST_TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        int light = 15728880;

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);

        for (Fragment fragment : FRAGMENTS) {
            // A fragment's own progress starts once overall progress passes its delay and reaches
            // 1 along with it. For example, delay 0.5 at progress 0.75 gives 0.5, which eases to
            // 0.875. Delay stays below 0.55, so the divisor never drops under 0.45.
            float local = Mth.m_14036_((progress - fragment.delay) / (1.0F - fragment.delay), 0.0F, 1.0F);
            if (local <= 0.0F || fragment.voidFragment) {
                continue;
            }

            float travel = easeOutCubic(local);
            Vec3 position = fragment.start.m_82549_(fragment.travel.m_82490_(travel));
            // Width grows from 0.7x to 1.5x as intensity rises, and length stretches from 0.35x to
            // 3.05x as the fragment travels.
            float width = fragment.width * (0.7F + intensity * 0.8F);
            float length = fragment.length * (0.35F + travel * 2.7F);
            Vec3 side = tearRight.m_82490_(width);
            Vec3 stretch = fragment.travel.m_82541_().m_82490_(length);
            // The quad spans twice the width across tearRight and extends along the fragment's
            // travel direction.
            emitTexturedQuad(consumer, pose, normal, position, side, stretch, fragment, light);
        }

        buffers.m_109912_(RenderType.m_110458_(CHEST_TEXTURE));
    }

    private static void renderVoidFragments(PoseStack poseStack, float progress, float intensity) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so these quads show from both sides, whatever their winding.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // The buffer is in triangle mode, so each fragment adds two triangles through quad.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (Fragment fragment : FRAGMENTS) {
            if (!fragment.voidFragment) {
                continue;
            }

            float local = Mth.m_14036_((progress - fragment.delay) / (1.0F - fragment.delay), 0.0F, 1.0F);
            if (local <= 0.0F) {
                continue;
            }

            float travel = easeOutCubic(local);
            Vec3 position = fragment.start.m_82549_(fragment.travel.m_82490_(travel));
            Vec3 side = tearRight.m_82490_(fragment.width * (1.0F + intensity));
            Vec3 stretch = fragment.travel.m_82541_().m_82490_(fragment.length * (0.5F + travel * 3.2F));
            // Black quads whose alpha rises with the fragment's own progress, from 0 up to 220.
            quad(
                    buffer,
                    matrix,
                    position.m_82546_(side),
                    position.m_82549_(side),
                    position.m_82549_(side).m_82549_(stretch),
                    position.m_82546_(side).m_82549_(stretch),
                    (int) (220.0F * local)
            );
        }
        // All void fragments are drawn in one upload, after which culling and blending are
        // restored.
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void createFragments(RandomSource random) {
        FRAGMENTS.clear();
        for (int i = 0; i < FRAGMENT_COUNT; i++) {
            // Kind, path and size come from the player's random source, so each start gives a new
            // pattern.
            boolean voidFragment = random.m_188501_() >= 0.70F;
            boolean converging = random.m_188501_() < 0.34F;
            Vec3 start;
            Vec3 travel;

            // Converging fragments start on the floor, 0.65 to 2.75 blocks to one side of the
            // chest, and slide into a small area around its centre at a fixed height just above
            // the block's base.
            if (converging) {
                double side = random.m_188499_() ? 1.0 : -1.0;
                double lateralDistance = 0.65 + random.m_188500_() * 2.1;
                double forwardOffset = (random.m_188500_() - 0.5) * 0.9;
                double floorY = chestPos.m_123342_() + 0.012 + random.m_188500_() * 0.008;
                start = chestCenter
                        .m_82549_(tearRight.m_82490_(side * lateralDistance))
                        .m_82549_(tearForward.m_82490_(forwardOffset))
                        .m_193103_(Direction.Axis.Y, floorY);
                Vec3 target = chestCenter
                        .m_82549_(tearRight.m_82490_((random.m_188500_() - 0.5) * 0.35))
                        .m_82549_(tearForward.m_82490_((random.m_188500_() - 0.5) * 0.3))
                        .m_193103_(Direction.Axis.Y, floorY);
                travel = target.m_82546_(start);
            } else {
                // The others start inside a box of about 0.88 by 0.76 by 0.88 around the chest
                // centre. They fly up by 0.45 to 2.8 blocks, drift sideways by up to 38% of that,
                // and move forward by 0.10 plus up to 34% of it.
                double sourceX = (random.m_188500_() - 0.5) * 0.88;
                double sourceY = (random.m_188500_() - 0.5) * 0.76;
                double sourceZ = (random.m_188500_() - 0.5) * 0.88;
                start = chestCenter.m_82520_(sourceX, sourceY, sourceZ);
                double reach = 0.45 + random.m_188500_() * 2.35;
                double spread = (random.m_188500_() * 2.0 - 1.0) * reach * 0.38;
                double forward = 0.10 + random.m_188500_() * reach * 0.34;
                travel = new Vec3(0.0, reach, 0.0)
                        .m_82549_(tearRight.m_82490_(spread))
                        .m_82549_(tearForward.m_82490_(forward));
            }

            // Width is one of three pixel sizes, and length is 1 to 3.5 times the width.
            float pixelScale = switch (random.m_188503_(3)) {
                case 0 -> 1.0F / 64.0F;
                case 1 -> 1.0F / 32.0F;
                default -> 1.0F / 16.0F;
            };
            // Delay stays below 0.55, and u and v stay below 0.82, so the 0.03 texture square
            // sampled later stays inside the texture.
            FRAGMENTS.add(new Fragment(
                    start,
                    travel,
                    pixelScale,
                    pixelScale * (1.0F + random.m_188501_() * 2.5F),
                    random.m_188501_() * 0.55F,
                    random.m_188501_() * 0.82F,
                    random.m_188501_() * 0.82F,
                    voidFragment,
                    converging
            ));
        }
    }

    /**
     * Corners a and b sit on either side of the centre, and c and d are those corners pushed along
     * stretch; each fragment samples the same 0.03-sized square at its own u and v.
     */
    private static void emitTexturedQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 center, Vec3 side, Vec3 stretch, Fragment fragment, int light) {
        Vec3 a = center.m_82546_(side);
        Vec3 b = center.m_82549_(side);
        Vec3 c = b.m_82549_(stretch);
        Vec3 d = a.m_82549_(stretch);
        float uvSize = 0.03F;
        vertex(consumer, pose, normal, a, fragment.u, fragment.v, light);
        vertex(consumer, pose, normal, b, fragment.u + uvSize, fragment.v, light);
        vertex(consumer, pose, normal, c, fragment.u + uvSize, fragment.v + uvSize, light);
        vertex(consumer, pose, normal, d, fragment.u, fragment.v + uvSize, light);
    }

    /**
     * Every vertex is opaque white with the same +Z normal.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 position, float u, float v, int light) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }
    private static void triangle(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, int alpha) {
        colorVertex(buffer, matrix, a, alpha);
        colorVertex(buffer, matrix, b, alpha);
        colorVertex(buffer, matrix, c, alpha);
    }

    private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int alpha) {
        triangle(buffer, matrix, a, b, c, alpha);
        // Splits the quad a-b-c-d along its a-c diagonal.
        triangle(buffer, matrix, a, c, d, alpha);
    }

    private static void colorVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, int alpha) {
        // These vertices carry only a position and a black color with the given alpha.
        buffer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(0, 0, 0, alpha)
                .m_5752_();
    }

    /**
     * Moves fast at first and slows near 1: t of 0.5 gives 0.875, while 0 and 1 map to themselves.
     */
    private static float easeOutCubic(float t) {
        float inverse = 1.0F - t;
        return 1.0F - inverse * inverse * inverse;
    }

    private static void clear() {
        // The old position is kept so its section can be rebuilt after chestPos is nulled, which
        // brings back the normal chest model.
        BlockPos oldChestPos = chestPos;
        FRAGMENTS.clear();
        capturedLevel = null;
        chestPos = null;
        ageTicks = 0;
        renderingReplacement = false;
        if (oldChestPos != null) {
            markOptimizedRendererSectionDirty(Minecraft.m_91087_(), oldChestPos);
        }
    }

    private static void markOptimizedRendererSectionDirty(Minecraft minecraft, BlockPos pos) {
        // With no level there is no section to rebuild.
        if (minecraft.f_91073_ == null) {
            return;
        }
        LevelRenderer renderer = minecraft.f_91060_;
        // Block coordinates become section coordinates, so only the section holding the chest is
        // marked.
        int sx = SectionPos.m_123171_(pos.m_123341_());
        int sy = SectionPos.m_123171_(pos.m_123342_());
        int sz = SectionPos.m_123171_(pos.m_123343_());
        renderer.m_109490_(sx, sy, sz);
    }

    /**
     * start and travel are in world space, width and length are in blocks, delay is a fraction of
     * overall progress, and u and v are texture offsets.
     */
    private record Fragment(Vec3 start, Vec3 travel, float width, float length, float delay, float u, float v, boolean voidFragment, boolean converging) {
    }
}
