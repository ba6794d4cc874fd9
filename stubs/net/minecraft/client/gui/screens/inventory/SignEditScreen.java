// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.level.block.entity.SignBlockEntity;

/** The standing or wall sign editor. */
public class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        super(sign, isFrontText, filtered);
    }
}
