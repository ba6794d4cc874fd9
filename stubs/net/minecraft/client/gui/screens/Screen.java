// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A full-window screen. Minecraft.setScreen gives it the client and the gui size and calls init;
 * input arrives through the mouse and key methods. Escape closes it when it allows; closing goes
 * back to no screen. Drawing does nothing.
 */
public abstract class Screen {
    private final Component title;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component m_96636_() {
        return title;
    }

    /** Called by the client when the screen is shown or the window is resized. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font();
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    protected void m_7856_() {
    }

    public void m_86600_() {
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Always false in this stub; the game's screen first offers the click to its widgets.
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** Escape (256) closes the screen when m_6913_ allows it. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        // The game's screen also moves focus with Tab and the arrow keys; this stub does not.
        return false;
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    public boolean m_6913_() {
        return true;
    }

    protected boolean m_264396_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    /** Closes this screen. */
    public void m_7379_() {
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    /** Called when the client replaces this screen. */
    public void m_7861_() {
    }
}
