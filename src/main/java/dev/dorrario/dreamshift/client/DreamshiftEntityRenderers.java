/*
 * Binds each of the four custom entity types to its renderer factory through Architectury's
 * registry. StillLifeSkinManager.init runs first.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.registry.client.level.entity.EntityRendererRegistry;
import dev.dorrario.dreamshift.client.render.DreamspaceCeilingLegRenderer;
import dev.dorrario.dreamshift.client.render.DreamspaceObserverRenderer;
import dev.dorrario.dreamshift.client.render.PocketZombiePigmanRenderer;
import dev.dorrario.dreamshift.client.render.StillLifeRenderer;
import dev.dorrario.dreamshift.client.render.StillLifeSkinManager;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

public final class DreamshiftEntityRenderers {
    private DreamshiftEntityRenderers() {
    }

    public static void init() {
        // The skin manager is started before any renderer is registered, including the still-life
        // renderer.
        StillLifeSkinManager.init();
        // The factories are constructor references, so renderers are only built when the registry
        // invokes them.
        EntityRendererRegistry.register(ModEntityTypes.DREAMSPACE_OBSERVER, DreamspaceObserverRenderer::new);
        EntityRendererRegistry.register(ModEntityTypes.DREAMSPACE_CEILING_LEG, DreamspaceCeilingLegRenderer::new);
        EntityRendererRegistry.register(ModEntityTypes.STILL_LIFE, StillLifeRenderer::new);
        EntityRendererRegistry.register(ModEntityTypes.POCKET_ZOMBIE_PIGMAN, PocketZombiePigmanRenderer::new);
    }
}
