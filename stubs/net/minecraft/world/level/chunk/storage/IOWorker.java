// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;

/**
 * Queues chunk writes to a region storage. The stand-in never queues anything, so it is always
 * idle and a synchronize completes at once.
 */
public class IOWorker implements AutoCloseable {
    private final RegionFileStorage storage;
    private final Map<ChunkPos, Object> pendingWrites = new LinkedHashMap<>();

    public IOWorker(Path folder) {
        this.storage = new RegionFileStorage(folder);
    }

    public CompletableFuture<Void> m_182498_(boolean flush) {
        pendingWrites.clear();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() throws IOException {
        storage.close();
    }
}
