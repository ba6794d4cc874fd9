// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** A chat line: the gui tick it was added at and its text. */
public record GuiMessage(int f_90786_, Component f_240363_) {
}
