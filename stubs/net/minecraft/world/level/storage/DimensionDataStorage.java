// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The SavedData of one level, by name, backed by <name>.dat files in the level's data folder.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * Returns the data under the name: cached, else read from its file with load, else made by
     * factory (and kept).
     */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        T existing = get(load, name);
        if (existing != null) {
            return existing;
        }
        T created = factory.get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && !cache.containsKey(name)) {
            cached = readSavedData(load, name);
            cache.put(name, cached);
        }
        return (T) cached;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    public File getDataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    /** Writes every dirty entry to its file. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data != null) {
                data.m_77757_(getDataFile(name));
            }
        });
    }

    private <T extends SavedData> T readSavedData(Function<CompoundTag, T> load, String name) {
        File file = getDataFile(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            CompoundTag root = NbtIo.m_128937_(file);
            return load.apply(root.m_128469_("data"));
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read data " + file, exception);
        }
    }
}
