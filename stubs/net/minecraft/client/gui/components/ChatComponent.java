// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat history, newest message first. Added messages are also printed. */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<GuiMessage> allMessages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Adds a line to the top of the history, stamped with the current gui tick. */
    public void addMessage(Component message) {
        int tick = minecraft.f_91065_ == null ? 0 : minecraft.f_91065_.m_93079_();
        // Nothing caps this history; the game's chat keeps only the newest 100 messages.
        allMessages.add(0, new GuiMessage(tick, message));
        System.out.println("[chat] " + message.getString());
    }

    /** A copy of the history, newest first. */
    public List<GuiMessage> messages() {
        return List.copyOf(allMessages);
    }
}
