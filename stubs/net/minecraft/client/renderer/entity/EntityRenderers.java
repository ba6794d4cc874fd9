// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer providers registered per entity type; renderers are built from them. */
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    public static synchronized <T extends Entity> void register(EntityType<? extends T> type,
            EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static synchronized EntityRendererProvider<?> provider(EntityType<?> type) {
        return PROVIDERS.get(type);
    }

    /** Builds one renderer per registered type. */
    public static synchronized Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(
            EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
        // A provider's exception escapes as it is here; the game rethrows it as
        // IllegalArgumentException naming the type.
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }

    /** The player renderers by skin model: "default" (classic arms) and "slim". */
    public static Map<String, PlayerRenderer> createPlayerRenderers(EntityRendererProvider.Context context) {
        return Map.of("default", new PlayerRenderer(context, false), "slim", new PlayerRenderer(context, true));
    }
}
