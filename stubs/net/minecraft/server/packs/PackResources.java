// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.packs;

/** A resource pack's files. */
public interface PackResources {
}
