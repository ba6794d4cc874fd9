/*
 * Applies the mod's window title and icon while enableMainMenuTheme is on, and restores the
 * vanilla icon when it is turned off. apply() sets the title on every call but loads the icon only
 * once, tracked by iconApplied. Setting the icon is done through MacosUtil on macOS and through
 * GLFW elsewhere. registerConfigListener hooks AutoConfig save and load events, so each config
 * change queues minecraft.m_91341_ on the client executor.
 */
package dev.dorrario.dreamshift.client;

import com.mojang.blaze3d.platform.IconSet;
import com.mojang.blaze3d.platform.MacosUtil;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class DreamshiftWindowBranding {
	private static final ResourceLocation WINDOW_ICON = Dreamshift.id("app_icon.png");

	/**
	 * True while the custom icon is on the window, so the icon file is read at most once until it
	 * is restored.
	 */
	private static boolean iconApplied;
	private static boolean configListenerRegistered;

	private DreamshiftWindowBranding() {
	}

	/** Refresh the window title whenever the Dreamshift config is saved or loaded. */
	public static void registerConfigListener() {
		// Guards against registering the save and load listeners twice.
		if (configListenerRegistered) {
			return;
		}
		ConfigHolder<DreamshiftConfig> configHolder = AutoConfig.getConfigHolder(DreamshiftConfig.class);
		configHolder.registerSaveListener((holder, config) -> {
			refresh();
			// Returns PASS after refreshing.
			return InteractionResult.PASS;
		});
		configHolder.registerLoadListener((holder, config) -> {
			refresh();
			return InteractionResult.PASS;
		});
		configListenerRegistered = true;
	}

	private static void refresh() {
		Minecraft minecraft = Minecraft.m_91087_();
		// Queued through execute instead of being run directly inside the listener.
		minecraft.execute(minecraft::m_91341_);
	}

	public static void apply(Minecraft minecraft) {
		Window window = minecraft.m_91268_();
		if (!DreamshiftConfig.get().enableMainMenuTheme) {
			if (iconApplied) {
				// If the restore fails, iconApplied stays true, so the next apply() tries again.
				// When disabled, apply() leaves the title as it is.
				iconApplied = !restoreVanillaIcon(minecraft, window);
			}
			return;
		}

		window.m_85422_(title());
		// A failed load leaves iconApplied false, so the next apply() retries.
		if (!iconApplied) {
			iconApplied = applyIcon(minecraft, window);
		}
	}

	private static boolean restoreVanillaIcon(Minecraft minecraft, Window window) {
		try {
			window.m_280655_(minecraft.m_246804_(), IconSet.RELEASE);
			return true;
		} catch (IOException | RuntimeException exception) {
			Dreamshift.LOGGER.warn("Failed to restore the vanilla Minecraft window icon.", exception);
			return false;
		}
	}

	public static String title() {
		return "Project: Dreamshift v" + displayVersion();
	}

	private static String displayVersion() {
		// Falls back to "dev" when no mod with id "dreamshift" is found, which the pattern below
		// leaves unchanged.
		String version = Platform.getOptionalMod("dreamshift")
				.map(Mod::getVersion)
				.orElse("dev");

		// Drop a redundant ".0" patch so e.g. "0.1.0" reads as "0.1". Versions with
		// real patch numbers (e.g. 1.2.3) are left untouched.
		if (version.matches("\\d+\\.\\d+\\.0")) {
			// Cuts the last two characters: "2.4.0" becomes "2.4" and "1.10.0" becomes "1.10".
			return version.substring(0, version.length() - 2);
		}

		return version;
	}

	private static boolean applyIcon(Minecraft minecraft, Window window) {
		// The macOS path hands the icon stream to MacosUtil and skips the GLFW path below.
		if (Minecraft.f_91002_) {
			try {
				MacosUtil.m_247671_(() -> minecraft.m_91098_().m_215595_(WINDOW_ICON));
				return true;
			} catch (IOException | RuntimeException exception) {
				Dreamshift.LOGGER.warn("Failed to apply Dreamshift macOS application icon.", exception);
				return false;
			}
		}

		try (InputStream stream = minecraft.m_91098_().m_215595_(WINDOW_ICON);
				NativeImage image = NativeImage.m_85058_(stream);
				MemoryStack stack = MemoryStack.stackPush()) {
			// Four bytes per pixel: a 32×32 icon needs 4096 bytes. This buffer lives outside the
			// stack and must be freed by hand.
			ByteBuffer pixels = MemoryUtil.memAlloc(image.m_84982_() * image.m_85084_() * 4);
			try {
				pixels.asIntBuffer().put(image.m_266370_());
				// The GLFWImage struct comes from the MemoryStack and is popped when the try block
				// ends. GLFW copies the pixels before glfwSetWindowIcon returns, so freeing them
				// in finally is allowed.
				GLFWImage.Buffer icons = GLFWImage.malloc(1, stack);
				icons.width(image.m_84982_());
				icons.height(image.m_85084_());
				icons.pixels(pixels);
				GLFW.glfwSetWindowIcon(window.m_85439_(), icons);
			} finally {
				MemoryUtil.memFree(pixels);
			}
			return true;
		} catch (IOException | RuntimeException exception) {
			Dreamshift.LOGGER.warn("Failed to apply Dreamshift window icon.", exception);
			return false;
		}
	}
}
