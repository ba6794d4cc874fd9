/*
 * Keeps a client-side set of block positions whose normal block model is hidden and redrawn every
 * frame as a shaking, tilting, pulsing copy. start and stop add or remove an entry and mark the
 * block's section for rebuild, so the baked model disappears or returns; shouldSuppressModel
 * answers, per position, whether that model should be hidden. tick ages entries in the current
 * dimension and drops those whose block turned to air or an invisible shape, and it wipes
 * everything while the transition mask is active or no level is loaded. render draws the animated
 * copies relative to the camera.
 */
package dev.dorrario.dreamshift.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class FracturedWorkstationRenderer {
    /**
     * Keyed by packKey, so the same position in two dimensions gets separate entries; each value
     * keeps its dimension and position so entries can be filtered and their sections rebuilt
     * later.
     */
    private static final Map<Long, ActiveFracture> ACTIVE = new HashMap<>();
    /**
     * True only during a replacement draw in render, so shouldSuppressModel lets that draw through
     * instead of hiding it; volatile so a write is visible to other threads.
     */
    private static volatile boolean renderingReplacement;

    private FracturedWorkstationRenderer() {
    }

    public static void start(ResourceKey<Level> dimension, BlockPos pos) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no level loaded nothing is recorded.
        if (minecraft.f_91073_ == null) return;
        // Starting an already active position replaces its entry, which restarts its age at zero.
        ACTIVE.put(packKey(dimension, pos), new ActiveFracture(dimension, pos.m_7949_()));
        // The rebuild is what hides the baked model, because shouldSuppressModel now returns true
        // for this position.
        markSectionDirty(minecraft, pos);
    }

    public static void stop(ResourceKey<Level> dimension, BlockPos pos) {
        // Only a real removal triggers a rebuild, so stopping an unknown position does nothing.
        if (ACTIVE.remove(packKey(dimension, pos)) != null) {
            markSectionDirty(Minecraft.m_91087_(), pos);
        }
    }

    public static void clear() {
        // Copied before emptying so every former position is still known and its section can be
        // rebuilt to restore the normal model.
        Map<Long, ActiveFracture> snapshot = new HashMap<>(ACTIVE);
        ACTIVE.clear();
        renderingReplacement = false;
        Minecraft minecraft = Minecraft.m_91087_();
        for (ActiveFracture fracture : snapshot.values()) {
            markSectionDirty(minecraft, fracture.pos());
        }
    }

    public static void tick(Minecraft minecraft) {
        if (ACTIVE.isEmpty()) return;
        // While the mask is active every fracture is dropped, not just paused.
        if (DreamshiftTransitionMaskState.isMaskActive()) {
            clear();
            return;
        }
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            clear();
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        Iterator<Map.Entry<Long, ActiveFracture>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ActiveFracture> entry = iterator.next();
            ActiveFracture fracture = entry.getValue();
            // Entries from other dimensions stay in the map unaged, so they resume where they were
            // if that dimension is loaded again.
            if (fracture.dimension().equals(dimension)) {
                fracture.ageTicks++;
                BlockState state = level.m_8055_(fracture.pos());
                // Removal goes through the iterator to avoid a ConcurrentModificationException,
                // and the section is rebuilt first so no stale hidden block remains.
                if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE) {
                    markSectionDirty(minecraft, fracture.pos());
                    iterator.remove();
                }
            }
        }
    }

    public static boolean shouldSuppressModel(BlockPos pos) {
        // Without this check the replacement drawn in render would be hidden by its own entry.
        if (renderingReplacement) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return false;
        ResourceKey<Level> dimension = level.m_46472_();
        return ACTIVE.containsKey(packKey(dimension, pos));
    }

    public static void render(PoseStack poseStack, Camera camera, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (ACTIVE.isEmpty() || level == null) return;
        ResourceKey<Level> dimension = level.m_46472_();
        BlockRenderDispatcher dispatcher = minecraft.m_91289_();
        RandomSource random = RandomSource.m_216335_(42L);
        Vec3 cameraPos = camera.m_90583_();
        poseStack.m_85836_();
        // Shifting by the negated camera position lets block coordinates be used directly for each
        // copy below.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        for (ActiveFracture fracture : ACTIVE.values()) {
            if (!fracture.dimension().equals(dimension)) continue;
            BlockPos pos = fracture.pos();
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60799_() == RenderShape.INVISIBLE) continue;
            float time = fracture.ageTicks + partialTick;
            float intensity = 0.55F + 0.45F * Mth.m_14031_(time * 0.09F);
            // Example: intensity 0.55 gives jitter 0.012 + 0.099 = 0.111, so the x offset can
            // reach about 1.45 × 0.111 ≈ 0.16 blocks.
            double jitter = 0.012 + intensity * 0.18;
            double xJitter = Math.sin(time * 7.13) * jitter + Math.sin(time * 15.37) * jitter * 0.45;
            double yJitter = Math.cos(time * 9.41) * jitter * 0.85 + Math.sin(time * 19.2) * jitter * 0.25;
            double zJitter = Math.sin(time * 8.83 + 2.1) * jitter + Math.cos(time * 13.6) * jitter * 0.35;
            // degrees to radians, as a float-precision factor
            float rotation = (float) (Math.sin(time * 8.17) * intensity * 0.01745329238474369 * 14.0
                + Math.sin(time * 17.5) * intensity * 0.01745329238474369 * 4.0);
            // With intensity 1.0 the two terms stack to at most ±0.12, so the scale swings between
            // 0.88 and 1.12.
            float scalePulse = 1.0F + (float) Math.sin(time * 9.7) * intensity * 0.09F
                + (float) Math.sin(time * 21.4) * intensity * 0.03F;

            poseStack.m_85836_();
            poseStack.m_252880_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // Moving to the block centre makes the following rotation and scale pivot about the
            // centre; the later -0.5 shift puts the origin back at the corner the block model
            // expects.
            poseStack.m_85837_(0.5 + xJitter, 0.5 + yJitter, 0.5 + zJitter);
            poseStack.m_252781_(new Quaternionf().rotationXYZ(rotation * 0.55F, rotation, -rotation * 0.85F));
            // Height follows only 75% of the pulse, e.g. a pulse of 1.12 scales y by 1.09.
            poseStack.m_85841_(scalePulse, 1.0F + (scalePulse - 1.0F) * 0.75F, scalePulse);
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            // The finally block resets the flag even if the draw throws; if it stayed true, every
            // fractured block would show its normal model again.
            renderingReplacement = true;
            try {
                int light = LevelRenderer.m_109537_(level, state, pos);
                dispatcher.m_110912_(state, poseStack, minecraft.m_91269_().m_110104_(), light, OverlayTexture.f_118083_);
            } finally {
                renderingReplacement = false;
            }
            poseStack.m_85849_();
            random.m_188584_(state.m_60726_(pos));
        }
        poseStack.m_85849_();
        minecraft.m_91269_().m_110104_().m_109911_();
    }

    private static long packKey(ResourceKey<Level> dimension, BlockPos pos) {
        // The dimension id's hash is shifted into the high 32 bits and XORed onto the packed
        // position.
        return pos.m_121878_() ^ ((long) dimension.m_135782_().hashCode() << 32);
    }

    private static void markSectionDirty(Minecraft minecraft, BlockPos pos) {
        if (minecraft.f_91073_ == null) return;
        LevelRenderer renderer = minecraft.f_91060_;
        int sx = SectionPos.m_123171_(pos.m_123341_());
        int sy = SectionPos.m_123171_(pos.m_123342_());
        int sz = SectionPos.m_123171_(pos.m_123343_());
        renderer.m_109490_(sx, sy, sz);
    }

    /**
     * Dimension and position never change; ageTicks is the animation clock, advanced only by tick
     * and read by render.
     */
    private static final class ActiveFracture {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private int ageTicks;

        private ActiveFracture(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }

        private ResourceKey<Level> dimension() {
            return dimension;
        }

        private BlockPos pos() {
            return pos;
        }
    }
}
