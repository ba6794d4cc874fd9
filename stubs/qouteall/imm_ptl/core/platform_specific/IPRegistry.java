// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.imm_ptl.core.platform_specific;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Immersive Portals' registry entries (the portal entity type).
 */
public final class IPRegistry {
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256939_, "immersive_portals");

    public static final RegistryObject<EntityType<Portal>> PORTAL = ENTITY_TYPES.register("portal",
            () -> EntityType.Builder.<Portal>m_20704_(Portal::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20712_("immersive_portals:portal"));

    private IPRegistry() {
    }

    public static void registerEntities(IEventBus modBus) {
        // The stub DeferredRegister creates and registers the portal type here at once, while
        // Forge's waits for the bus's RegisterEvent.
        ENTITY_TYPES.register(modBus);
    }
}
