// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.registry.client.level.entity;

import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Registers entity renderer providers with the game's EntityRenderers; the entity type must be
 * registered by then.
 */
public final class EntityRendererRegistry {
    private EntityRendererRegistry() {
    }

    public static <T extends Entity> void register(Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> provider) {
        EntityRenderers.register(type.get(), provider);
    }
}
