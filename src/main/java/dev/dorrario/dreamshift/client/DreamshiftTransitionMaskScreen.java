/*
 * A blank Screen whose only drawing is the transition mask overlay, used while a transition is
 * underway. All three boolean overrides return false, and the constructor is package-private, so
 * only code in this package creates it.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.client.GameNarrator;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class DreamshiftTransitionMaskScreen extends Screen {
    DreamshiftTransitionMaskScreen() {
        super(GameNarrator.f_93310_);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    protected boolean m_264396_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DreamshiftTransitionMaskOverlay.render(guiGraphics);
    }
}
