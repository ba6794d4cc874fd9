// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A plain message on a dirt background, such as "Saving world". */
public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen(Component message) {
        super(message);
    }
}
