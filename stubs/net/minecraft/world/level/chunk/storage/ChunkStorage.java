// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Chunk storage of a level folder (its region/ subfolder).
 */
public class ChunkStorage implements AutoCloseable {
    private final IOWorker worker;

    public ChunkStorage(Path regionFolder) {
        this.worker = new IOWorker(regionFolder);
    }

    protected IOWorker worker() {
        return worker;
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }
}
