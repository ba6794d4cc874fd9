/*
 * Puts a confirm dialog in front of the first title screen shown on macOS. The caller passes each
 * screen about to be shown and displays whatever comes back. That is either the same screen or,
 * once per run, a ConfirmScreen that keeps the original title screen and returns to it if the
 * player continues.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class DreamshiftMacShaderPortalWarning {
    /**
     * Static flag that holds for the whole client session, so the dialog appears at most once even
     * when the title screen is opened again.
     */
    private static boolean shown;

    private DreamshiftMacShaderPortalWarning() {
    }

    public static Screen maybeWrapTitleScreen(Screen incoming) {
        if (shown) {
            return incoming;
        }
        // Other screens pass through and leave the flag unset, so the dialog still waits for the
        // first TitleScreen.
        if (!(incoming instanceof TitleScreen)) {
            return incoming;
        }
        if (Util.m_137581_() != Util.OS.OSX) {
            return incoming;
        }

        shown = true;
        // Kept so the callback can restore this exact title screen after the player confirms.
        Screen titleScreen = incoming;
        return new ConfirmScreen(
            continueGame -> {
                Minecraft minecraft = Minecraft.m_91087_();
                // The callback gets true from the continue button and false from the button with
                // the menu.quit label.
                if (continueGame) {
                    minecraft.m_91152_(titleScreen);
                } else {
                    minecraft.m_91395_();
                }
            },
            Component.m_237115_("screen.dreamshift.mac_shader_portals.title"),
            Component.m_237115_("screen.dreamshift.mac_shader_portals.message"),
            Component.m_237115_("screen.dreamshift.mac_shader_portals.continue"),
            Component.m_237115_("menu.quit")
        );
    }
}
