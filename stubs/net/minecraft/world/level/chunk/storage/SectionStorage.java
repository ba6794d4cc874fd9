// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Per-section data storage (such as points of interest) of a level folder.
 */
public class SectionStorage<R> implements AutoCloseable {
    private final IOWorker worker;

    public SectionStorage(Path folder) {
        this.worker = new IOWorker(folder);
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }
}
