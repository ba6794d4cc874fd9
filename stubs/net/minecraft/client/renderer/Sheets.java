// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

/** Materials of sheet-drawn blocks (a mixin target). */
public class Sheets {
}
