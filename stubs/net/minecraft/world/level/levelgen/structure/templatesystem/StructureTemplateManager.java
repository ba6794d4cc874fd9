// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Loads structure templates from data/<namespace>/structures/<path>.nbt and caches them.
 */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();
    private ResourceManager resourceManager;

    public StructureTemplateManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void onResourceManagerReload(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        cache.clear();
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::load);
    }

    /**
     * Only the resource manager is searched; Minecraft also looks in the world's generated
     * structures folder first.
     */
    private Optional<StructureTemplate> load(ResourceLocation id) {
        ResourceLocation file = new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt");
        Optional<Resource> resource = resourceManager.m_213713_(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream input = resource.get().m_215507_()) {
            StructureTemplate template = new StructureTemplate();
            template.load(NbtIo.m_128939_(input));
            return Optional.of(template);
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }
}
