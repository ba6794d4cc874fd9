/*
 * Draws a three-button game menu in the Pe061Ui style and turns clicks on those buttons into
 * screen changes. The two mouse handlers work as a pair: the first arms the button index under the
 * pointer in pressed, and the second clears it and calls activate only if the pointer is still
 * over that same button. Drawing and hit testing share buttonX, buttonY and over, so they stay in
 * step.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class PocketHorizonPauseScreen extends PocketHorizonScreen {
    private static final int BUTTON_WIDTH = 160;
    private static final int BUTTON_HEIGHT = 26;
    private static final String[] LABELS = {"Back to game", "Options", "Quit to title"};
    /**
     * Index of the armed button, or -1 when none; it is set only by a left-button hit and cleared
     * on every call of the second mouse handler.
     */
    private int pressed = -1;

    public PocketHorizonPauseScreen() {
        super(Component.m_237113_("Game menu"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Pe061Ui.begin();
        Pe061Ui.drawMenuBackground(graphics, this.f_96543_, this.f_96544_);
        Pe061Ui.drawCenteredShadow(graphics, "Game menu", this.f_96543_ / 2, 24, 0xFFFFFFFF);
        for (int index = 0; index < LABELS.length; index++) {
            Pe061Ui.drawButton(graphics, buttonX(), buttonY(index), BUTTON_WIDTH, BUTTON_HEIGHT,
                    LABELS[index], pressed == index && over(index, mouseX, mouseY), true);
        }
        Pe061Ui.end();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (int index = 0; index < LABELS.length; index++) {
                if (over(index, mouseX, mouseY)) {
                    pressed = index;
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // pressed is cleared before the checks, so any event reaching this handler disarms the
        // button. Pressing Options and dragging off before letting go does nothing.
        int released = pressed;
        pressed = -1;
        if (button == 0 && released >= 0 && over(released, mouseX, mouseY)) {
            activate(released);
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void activate(int index) {
        if (this.f_96541_ == null) return;
        // Index 0 passes null and index 1 opens OptionsScreen with this menu as its parent. Any
        // other index takes the quit path, which does nothing when f_91073_ is null.
        if (index == 0) this.f_96541_.m_91152_(null);
        else if (index == 1) this.f_96541_.m_91152_(new OptionsScreen(this, this.f_96541_.f_91066_));
        else if (this.f_96541_.f_91073_ != null) {
            this.f_96541_.f_91073_.m_7462_();
            this.f_96541_.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
            this.f_96541_.m_91152_(new TitleScreen());
        }
    }

    private int buttonX() { return (this.f_96543_ - BUTTON_WIDTH) / 2; }
    /**
     * Rows start at 48 and step 32 with height 26, so buttons sit at y 48, 80 and 112 with 6
     * pixels between them.
     */
    private int buttonY(int index) { return 48 + index * 32; }
    private boolean over(int index, double mouseX, double mouseY) {
        return Pe061Ui.contains(mouseX, mouseY, buttonX(), buttonY(index), BUTTON_WIDTH, BUTTON_HEIGHT);
    }

    @Override public boolean m_7043_() { return true; }
}
