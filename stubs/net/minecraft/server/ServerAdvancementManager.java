// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The advancements of the loaded data: one per advancements/*.json file.
 */
public class ServerAdvancementManager {
    private static final String DIRECTORY = "advancements";
    private static final String SUFFIX = ".json";

    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public void reload(ResourceManager resourceManager) {
        advancements.clear();
        for (ResourceLocation file : resourceManager.m_214159_(DIRECTORY, id -> id.m_135815_().endsWith(SUFFIX)).keySet()) {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(DIRECTORY.length() + 1, path.length() - SUFFIX.length()));
            // Each file becomes a bare Advancement with only its id, and its JSON is never read,
            // unlike Minecraft, which parses criteria, rewards and parent.
            advancements.put(id, new Advancement(id));
        }
    }

    /** Adds an advancement that has no data file. */
    public Advancement add(ResourceLocation id) {
        return advancements.computeIfAbsent(id, Advancement::new);
    }

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
