/*
 * Reports which slippage slit rendering path the client is using, based on the config and
 * compatibility checks, and prints a status block to the local player's chat. The server-side
 * values are supplied by the caller and printed as they are.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-facing summary of active slippage rendering strategies (no world scanning).
 */
public final class SlippageRenderBackendStatus {
	public enum SlitTerrainBackend {
		/** Default Minecraft baked block model. */
		VANILLA_BAKED_MODEL,
		/** Fabric + Sodium chunk slit hook is active. */
		SODIUM_BAKED_MODEL,
		/** Forge + Embeddium-family chunk slit hook is active. */
		FORGE_EMBEDDIUM_BAKED_MODEL,
		/** Dreamshift slit terrain disabled in config. */
		DISABLED
	}

	private SlippageRenderBackendStatus() {
	}

	/**
	 * The config switch is checked first. The Sodium hook is checked before the Embeddium-family
	 * hook, so if both report true the result is SODIUM_BAKED_MODEL. VANILLA_BAKED_MODEL is the
	 * result when neither hook reports true.
	 */
	public static SlitTerrainBackend slitTerrainBackend() {
		DreamshiftConfig config = DreamshiftConfig.get();
		if (!config.enableSlippageFaces) {
			return SlitTerrainBackend.DISABLED;
		}
		if (ClientSlippageRenderCompatibility.fabricWithSodiumSlitMeshHook()) {
			return SlitTerrainBackend.SODIUM_BAKED_MODEL;
		}
		if (ClientSlippageRenderCompatibility.forgeWithEmbeddiumFamilySlitMeshHook()) {
			return SlitTerrainBackend.FORGE_EMBEDDIUM_BAKED_MODEL;
		}
		return SlitTerrainBackend.VANILLA_BAKED_MODEL;
	}

	/**
	 * Prints nothing when the local player field is null, because line() sends each message
	 * through it. The last three parameters are printed under the server heading and are not
	 * computed here.
	 */
	public static void showInChat(
			Minecraft minecraft,
			boolean serverSeamlessSlippage,
			boolean anyPlayerShaderSuppress,
			boolean executorShaderSuppress) {
		if (minecraft.f_91074_ == null) {
			return;
		}

		DreamshiftConfig config = DreamshiftConfig.get();
		SlitTerrainBackend slit = slitTerrainBackend();
		// Uses the same condition SlippageFaceRenderer.render applies outside legacy mode. Legacy
		// mode is not taken into account in this line.
		boolean overlay = config.enableSlippageOverlayRenderer
				&& ClientSlippageRenderCompatibility.shouldRenderSlitOverlayFallback();

		line(minecraft, "[Dreamshift] Slippage render status");
		line(minecraft, "  Slit terrain (client): " + slit);
		line(minecraft, "  Translucent overlay pass: " + (overlay ? "FALLBACK_OVERLAY" : "OFF (canonical baked slit)"));
		if (config.debugSlippageForceOverlayFallback) {
			line(minecraft, "  debugSlippageForceOverlayFallback=true (diagnostic only)");
		}
		if (config.debugSlippageOverlayDepthHack) {
			line(minecraft, "  debugSlippageOverlayDepthHack=true (overlay may ignore depth if drawn)");
		}

		line(minecraft, "  Fabric+Sodium chunk slit hook: " + ClientSlippageRenderCompatibility.fabricWithSodiumSlitMeshHook());
		line(minecraft, "  Forge+Embeddium/Rubidium chunk slit hook: " + ClientSlippageRenderCompatibility.forgeWithEmbeddiumFamilySlitMeshHook());
		line(minecraft, "  Seamless slippage portals suppressed (client policy): "
				+ ClientSlippageRenderCompatibility.shouldSuppressSeamlessSlippagePortals());

		line(minecraft, "  --- server (executing player) ---");
		line(minecraft, "  Seamless IP slippage portals allowed: " + serverSeamlessSlippage);
		line(minecraft, "  Any online player forces legacy slippage entry: " + anyPlayerShaderSuppress);
		line(minecraft, "  You are registered as shader-suppressing seamless: " + executorShaderSuppress);
	}

	/**
	 * Each line is sent as a plain literal text component.
	 */
	private static void line(Minecraft minecraft, String text) {
		minecraft.f_91074_.m_5661_(Component.m_237113_(text), false);
	}
}
