/*
 * Swaps some vanilla title-screen textures for Dreamshift's own copies when the main menu theme is
 * enabled in the config. The renderer passes each texture id to the public method, which reads the
 * config flag and hands it to the testable two-argument overload. The result is either the
 * unchanged id or the same path under the Dreamshift namespace.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import net.minecraft.resources.ResourceLocation;

public final class DreamshiftMainMenuTheme {
    private static final String TITLE_TEXTURE_PREFIX = "textures/gui/title/";

    private DreamshiftMainMenuTheme() {
    }

    public static ResourceLocation texture(ResourceLocation vanillaTexture) {
        return texture(vanillaTexture, DreamshiftConfig.get().enableMainMenuTheme);
    }

    /**
     * Only minecraft-namespace paths under textures/gui/title/ are candidates, and every other id
     * comes back as the same object.
     */
    static ResourceLocation texture(ResourceLocation vanillaTexture, boolean themeEnabled) {
        if (!themeEnabled || !"minecraft".equals(vanillaTexture.m_135827_())) {
            return vanillaTexture;
        }

        if (!vanillaTexture.m_135815_().startsWith(TITLE_TEXTURE_PREFIX)) {
            return vanillaTexture;
        }

        String path = vanillaTexture.m_135815_();
        boolean themedLogo = path.equals("textures/gui/title/minecraft.png")
            || path.equals("textures/gui/title/edition.png");
        // For example, textures/gui/title/background/panorama_0.png is themed, but
        // panorama_overlay.png matches the prefix and suffix and is excluded, so the vanilla
        // overlay stays.
        boolean themedPanorama = path.startsWith("textures/gui/title/background/panorama_")
            && path.endsWith(".png")
            && !path.endsWith("panorama_overlay.png");

        // A themed path keeps its path string but gets Dreamshift.id's namespace, so a Dreamshift
        // resource must exist at that same path.
        return !themedLogo && !themedPanorama ? vanillaTexture : Dreamshift.id(path);
    }
}
