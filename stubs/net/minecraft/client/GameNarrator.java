// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** Screen narration; only the empty title is kept. */
public class GameNarrator {
    public static final Component f_93310_ = Component.m_237119_();
}
