// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Finds the renderer of an entity. Renderers are (re)built by reload from the registered
 * providers, as on a resource reload.
 */
public class EntityRenderDispatcher {
    private final EntityModelSet entityModels;
    private final ItemInHandRenderer itemInHandRenderer;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, PlayerRenderer> playerRenderers = Map.of();

    public EntityRenderDispatcher(EntityModelSet entityModels, ItemInHandRenderer itemInHandRenderer) {
        this.entityModels = entityModels;
        this.itemInHandRenderer = itemInHandRenderer;
    }

    public EntityModelSet entityModels() {
        return entityModels;
    }

    public void reload() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(itemInHandRenderer, entityModels);
        this.renderers = EntityRenderers.createEntityRenderers(context);
        this.playerRenderers = EntityRenderers.createPlayerRenderers(context);
    }

    /** The renderer for the entity's type; players get the classic player renderer. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Always the default renderer here; the game picks by the client player's skin model and
        // falls back to default.
        if (entity instanceof Player) {
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderers.get("default");
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
}
