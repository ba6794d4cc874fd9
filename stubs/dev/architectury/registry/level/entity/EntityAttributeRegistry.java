// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.registry.level.entity;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/**
 * Gives living entity types their default attributes (kept by DefaultAttributes, resolved once
 * the type is registered).
 */
public final class EntityAttributeRegistry {
    private EntityAttributeRegistry() {
    }

    public static void register(Supplier<? extends EntityType<? extends LivingEntity>> type,
                                Supplier<AttributeSupplier.Builder> attributes) {
        DefaultAttributes.register(type, attributes);
    }
}
