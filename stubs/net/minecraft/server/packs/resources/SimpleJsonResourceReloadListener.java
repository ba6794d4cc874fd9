// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Reads every data/<namespace>/<directory>/<path>.json into a map keyed <namespace>:<path>
 * and hands the map (a Map<ResourceLocation, JsonElement>) to m_5787_.
 */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final String SUFFIX = ".json";

    /** Profiling is not recorded. */
    private static final ProfilerFiller NO_PROFILER = new ProfilerFiller() {
    };

    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void m_5787_(Object prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager resourceManager) {
        // Prepares and applies at once on the calling thread, where the game splits the two across
        // its reload executors; the profiler records nothing.
        m_5787_(prepare(resourceManager), resourceManager, NO_PROFILER);
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonElement> result = new HashMap<>();
        int prefixLength = directory.length() + 1;
        for (Map.Entry<ResourceLocation, Resource> entry
                : resourceManager.m_214159_(directory, id -> id.m_135815_().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(prefixLength, path.length() - SUFFIX.length()));
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonElement element = gson.fromJson(reader, JsonElement.class);
                if (element != null && result.putIfAbsent(id, element) != null) {
                    throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                }
            } catch (IOException | JsonParseException | IllegalArgumentException exception) {
                // Unreadable files are reported on standard error, not through the game's logger,
                // and then skipped.
                System.err.println("Couldn't parse data file " + id + " from " + file + ": " + exception);
            }
        }
        return result;
    }
}
