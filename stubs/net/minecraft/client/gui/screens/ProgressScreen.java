// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.GameNarrator;

/** Shown while the game works on something, such as joining a world. */
public class ProgressScreen extends Screen {
    private final boolean clearScreenAfterStop;

    public ProgressScreen(boolean clearScreenAfterStop) {
        super(GameNarrator.f_93310_);
        this.clearScreenAfterStop = clearScreenAfterStop;
    }
}
