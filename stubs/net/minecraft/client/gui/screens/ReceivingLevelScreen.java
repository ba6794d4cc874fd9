// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.GameNarrator;

/** Shown while the level of a new dimension is received. */
public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(GameNarrator.f_93310_);
    }
}
