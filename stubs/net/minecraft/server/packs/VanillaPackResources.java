// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.packs;

/** The game's built-in resources. */
public class VanillaPackResources implements PackResources {
}
