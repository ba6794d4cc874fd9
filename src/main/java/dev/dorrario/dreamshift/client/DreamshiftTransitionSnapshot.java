/*
 * Keeps at most one offscreen copy of the main render target as a dynamic texture under
 * TEXTURE_LOCATION. requestCapture only sets a flag, and captureIfPending does the copy once per
 * request. The width and height getters report the size of the current copy. release() unregisters
 * and closes the texture, and it also runs when a capture fails, so callers fall back to a black
 * mask.
 */
package dev.dorrario.dreamshift.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * Owns a single offscreen copy of the game's rendered frame. A capture is requested
 * via {@link #requestCapture} and performed by {@link #captureIfPending}.
 *
 * <p>The texture is registered with Minecraft's {@link TextureManager} under
 * {@link #TEXTURE_LOCATION} so it can be sampled like a normal texture.
 */
public final class DreamshiftTransitionSnapshot {
	public static final ResourceLocation TEXTURE_LOCATION = Dreamshift.id("transition_snapshot");

	/**
	 * Set by requestCapture and cleared by captureIfPending and release.
	 */
	private static boolean capturePending;
	private static DynamicTexture dynamicTexture;
	/**
	 * Tracks whether release() must unregister TEXTURE_LOCATION before closing the texture.
	 */
	private static boolean registered;
	/**
	 * These stay 0 while no snapshot exists.
	 */
	private static int snapshotWidth;
	private static int snapshotHeight;

	private DreamshiftTransitionSnapshot() {
	}

	public static void requestCapture() {
		capturePending = true;
	}

	public static boolean isCapturePending() {
		return capturePending;
	}

	public static boolean isReady() {
		return dynamicTexture != null;
	}

	public static int getWidth() {
		return snapshotWidth;
	}

	public static int getHeight() {
		return snapshotHeight;
	}

	public static void captureIfPending(Minecraft minecraft) {
		if (!capturePending) {
			return;
		}
		// Cleared before capturing, so a failing capture is not retried on every later call.
		capturePending = false;
		try {
			captureNow(minecraft);
		} catch (RuntimeException exception) {
			Dreamshift.LOGGER.warn("Dreamshift transition snapshot capture failed; falling back to black mask.", exception);
			release();
		}
	}

	public static void release() {
		capturePending = false;
		if (dynamicTexture != null) {
			if (registered) {
				try {
					// Any error from unregistering is ignored so the texture is still closed
					// below.
					Minecraft.m_91087_().m_91097_().m_118513_(TEXTURE_LOCATION);
				} catch (RuntimeException ignored) {
				}
				registered = false;
			}
			dynamicTexture.close();
			dynamicTexture = null;
		}
		snapshotWidth = 0;
		snapshotHeight = 0;
	}

	private static void captureNow(Minecraft minecraft) {
		// Returns without touching the existing texture, so isReady keeps its previous answer and
		// the request is still consumed.
		if (minecraft == null || minecraft.f_91073_ == null) {
			return;
		}

		RenderTarget mainTarget = minecraft.m_91385_();
		if (mainTarget == null) {
			return;
		}

		int width = mainTarget.f_83915_;
		int height = mainTarget.f_83916_;
		if (width <= 0 || height <= 0) {
			return;
		}

		NativeImage image = new NativeImage(width, height, false);
		try {
			// m_83963_ runs in finally, so it always follows m_83956_ even when the pixel read
			// throws.
			mainTarget.m_83956_();
			try {
				image.m_85045_(0, true);
			} finally {
				mainTarget.m_83963_();
			}
			image.m_85122_();
		} catch (RuntimeException exception) {
			// Nothing owns the image yet, so it is closed here. The exception is rethrown so
			// captureIfPending logs it and releases.
			image.close();
			throw exception;
		}

		// Register the new texture under the stable location, then close the previous one.
		DynamicTexture previous = dynamicTexture;
		dynamicTexture = new DynamicTexture(image);
		// The size fields change together with the texture, so getWidth and getHeight always
		// describe what TEXTURE_LOCATION points to.
		snapshotWidth = width;
		snapshotHeight = height;

		TextureManager textureManager = minecraft.m_91097_();
		textureManager.m_118495_(TEXTURE_LOCATION, dynamicTexture);
		registered = true;

		if (previous != null) {
			previous.close();
		}

		if (DreamshiftConfig.get().enableDebugLogging && Dreamshift.LOGGER.isDebugEnabled()) {
			Dreamshift.LOGGER.debug("Dreamshift transition snapshot captured at {}x{}.", width, height);
		}
	}
}
