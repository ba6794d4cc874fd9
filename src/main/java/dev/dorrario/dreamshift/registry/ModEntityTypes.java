/*
 * Registers four entity types under the dreamshift namespace through one deferred register. In
 * init, it also attaches attribute suppliers to three of them. Each builder names its type with
 * the string form of Dreamshift.id for the same path used as the register key. The ceiling leg is
 * the only type with no attribute registration, and it takes a far larger value in the builder
 * call where the other types pass 8 or 10.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.level.entity.EntityAttributeRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceCeilingLegEntity;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;
import dev.dorrario.dreamshift.entity.PocketZombiePigmanEntity;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntityTypes {
    /**
     * Goes to the same builder call that receives 8 for the observer and 10 for the monsters, so
     * the ceiling leg's value is 32 times the observer's.
     */
    private static final int DISTANT_SCRIPTED_ENTITY_TRACKING_RANGE = 256;

    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create("dreamshift", Registries.f_256939_);

    public static final RegistrySupplier<EntityType<DreamspaceObserverEntity>> DREAMSPACE_OBSERVER =
            ENTITY_TYPES.register("dreamspace_observer", () -> EntityType.Builder
                    .m_20704_(DreamspaceObserverEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(8)
                    .m_20717_(2)
                    .m_20712_(Dreamshift.id("dreamspace_observer").toString()));

    public static final RegistrySupplier<EntityType<DreamspaceCeilingLegEntity>> DREAMSPACE_CEILING_LEG =
            ENTITY_TYPES.register("dreamspace_ceiling_leg", () -> EntityType.Builder
                    .m_20704_(DreamspaceCeilingLegEntity::new, MobCategory.MISC)
                    .m_20699_(0.2F, 0.2F)
                    .m_20702_(DISTANT_SCRIPTED_ENTITY_TRACKING_RANGE)
                    .m_20717_(1)
                    .m_20712_(Dreamshift.id("dreamspace_ceiling_leg").toString()));

    public static final RegistrySupplier<EntityType<StillLifeEntity>> STILL_LIFE =
            ENTITY_TYPES.register("still_life", () -> EntityType.Builder
                    .m_20704_(StillLifeEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_(Dreamshift.id("still_life").toString()));

    /**
     * This is the only builder here with the extra no-argument call after sizing. Like still life,
     * it uses the MONSTER category.
     */
    public static final RegistrySupplier<EntityType<PocketZombiePigmanEntity>> POCKET_ZOMBIE_PIGMAN =
            ENTITY_TYPES.register("pocket_zombie_pigman", () -> EntityType.Builder
                    .m_20704_(PocketZombiePigmanEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20719_()
                    .m_20702_(10)
                    .m_20717_(2)
                    .m_20712_(Dreamshift.id("pocket_zombie_pigman").toString()));

    private ModEntityTypes() {
    }

    /**
     * The attribute registrations take the suppliers declared above and follow the type register
     * call. The observer, still life and pigman each get one; the ceiling leg gets none.
     */
    public static void init() {
        ENTITY_TYPES.register();
        EntityAttributeRegistry.register(DREAMSPACE_OBSERVER, DreamspaceObserverEntity::createAttributes);
        EntityAttributeRegistry.register(STILL_LIFE, StillLifeEntity::createAttributes);
        EntityAttributeRegistry.register(POCKET_ZOMBIE_PIGMAN, PocketZombiePigmanEntity::createAttributes);
    }
}
