// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

/** The four lines on one side of a sign. */
public class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[] {Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()});
    }

    public SignText(Component[] messages) {
        this.messages = messages.clone();
    }

    /** The line (0..3); the filtered flag picks the filtered text, which is the same text here. */
    public Component m_277138_(int line, boolean filtered) {
        return messages[line];
    }
}
