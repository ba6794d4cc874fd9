// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.api.distmarker;

/**
 * The physical side: a game client or a dedicated server.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
