// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;

/**
 * An open region file (.mca). The stand-in keeps chunks in memory, so nothing is read or written.
 */
public class RegionFile implements AutoCloseable {
    private final Path path;
    private boolean closed;

    public RegionFile(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
