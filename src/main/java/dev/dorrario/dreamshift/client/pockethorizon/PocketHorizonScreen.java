/*
 * Base for the pocket horizon screens. Each tick it checks Pe061Ui.active(); once that is false it
 * skips the normal tick and calls removedFromPocketHorizon, which subclasses may extend.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class PocketHorizonScreen extends Screen {
    protected PocketHorizonScreen(Component title) {
        super(title);
    }

    @Override
    public void m_86600_() {
        if (!Pe061Ui.active()) {
            removedFromPocketHorizon();
            return;
        }
        super.m_86600_();
    }

    protected void removedFromPocketHorizon() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(null);
    }
}
