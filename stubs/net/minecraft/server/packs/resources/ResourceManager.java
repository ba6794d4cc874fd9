// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /**
     * Every resource under the directory (namespace-wide), whose full location passes the filter.
     */
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);
}
