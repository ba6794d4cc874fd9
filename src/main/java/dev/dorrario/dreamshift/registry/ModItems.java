/*
 * Registers the mod's standalone items through its own deferred item register, separate from the
 * one in ModBlocks. Because of that, init here must also be called for UNWRITTEN_INDEX to be
 * created. The only item passes 1 to its single Item.Properties call.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.item.UnwrittenIndexItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public final class ModItems {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create("dreamshift", Registries.f_256913_);

    public static final RegistrySupplier<Item> UNWRITTEN_INDEX = ITEMS.register(
            "unwritten_index",
            () -> new UnwrittenIndexItem(new Item.Properties().m_41487_(1)));

    private ModItems() {
    }

    public static void init() {
        ITEMS.register();
    }
}
