// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Collects entries of one registry for a mod. Attaching it to the mod bus creates the entries and
 * adds them to the registry of that key (a Forge registry not known yet is created and added to
 * the root registry); entries added afterwards are registered at once.
 */
public final class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private Registry<T> registry;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        return new DeferredRegister<>(registryKey, modId);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modId, name));
        entries.put(object, supplier);
        if (registry != null) {
            bind(object, supplier);
        }
        return object;
    }

    /**
     * The bus argument is ignored in this stub, and entries are created at once. Forge instead
     * adds a listener to the bus and registers the entries when its RegisterEvent fires.
     */
    public void register(IEventBus bus) {
        if (registry != null) {
            throw new IllegalStateException("DeferredRegister for " + registryKey + " is already attached");
        }
        registry = registry();
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            bind(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private <I extends T> void bind(RegistryObject<I> object, Supplier<? extends T> supplier) {
        I value = (I) supplier.get();
        object.bind(Registry.m_122965_(registry, object.id(), value));
    }

    @SuppressWarnings("unchecked")
    private Registry<T> registry() {
        Registry<Registry<?>> root = BuiltInRegistries.f_257047_;
        Registry<T> existing = (Registry<T>) root.m_7745_(registryKey.m_135782_());
        if (existing != null) {
            return existing;
        }
        MappedRegistry<T> created = new MappedRegistry<>(registryKey);
        Registry.m_122965_(root, registryKey.m_135782_(), created);
        return created;
    }
}
