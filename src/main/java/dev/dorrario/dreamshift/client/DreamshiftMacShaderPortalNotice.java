/*
 * Logs a single warning about Iris shaderpacks and Immersive Portals on macOS, the first time the
 * client is ready for portal worlds. The phasing client's pre-tick handler calls it on every ready
 * tick, so the static flag is the only thing stopping repeats.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.Util;

public final class DreamshiftMacShaderPortalNotice {
    /**
     * Set only after every check passes, so the checks are retried on later calls until they all
     * succeed once.
     */
    private static boolean warned;

    private DreamshiftMacShaderPortalNotice() {
    }

    public static void maybeWarnOnce() {
        if (warned) {
            return;
        }
        // Calls made before portal client worlds can be used return without setting the flag, so
        // they do not use up the one warning.
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            return;
        }
        if (Util.m_137581_() != Util.OS.OSX) {
            return;
        }

        warned = true;
        Dreamshift.LOGGER.warn(
            "Dreamshift: on macOS, especially Apple Silicon, Immersive Portals may render incorrectly with Iris shaderpacks "
                + "because of macOS OpenGL/shader limits and Immersive Portals shader clipping. If portals are invisible, "
                + "distorted, fail to render, or the game crashes, disable shaders or test with Sodium only."
        );
    }
}
