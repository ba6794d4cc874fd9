/*
 * Registers one global loot modifier serializer, the codec from
 * IndustrialRebirthVillageLootModifier, under the dreamshift namespace through a deferred
 * register; register must attach that register to a mod event bus before the entry can take
 * effect.
 */
package dev.dorrario.dreamshift.dreamspace.forge;

import com.mojang.serialization.Codec;

import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DreamshiftForgeLootInit {
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "dreamshift");

    /**
     * Must stay declared after LOOT_MODIFIERS, since static fields initialise in order; the
     * supplier reads CODEC only when the deferred register fires.
     */
    public static final RegistryObject<Codec<? extends IGlobalLootModifier>> INDUSTRIAL_REBIRTH_VILLAGE =
            LOOT_MODIFIERS.register("industrial_rebirth_village", () -> IndustrialRebirthVillageLootModifier.CODEC);

    private DreamshiftForgeLootInit() {
    }

    public static void register(IEventBus modBus) {
        LOOT_MODIFIERS.register(modBus);
    }
}
