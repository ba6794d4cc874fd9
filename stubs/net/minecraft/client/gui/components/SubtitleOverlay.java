// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The subtitles box; drawing does nothing. */
public class SubtitleOverlay {
    private final Minecraft minecraft;

    public SubtitleOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_280227_(GuiGraphics graphics) {
    }
}
