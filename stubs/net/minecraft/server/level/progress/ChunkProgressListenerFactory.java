// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.level.progress;

/**
 * Reports progress while a level's spawn chunks are prepared; the stand-in reports nothing.
 */
public interface ChunkProgressListenerFactory {
}
