// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

/**
 * The chunk storage of a server level (its region/ folder).
 */
public class ChunkMap extends ChunkStorage {
    public ChunkMap(Path regionFolder) {
        super(regionFolder);
    }

    /** Waits until queued chunk writes are on disk. */
    public void m_63514_() {
        worker().m_182498_(true).join();
    }

    /** The worker that reads and writes this level's region files. */
    public IOWorker m_196922_() {
        return worker();
    }
}
