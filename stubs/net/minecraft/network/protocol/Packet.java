// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.protocol;

/** A message between server and client; here packets are only recorded, never encoded. */
public interface Packet<T> {
}
