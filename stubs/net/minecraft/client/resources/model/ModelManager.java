// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** The baked models' atlases; starts with the block atlas. */
public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();

    public ModelManager() {
        // Unlike Minecraft, the block atlas exists here before any resource reload.
        addAtlas(new TextureAtlas(InventoryMenu.f_39692_, 1024, 1024));
    }

    public void addAtlas(TextureAtlas atlas) {
        atlases.put(atlas.location(), atlas);
    }

    /** The atlas at the location, or null if there is none. */
    public TextureAtlas m_119428_(ResourceLocation location) {
        return atlases.get(location);
    }
}
