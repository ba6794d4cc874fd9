/*
 * Runs a timed client-side overlay sequence driven by two server packets. A start packet stores a
 * session id, dimension, start game time, duration and impact offset in static fields, and a stop
 * packet with the matching id clears them. tick expires the session from world game time. render
 * recomputes elapsed time with the partial tick every frame, turns time since impact into a source
 * frame number and picks one VisualPhase for that frame. On the first rendered frame after impact
 * the main framebuffer is copied into a dynamic texture for the inverted and RGB phases, and that
 * texture is released whenever a session is replaced or cleared.
 */
package dev.dorrario.dreamshift.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Client presentation of the instant LN jumpscare overlay. */
public final class InstantLnJumpscareClient {
    private static final ResourceLocation FACE_TEXTURE =
            Dreamshift.id("textures/entity/instant_ln_observer.png");
    private static final ResourceLocation SMILE_TEXTURE =
            Dreamshift.id("textures/gui/instant_ln_smile.png");
    /**
     * Id under which captureImpactFrame registers the framebuffer copy with the texture manager,
     * and which releaseSnapshot unregisters.
     */
    private static final ResourceLocation IMPACT_SNAPSHOT_TEXTURE =
            Dreamshift.id("instant_ln_impact_snapshot");

    /**
     * Texel offsets of the 8x8 face and hat regions inside the SKIN_SIZE square texture;
     * renderFace draws the hat region over the face region at the same spot.
     */
    static final int FACE_U = 8;
    static final int FACE_V = 8;
    static final int HAT_U = 40;
    static final int HAT_V = 8;
    static final int FACE_SIZE = 8;
    static final int SKIN_SIZE = 64;

    /**
     * Pixel size of the smile bitmap; only their ratio is used, to derive textHeight from
     * textWidth.
     */
    private static final int SMILE_WIDTH = 240;
    private static final int SMILE_HEIGHT = 140;
    /**
     * Source frames advance 1.5 per game tick, so 2 ticks cover 3 frames and frame 32, the last
     * distinct phase, is reached about 21.3 ticks after impact.
     */
    private static final double SOURCE_FRAMES_PER_TICK = 1.5D;

    /**
     * Null means no active session; tick and render both return early on it.
     */
    private static UUID sessionId;
    private static ResourceKey<Level> dimension;
    private static long startGameTime = Long.MIN_VALUE;
    /**
     * Highest start time accepted so far; start packets with a lower value are dropped, and tick
     * resets it to Long.MIN_VALUE while no level is loaded.
     */
    private static long latestAcceptedStartGameTime = Long.MIN_VALUE;
    private static int durationTicks;
    private static int impactOffsetTicks;
    /**
     * Framebuffer copy taken at impact and shared by every snapshot phase; snapshotRegistered
     * records whether it was also registered under IMPACT_SNAPSHOT_TEXTURE, so release knows to
     * unregister it.
     */
    private static DynamicTexture impactSnapshot;
    private static boolean snapshotRegistered;

    private InstantLnJumpscareClient() {
    }

    /**
     * Fields are read into locals in the order the server must write them (UUID, dimension
     * location, start time, duration, impact offset), and only the state change is queued onto the
     * client thread.
     */
    public static void registerPacketHandlers() {
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.INSTANT_LN_JUMPSCARE_START, (buf, context) -> {
            UUID incomingSessionId = buf.m_130259_();
            ResourceKey<Level> incomingDimension = ResourceKey.m_135785_(Registries.f_256858_, buf.m_130281_());
            long incomingStartGameTime = buf.readLong();
            int incomingDurationTicks = buf.m_130242_();
            int incomingImpactOffsetTicks = buf.m_130242_();
            context.queue(() -> start(
                    Minecraft.m_91087_(), incomingSessionId, incomingDimension,
                    incomingStartGameTime, incomingDurationTicks, incomingImpactOffsetTicks));
        });
        // The stop packet carries only the session id; a late stop for a replaced session doesn't
        // match and leaves the new session running.
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.INSTANT_LN_JUMPSCARE_STOP, (buf, context) -> {
            UUID incomingSessionId = buf.m_130259_();
            context.queue(() -> stop(incomingSessionId));
        });
    }

    private static void start(
            Minecraft minecraft,
            UUID incomingSessionId,
            ResourceKey<Level> incomingDimension,
            long incomingStartGameTime,
            int incomingDurationTicks,
            int incomingImpactOffsetTicks
    ) {
        // Packets for another dimension, or arriving with no level loaded, are dropped rather than
        // kept for later.
        if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(incomingDimension)) {
            return;
        }
        if (incomingStartGameTime < latestAcceptedStartGameTime) {
            // Ignore start packets older than the latest accepted session.
            return;
        }
        // An equal start time is accepted and replaces the current session; the old snapshot is
        // released first so the new session captures its own impact frame.
        releaseSnapshot();
        latestAcceptedStartGameTime = incomingStartGameTime;
        sessionId = incomingSessionId;
        dimension = incomingDimension;
        startGameTime = incomingStartGameTime;
        // The clamps keep 1 <= impactOffsetTicks <= durationTicks: offset 0 with duration 40
        // becomes 1 and offset 100 becomes 40, and at 40 nothing is ever drawn, because render
        // returns once elapsed reaches durationTicks.
        durationTicks = Math.max(1, incomingDurationTicks);
        impactOffsetTicks = Math.max(1, Math.min(incomingImpactOffsetTicks, durationTicks));
    }

    private static void stop(UUID incomingSessionId) {
        // sessionId may be null here; equals then returns false and nothing is cleared.
        if (incomingSessionId.equals(sessionId)) {
            clearActive();
        }
    }

    /** Clears the session once its duration has passed or the world or player is gone. */
    public static void tick(Minecraft minecraft) {
        // With no level loaded the start time is forgotten, since the next world's game time may
        // be lower.
        if (minecraft.f_91073_ == null) {
            latestAcceptedStartGameTime = Long.MIN_VALUE;
        }
        if (sessionId == null) {
            return;
        }
        // Losing the level or the player ends the session before its duration is up, which also
        // releases the snapshot.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            clearActive();
            return;
        }
        // Counts whole game ticks, e.g. start 1000 with duration 40 expires at game time 1040;
        // render applies the same bound with the partial tick added.
        if (minecraft.f_91073_.m_46467_() - startGameTime >= durationTicks) {
            clearActive();
        }
    }

    public static void render(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (sessionId == null || minecraft.f_91073_ == null || dimension == null) {
            return;
        }
        // The partial tick lets phases switch between game ticks. A negative value means the start
        // time is still ahead of this client's game time, and nothing is drawn.
        double elapsed = minecraft.f_91073_.m_46467_() - startGameTime + minecraft.m_91296_();
        if (elapsed < 0.0D || elapsed >= durationTicks) {
            return;
        }
        double sinceImpact = elapsed - impactOffsetTicks;
        if (sinceImpact < 0.0D) {
            // Nothing is drawn before the impact tick.
            return;
        }
        // Runs before this method draws anything, so the copy holds the frame as it was before the
        // overlay; while a snapshot exists the call returns at once.
        captureImpactFrame(minecraft);

        int width = guiGraphics.m_280182_();
        int height = guiGraphics.m_280206_();
        // Example: 4.2 ticks after impact gives floor(6.3) = frame 6, the first EXTREME_FACE
        // frame.
        int sourceFrame = sourceFrame(sinceImpact);
        switch (visualPhase(sourceFrame)) {
            case WHITE_FLASH -> guiGraphics.m_280509_(0, 0, width, height, 0xE8FFFFFF);
            case LIVE_WORLD -> {
            }
            case MEDIUM_FACE_WHITE -> {
                guiGraphics.m_280509_(0, 0, width, height, 0xE8FFFFFF);
                renderFace(guiGraphics, width, height, mediumFaceSize(width, height), sourceFrame);
            }
            case MEDIUM_FACE_DARK -> {
                guiGraphics.m_280509_(0, 0, width, height, 0x68000000);
                renderFace(guiGraphics, width, height, mediumFaceSize(width, height), sourceFrame);
            }
            case EXTREME_FACE -> {
                // Frames 7 and 8 use the lighter shade. The size is the larger screen side times
                // the frame's scale, e.g. 1920 x 1.25 = 2400 at frame 7, so the face is larger
                // than the screen.
                int shade = sourceFrame == 7 || sourceFrame == 8 ? 0xFFF2F2F2 : 0xFFB5B5B5;
                guiGraphics.m_280509_(0, 0, width, height, shade);
                int size = (int) Math.ceil(Math.max(width, height) * faceScaleForSourceFrame(sourceFrame));
                renderFace(guiGraphics, width, height, size, sourceFrame);
            }
            case LETTERBOX_FACE -> renderLetterboxFace(guiGraphics, width, height, sourceFrame);
            case LIVE_WORLD_DARKEN -> {
                // Alpha ramps linearly from 0 at frame 16 to 150 at frame 22, e.g. frame 19 gives
                // 75; shifting it into the top byte leaves RGB at zero, giving a see-through
                // black.
                int alpha = (int) Math.round(150.0D * (sourceFrame - 16) / 6.0D);
                guiGraphics.m_280509_(0, 0, width, height, Math.min(150, alpha) << 24);
            }
            case BLACK -> guiGraphics.m_280509_(0, 0, width, height, 0xFF000000);
            case GRAY -> guiGraphics.m_280509_(0, 0, width, height, 0xFFAAAAAA);
            case INVERTED -> renderInvertedSnapshot(guiGraphics, width, height, false);
            case DARK_INVERTED -> renderInvertedSnapshot(guiGraphics, width, height, true);
            case RGB_CORRUPT -> renderRgbCorruption(guiGraphics, width, height);
        }
        // Resets the tint renderSnapshot may have set, so later GUI draws aren't coloured by it.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Maps ticks since impact onto source frames at 1.5 frames per tick. */
    static int sourceFrame(double sinceImpactTicks) {
        // Example: 10 ticks gives frame 15; because of the floor, each frame lasts 2/3 of a tick.
        return Math.max(0, (int) Math.floor(sinceImpactTicks * SOURCE_FRAMES_PER_TICK));
    }

    /**
     * Frames 0-1 flash, 2 leaves the world untouched, 3-5 alternate the medium face, 6-12 enlarge
     * it, 13-15 letterbox it and 16-22 darken the world. Frames 27-32 flicker through the snapshot
     * phases, and 23-26 and 33 onward fall to BLACK until the session ends.
     */
    static VisualPhase visualPhase(int sourceFrame) {
        if (sourceFrame <= 1) {
            return VisualPhase.WHITE_FLASH;
        }
        return switch (sourceFrame) {
            case 2 -> VisualPhase.LIVE_WORLD;
            case 3, 5 -> VisualPhase.MEDIUM_FACE_WHITE;
            case 4 -> VisualPhase.MEDIUM_FACE_DARK;
            case 6, 7, 8, 9, 10, 11, 12 -> VisualPhase.EXTREME_FACE;
            case 13, 14, 15 -> VisualPhase.LETTERBOX_FACE;
            case 16, 17, 18, 19, 20, 21, 22 -> VisualPhase.LIVE_WORLD_DARKEN;
            case 27, 29, 31 -> VisualPhase.GRAY;
            case 28 -> VisualPhase.INVERTED;
            case 30 -> VisualPhase.DARK_INVERTED;
            case 32 -> VisualPhase.RGB_CORRUPT;
            default -> VisualPhase.BLACK;
        };
    }

    static boolean showsSmileText(int sourceFrame) {
        return sourceFrame == 15;
    }

    /**
     * Only frames 6-12 reach this through EXTREME_FACE; frame 12 takes the default 2.70.
     */
    static double faceScaleForSourceFrame(int sourceFrame) {
        return switch (sourceFrame) {
            case 6 -> 1.05D;
            case 7 -> 1.25D;
            case 8 -> 1.50D;
            case 9 -> 1.80D;
            case 10 -> 2.10D;
            case 11 -> 2.40D;
            default -> 2.70D;
        };
    }

    /**
     * The face spans 46% of the width or 62% of the height, whichever is smaller, and never less
     * than 8; a 1920x1080 screen gives min(883.2, 669.6) rounded up to 670.
     */
    private static int mediumFaceSize(int width, int height) {
        return Math.max(FACE_SIZE, (int) Math.ceil(Math.min(width * 0.46D, height * 0.62D)));
    }

    private static void renderFace(
            GuiGraphics guiGraphics,
            int width,
            int height,
            int faceSize,
            int sourceFrame
    ) {
        // Jitter depends only on the frame, so the face shakes from frame to frame but holds still
        // within one.
        int jitterX = frameJitter(sourceFrame, 37);
        int jitterY = frameJitter(sourceFrame, 53);
        guiGraphics.m_280168_().m_85836_();
        // Centres the face horizontally and at 44% of the height, offset by the jitter, then
        // scales the 8-texel region up to faceSize.
        guiGraphics.m_280168_().m_85837_(
                width * 0.5D - faceSize * 0.5D + jitterX,
                height * 0.44D - faceSize * 0.5D + jitterY,
                0.0D);
        float scale = faceSize / (float) FACE_SIZE;
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Both regions share this position and scale, so the hat layer lands exactly over the
        // face.
        guiGraphics.m_280163_(FACE_TEXTURE, 0, 0, FACE_U, FACE_V, FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
        guiGraphics.m_280163_(FACE_TEXTURE, 0, 0, HAT_U, HAT_V, FACE_SIZE, FACE_SIZE, SKIN_SIZE, SKIN_SIZE);
        guiGraphics.m_280168_().m_85849_();
    }

    private static void renderLetterboxFace(
            GuiGraphics guiGraphics,
            int width,
            int height,
            int sourceFrame
    ) {
        // On a 1080-high screen the band runs from 194 to 810, and outside it the screen stays
        // black.
        int bandTop = (int) Math.floor(height * 0.18D);
        int bandBottom = (int) Math.ceil(height * 0.75D);
        guiGraphics.m_280509_(0, 0, width, height, 0xFF000000);
        guiGraphics.m_280588_(0, bandTop, width, bandBottom);
        guiGraphics.m_280509_(0, bandTop, width, bandBottom, 0xFFD0D0D0);
        // The face is at least as wide as the screen and is drawn between the band-bounded call
        // and its closing call.
        int faceSize = Math.max(width, bandBottom - bandTop);
        renderFace(guiGraphics, width, height, faceSize, sourceFrame);
        guiGraphics.m_280618_();

        if (showsSmileText(sourceFrame)) {
            // The smile text is a bitmap texture scaled to the screen width.
            int textWidth = Math.max(80, (int) Math.ceil(width * 0.32D));
            // Height keeps the bitmap's 240:140 ratio: a 1920-wide screen gives width ceil(614.4)
            // = 615 and height 615 x 140 / 240 = 358 by integer division.
            int textHeight = Math.max(32, textWidth * SMILE_HEIGHT / SMILE_WIDTH);
            guiGraphics.m_280163_(SMILE_TEXTURE,
                    (width - textWidth) / 2, (int) Math.round(height * 0.43D),
                    0.0F, 0.0F, textWidth, textHeight, textWidth, textHeight);
        }
    }

    private static void renderInvertedSnapshot(
            GuiGraphics guiGraphics,
            int width,
            int height,
            boolean dark
    ) {
        // Draws the snapshot untinted, then a white quad under ONE_MINUS_DST_COLOR / ZERO
        // blending, which writes 1 minus each destination channel and so inverts the image
        // beneath.
        renderSnapshot(guiGraphics, width, height, 0, 1.0F, 1.0F, 1.0F);
        guiGraphics.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                GlStateManager.DestFactor.ZERO);
        guiGraphics.m_280509_(0, 0, width, height, 0xFFFFFFFF);
        guiGraphics.m_280262_();
        // Normal blending is restored before the optional darkening quad, so that quad is
        // alpha-blended over the inverted image.
        RenderSystem.defaultBlendFunc();
        if (dark) {
            guiGraphics.m_280509_(0, 0, width, height, 0xA8000000);
        }
    }

    private static void renderRgbCorruption(GuiGraphics guiGraphics, int width, int height) {
        // Starts from black and adds three tinted copies with ONE/ONE blending: red shifted 4
        // pixels left, green in place, and blue with a quarter of green shifted 4 pixels right, so
        // the channels separate at edges.
        guiGraphics.m_280509_(0, 0, width, height, 0xFF000000);
        guiGraphics.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
        renderSnapshot(guiGraphics, width, height, -4, 1.0F, 0.0F, 0.0F);
        guiGraphics.m_280262_();
        renderSnapshot(guiGraphics, width, height, 0, 0.0F, 1.0F, 0.0F);
        guiGraphics.m_280262_();
        renderSnapshot(guiGraphics, width, height, 4, 0.0F, 0.25F, 1.0F);
        guiGraphics.m_280262_();
        RenderSystem.defaultBlendFunc();
    }

    private static void renderSnapshot(
            GuiGraphics guiGraphics,
            int width,
            int height,
            int xOffset,
            float red,
            float green,
            float blue
    ) {
        // Without a snapshot, e.g. after a failed capture, the phase shows black instead; under
        // additive blending that black adds nothing.
        if (impactSnapshot == null) {
            guiGraphics.m_280509_(0, 0, width, height, 0xFF000000);
            return;
        }
        RenderSystem.setShaderColor(red, green, blue, 1.0F);
        guiGraphics.m_280163_(IMPACT_SNAPSHOT_TEXTURE, xOffset, 0, 0.0F, 0.0F,
                width, height, width, height);
    }

    private static int frameJitter(int sourceFrame, int multiplier) {
        // floorMod keeps the result in 0..6, so jitter lies in -3..3; frame 6 with multiplier 37
        // gives 222 mod 7 = 5, a shift of 2.
        return Math.floorMod(sourceFrame * multiplier, 7) - 3;
    }

    private static void captureImpactFrame(Minecraft minecraft) {
        // One capture per session, because releaseSnapshot clears the field whenever a session
        // starts or ends.
        if (impactSnapshot != null) {
            return;
        }
        RenderTarget mainTarget = minecraft.m_91385_();
        // A missing or zero-sized target skips the capture, and render tries again next frame.
        if (mainTarget == null || mainTarget.f_83915_ <= 0 || mainTarget.f_83916_ <= 0) {
            return;
        }
        NativeImage image = new NativeImage(mainTarget.f_83915_, mainTarget.f_83916_, false);
        try {
            // Snapshot the already-rendered game framebuffer.
            mainTarget.m_83956_();
            // The finally releases the target even when reading fails, before the outer catch
            // closes the image.
            try {
                image.m_85045_(0, true);
            } finally {
                mainTarget.m_83963_();
            }
            image.m_85122_();
        } catch (RuntimeException exception) {
            image.close();
            Dreamshift.LOGGER.warn("Instant LN impact snapshot capture failed.", exception);
            return;
        }
        // From here the texture holds the image; releaseSnapshot closes the texture, not the
        // image.
        impactSnapshot = new DynamicTexture(image);
        minecraft.m_91097_().m_118495_(IMPACT_SNAPSHOT_TEXTURE, impactSnapshot);
        snapshotRegistered = true;
    }

    private static void clearActive() {
        sessionId = null;
        dimension = null;
        // latestAcceptedStartGameTime is left alone, so a start packet older than the cleared
        // session is still ignored.
        startGameTime = Long.MIN_VALUE;
        durationTicks = 0;
        impactOffsetTicks = 0;
        releaseSnapshot();
    }

    private static void releaseSnapshot() {
        if (impactSnapshot == null) {
            return;
        }
        // Unregistering happens only if registration ran; if it fails, the texture is still closed
        // below.
        if (snapshotRegistered) {
            try {
                TextureManager textureManager = Minecraft.m_91087_().m_91097_();
                textureManager.m_118513_(IMPACT_SNAPSHOT_TEXTURE);
            } catch (RuntimeException ignored) {
                // Release failures are ignored; the texture is still closed below.
            }
            snapshotRegistered = false;
        }
        impactSnapshot.close();
        impactSnapshot = null;
    }

    /**
     * One value per look of the overlay; visualPhase chooses the value for a frame and render maps
     * each value to its drawing.
     */
    enum VisualPhase {
        WHITE_FLASH,
        LIVE_WORLD,
        MEDIUM_FACE_WHITE,
        MEDIUM_FACE_DARK,
        EXTREME_FACE,
        LETTERBOX_FACE,
        LIVE_WORLD_DARKEN,
        BLACK,
        GRAY,
        INVERTED,
        DARK_INVERTED,
        RGB_CORRUPT
    }
}
