// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.SubtitleOverlay;

/** The in-game HUD: chat, debug overlay, subtitles and its tick counter. Drawing does nothing. */
public class Gui {
    protected final Minecraft f_92986_;
    protected final ChatComponent f_92988_;
    protected final DebugScreenOverlay f_92995_;
    protected final SubtitleOverlay f_92996_;
    protected int f_92989_;

    public Gui(Minecraft minecraft) {
        this.f_92986_ = minecraft;
        this.f_92988_ = new ChatComponent(minecraft);
        this.f_92995_ = new DebugScreenOverlay(minecraft);
        this.f_92996_ = new SubtitleOverlay(minecraft);
    }

    public ChatComponent m_93076_() {
        return f_92988_;
    }

    public int m_93079_() {
        return f_92989_;
    }

    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
    }

    /** One client tick of the HUD. */
    public void tick() {
        // Only the counter advances here; the game's HUD tick also runs its message and title
        // timers.
        f_92989_++;
    }
}
