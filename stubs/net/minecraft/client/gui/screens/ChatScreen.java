// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input screen. */
public class ChatScreen extends Screen {
    /**
     * initial is ignored here; the game's chat screen starts with it in the input box.
     */
    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
    }
}
