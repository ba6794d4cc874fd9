// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Attribute suppliers per entity kind. The player's is built in; loaders add the others through
 * register (Architectury's EntityAttributeRegistry stand-in calls it), resolved when first asked.
 */
public final class DefaultAttributes {
    private static final Map<Supplier<? extends EntityType<?>>, Supplier<AttributeSupplier.Builder>> PENDING =
            new LinkedHashMap<>();
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new LinkedHashMap<>();

    private DefaultAttributes() {
    }

    /** Stand-in hook: the loader's attribute registration lands here. */
    public static synchronized void register(Supplier<? extends EntityType<?>> type,
            Supplier<AttributeSupplier.Builder> builder) {
        PENDING.put(type, builder);
    }

    public static synchronized AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        PENDING.entrySet().removeIf(entry -> {
            EntityType<?> resolved;
            try {
                resolved = entry.getKey().get();
            } catch (RuntimeException notRegisteredYet) {
                return false;
            }
            SUPPLIERS.put(resolved, entry.getValue().get().m_22265_());
            return true;
        });
        if (type == EntityType.f_20532_) {
            return SUPPLIERS.computeIfAbsent(type, ignored -> Player.m_36340_().m_22265_());
        }
        return SUPPLIERS.get(type);
    }

}
