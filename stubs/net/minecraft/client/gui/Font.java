// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui;

/** The game's text renderer; drawing text does nothing here. */
public class Font {
}
