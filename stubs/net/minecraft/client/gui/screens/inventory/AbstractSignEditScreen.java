// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;

/** Editing one side of a sign. */
public abstract class AbstractSignEditScreen extends Screen {
    private final SignBlockEntity sign;
    private final boolean isFrontText;

    /**
     * filtered is ignored here; the game's editor uses it to choose the filtered sign lines.
     */
    protected AbstractSignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        super(Component.m_237115_("sign.edit"));
        this.sign = sign;
        this.isFrontText = isFrontText;
    }
}
