// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.packs.resources;

/**
 * Something that reloads from resources. The stand-in reloads synchronously: the server calls
 * reload with its resource manager at start.
 */
public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);

    default String getName() {
        return getClass().getSimpleName();
    }
}
