/*
 * Client-side state machine for the transition overlay, kept in static fields and driven by calls
 * from elsewhere. start() resets every field, picks the visual, then either stamps the glitch
 * clock and plays the transfer sound or asks DreamshiftTransitionSnapshot for a capture. end()
 * only records the request. tick() then waits for a readiness check, begins the exit slide, and
 * clears once the eased slide reaches 1 or the tick limit is hit. Renderers poll the getters for
 * intensity, arrival and slide values, and replaceVanillaTransferScreen swaps vanilla transfer
 * screens for a single shared mask screen.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DreamshiftTransitionMaskState {
	/**
	 * Counted by tick(): the 200th call while active clears everything, even if end() never
	 * arrived.
	 */
	private static final int MAX_ACTIVE_TICKS = 200;

	private static boolean active;
	private static boolean endRequested;
	private static boolean readyCheckArmed;
	private static boolean overlayRendered;
	private static int activeTicks;
	/**
	 * These three timestamps use 0L to mean "not started", and every check below compares against
	 * 0L rather than using a separate flag.
	 */
	private static long glitchStartedAtMillis;
	private static long glitchArrivalStartedAtMillis;
	private static long exitStartedAtMillis;
	/**
	 * One instance is reused for every swap, so isMaskScreen can test by identity; clear() drops
	 * it so the next transition builds a fresh one.
	 */
	private static DreamshiftTransitionMaskScreen maskScreen;
	private static ResourceKey<Level> lastLevel;
	private static DreamshiftTransitionVisual visual = DreamshiftTransitionVisual.MASK;

	private DreamshiftTransitionMaskState() {
	}

	public static boolean isMaskActive() {
		return active;
	}

	/**
	 * True only while a transition is active with the GLITCH visual.
	 */
	public static boolean isGlitchActive() {
		return active && visual == DreamshiftTransitionVisual.GLITCH;
	}

	/**
	 * Normalized strength of the glitch effect. Eases in over the first moments of the
	 * GLITCH visual and eases out with the exit slide. Returns 0 when the GLITCH visual
	 * is not active.
	 */
	public static float getGlitchIntensity() {
		if (!isGlitchActive()) {
			return 0.0F;
		}
		// The ease-out cubic attack lasts 0.12 s; at 0.06 s progress is 0.5, so attack = 1 - 0.5³
		// = 0.875.
		float attackProgress = Math.min(1.0F, getGlitchElapsedSeconds() / 0.12F);
		float attack = 1.0F - (float) Math.pow(1.0F - attackProgress, 3.0);
		if (exitStartedAtMillis == 0L) {
			return attack;
		}
		// The glitch fades with the exit slide: at half of the eased exit, an attack of 1 gives
		// 0.5.
		return attack * (1.0F - getEasedExitProgress());
	}

	/** Seconds since the GLITCH visual began. */
	public static float getGlitchElapsedSeconds() {
		if (!isGlitchActive() || glitchStartedAtMillis == 0L) {
			return 0.0F;
		}
		// Math.max clamps a negative difference to zero.
		return Math.max(0.0F, (float) (Util.m_137550_() - glitchStartedAtMillis) / 1000.0F);
	}

	/**
	 * Normalized arrival progress (0=start, 1=settled), eased out over 450 ms from the
	 * transition end request. Returns 0 outside the GLITCH visual or before the end
	 * request arrives.
	 */
	public static float getGlitchArrivalProgress() {
		if (!isGlitchActive() || glitchArrivalStartedAtMillis == 0L) {
			return 0.0F;
		}
		// Same cubic ease-out as the attack, over 450 ms: at 225 ms progress 0.5 gives 0.875.
		float progress = Math.min(1.0F, Math.max(0.0F, (float) (Util.m_137550_() - glitchArrivalStartedAtMillis) / 450.0F));
		return 1.0F - (float) Math.pow(1.0F - progress, 3.0);
	}

	public static boolean isExiting() {
		return active && exitStartedAtMillis != 0L;
	}

	public static float getEasedExitProgress() {
		if (exitStartedAtMillis == 0L) {
			return 0.0F;
		}

		long durationMillis = DreamshiftConfig.get().transitionMaskExitSlideDurationMillis;
		// A zero or negative configured duration makes the exit complete at once, so the next
		// tick() clears.
		if (durationMillis <= 0L) {
			return 1.0F;
		}

		long elapsed = Util.m_137550_() - exitStartedAtMillis;
		if (elapsed <= 0L) {
			return 0.0F;
		}
		if (elapsed >= durationMillis) {
			return 1.0F;
		}

		// Example: with a 400 ms duration and 100 ms elapsed, t = 0.25 and easeInOutCubic gives 4
		// × 0.015625 = 0.0625.
		float t = (float) elapsed / (float) durationMillis;
		return easeInOutCubic(t);
	}

	public static int getSlideOffsetPx(int screenHeight) {
		if (exitStartedAtMillis == 0L) {
			return 0;
		}
		// The offset is negative, so the overlay moves up; ceil makes full progress reach the
		// whole height. A height of 480 at progress 0.5 gives -240.
		return -(int) Math.ceil(screenHeight * getEasedExitProgress());
	}

	public static Screen replaceVanillaTransferScreen(Screen screen) {
		if (!active) {
			return screen;
		}
		// Only these two vanilla screen types are swapped, and only while active; every other
		// screen passes through unchanged.
		if (!(screen instanceof ReceivingLevelScreen) && !(screen instanceof ProgressScreen)) {
			return screen;
		}
		return getOrCreateMaskScreen();
	}

	/**
	 * Resets every field even if a transition is already running, so a second start restarts the
	 * tick limit and the exit.
	 */
	public static void start(Minecraft minecraft, DreamshiftTransitionVisual requestedVisual) {
		active = true;
		endRequested = false;
		readyCheckArmed = false;
		overlayRendered = false;
		activeTicks = 0;
		glitchStartedAtMillis = 0L;
		glitchArrivalStartedAtMillis = 0L;
		exitStartedAtMillis = 0L;
		// lastLevel is null when no client level is loaded.
		lastLevel = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_46472_();
		visual = requestedVisual == null ? DreamshiftTransitionVisual.MASK : requestedVisual;
		DreamshiftGlitchEffect.reset();

		if (visual == DreamshiftTransitionVisual.GLITCH) {
			glitchStartedAtMillis = Util.m_137550_();
			// The GLITCH visual uses no scene snapshot.
			DreamshiftTransitionSnapshot.release();
			minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSoundEvents.GLITCH_TRANSFER.get(), 1.0F, 1.0F));
		} else {
			// Request the live-scene snapshot; it is captured later by captureIfPending.
			DreamshiftTransitionSnapshot.requestCapture();
		}
		logDebug("Client received Dreamshift {} transition_start; transition visual is active.", visual);

		// A vanilla transfer screen already on display at start is swapped for the mask at once.
		if (minecraft.f_91080_ instanceof ReceivingLevelScreen || minecraft.f_91080_ instanceof ProgressScreen) {
			minecraft.m_91152_(getOrCreateMaskScreen());
		}
	}

	/**
	 * Does not clear anything; tick() moves to the exit only after isReadyToClear passes.
	 */
	public static void end(Minecraft minecraft) {
		if (!active) {
			return;
		}

		endRequested = true;
		// The zero check keeps repeated end() calls from restarting the arrival animation.
		if (isGlitchActive() && glitchArrivalStartedAtMillis == 0L) {
			// Start the arrival animation when the end of the transition is requested.
			glitchArrivalStartedAtMillis = Util.m_137550_();
		}
		logDebug("Client received Dreamshift transition mask_end; waiting for arrival readiness before clearing.");
	}

	public static void tick(Minecraft minecraft) {
		if (!active) {
			return;
		}

		activeTicks++;
		if (activeTicks >= MAX_ACTIVE_TICKS) {
			logDebug("Client Dreamshift transition mask timed out after {} tick(s); clearing fallback mask.", activeTicks);
			clear(minecraft, "timeout");
			return;
		}

		updateObservedLevel(minecraft);

		// Before the exit: wait for an end request and readiness. After the exit starts: only wait
		// for the slide to finish.
		if (exitStartedAtMillis == 0L) {
			if (endRequested && isReadyToClear(minecraft)) {
				beginExit(minecraft);
			}
			return;
		}

		if (getEasedExitProgress() >= 1.0F) {
			clear(minecraft, "exit slide complete");
		}
	}

	public static boolean isMaskScreen(Screen screen) {
		return screen != null && screen == maskScreen;
	}

	public static void onOverlayRendered() {
		// Logs once per transition; clear() resets the flag.
		if (!active || overlayRendered) {
			return;
		}
		overlayRendered = true;
		logDebug("Client rendered Dreamshift transition overlay above the current screen/UI.");
	}

	private static DreamshiftTransitionMaskScreen getOrCreateMaskScreen() {
		if (maskScreen == null) {
			maskScreen = new DreamshiftTransitionMaskScreen();
		}
		return maskScreen;
	}

	private static void beginExit(Minecraft minecraft) {
		exitStartedAtMillis = Util.m_137550_();
		// The mask screen is closed as the slide starts; getSlideOffsetPx then grows from 0
		// towards the full height.
		if (isMaskScreen(minecraft.f_91080_)) {
			minecraft.m_91152_(null);
		}
		logDebug("Client beginning Dreamshift transition slide-out over {} ms.", DreamshiftConfig.get().transitionMaskExitSlideDurationMillis);
	}

	/**
	 * Returns every field to the values start() would set (with active false) and releases both
	 * the glitch effect and the snapshot texture.
	 */
	private static void clear(Minecraft minecraft, String reason) {
		active = false;
		endRequested = false;
		readyCheckArmed = false;
		overlayRendered = false;
		activeTicks = 0;
		glitchStartedAtMillis = 0L;
		glitchArrivalStartedAtMillis = 0L;
		exitStartedAtMillis = 0L;
		lastLevel = null;
		visual = DreamshiftTransitionVisual.MASK;

		if (isMaskScreen(minecraft.f_91080_)) {
			minecraft.m_91152_(null);
		}
		maskScreen = null;
		DreamshiftGlitchEffect.release();
		DreamshiftTransitionSnapshot.release();

		logDebug("Client cleared Dreamshift transition mask: {}.", reason);
	}

	private static float easeInOutCubic(float t) {
		if (t < 0.5F) {
			// Example: t = 0.25 gives 0.0625. In the second half, t = 0.75 gives f = 0.5 and 1 -
			// 0.125 / 2 = 0.9375.
			return 4.0F * t * t * t;
		}
		float f = -2.0F * t + 2.0F;
		return 1.0F - f * f * f / 2.0F;
	}

	/**
	 * Only logs a dimension change and records the current one; it never changes the transition
	 * state.
	 */
	private static void updateObservedLevel(Minecraft minecraft) {
		if (minecraft.f_91073_ == null) {
			return;
		}

		ResourceKey<Level> currentLevel = minecraft.f_91073_.m_46472_();
		if (lastLevel != null && !lastLevel.equals(currentLevel)) {
			logDebug("Client entered {} while Dreamshift transition mask was active.", currentLevel.m_135782_());
		}
		lastLevel = currentLevel;
	}

	private static boolean isReadyToClear(Minecraft minecraft) {
		// The first check after an end request just arms the flag and fails, so at least one more
		// tick passes before readiness is tested.
		if (!readyCheckArmed) {
			readyCheckArmed = true;
			return false;
		}

		if (!DreamshiftClientReady.isMinecraftReady(minecraft)) {
			return false;
		}

		LocalPlayer player = minecraft.f_91074_;
		BlockPos playerPos = player.m_20183_();
		boolean outsideBuildHeight = minecraft.f_91073_.m_151562_(playerPos.m_123342_());
		// After the client readiness check, any of four conditions is enough: the position is
		// outside the build height, m_202430_ holds for that position, m_5833_ holds, or m_6084_
		// is false.
		return outsideBuildHeight
				|| minecraft.f_91060_.m_202430_(playerPos)
				|| player.m_5833_()
				|| !player.m_6084_();
	}

	private static void logDebug(String message, Object... args) {
		// Logs only when the config flag and the logger's debug level are both on.
		if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
			Dreamshift.LOGGER.debug(message, args);
		}
	}
}
