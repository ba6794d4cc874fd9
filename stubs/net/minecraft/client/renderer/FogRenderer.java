// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

/** Fog set-up (a mixin target; the game's fog maths is not kept). */
public class FogRenderer {
    /** Which fog is being set up. */
    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
