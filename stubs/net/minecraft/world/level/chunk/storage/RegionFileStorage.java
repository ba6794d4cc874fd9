// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The region files of one folder, cached by packed region position.
 */
public class RegionFileStorage implements AutoCloseable {
    private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();
    private final Path folder;

    public RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    public Path getFolder() {
        return folder;
    }

    @Override
    public void close() throws IOException {
        for (RegionFile file : regionCache.values()) {
            file.close();
        }
        regionCache.clear();
    }
}
