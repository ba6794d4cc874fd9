// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Collects entries of one registry for a mod. {@link #register()} creates each entry and adds it
 * to the built-in registry under its id ({@code <mod id>:<name>} when given a name); entries added
 * afterwards are registered at once.
 */
public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<Registry<T>> registryKey;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<Registry<T>> registryKey) {
        this.modId = modId;
        this.registryKey = registryKey;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> registryKey) {
        return new DeferredRegister<>(modId, registryKey);
    }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        return register(new ResourceLocation(modId, name), supplier);
    }

    public <R extends T> RegistrySupplier<R> register(ResourceLocation id, Supplier<? extends R> supplier) {
        Entry<R> entry = new Entry<>(id, supplier);
        entries.add(entry);
        if (registered) {
            entry.registerInto(registry());
        }
        return entry;
    }

    public void register() {
        if (registered) {
            throw new IllegalStateException("DeferredRegister for " + registryKey + " is already registered");
        }
        registered = true;
        // Each entry is written into the built-in registry the moment register() runs, unlike
        // Architectury on Forge, which registers the entries later, during Forge's registry event
        // on the mod event bus.
        Registry<T> registry = registry();
        for (Entry<? extends T> entry : entries) {
            entry.registerInto(registry);
        }
    }

    @SuppressWarnings("unchecked")
    private Registry<T> registry() {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.f_257047_.m_7745_(registryKey.m_135782_());
        if (registry == null) {
            throw new IllegalStateException("No registry " + registryKey.m_135782_());
        }
        return registry;
    }

    private static final class Entry<R> implements RegistrySupplier<R> {
        private final ResourceLocation id;
        private final Supplier<? extends R> supplier;
        private R value;

        private Entry(ResourceLocation id, Supplier<? extends R> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        private void registerInto(Registry<? super R> registry) {
            value = Registry.m_122965_(registry, id, supplier.get());
        }

        @Override
        public R get() {
            if (value == null) {
                throw new IllegalStateException("Registry entry " + id + " is not registered yet");
            }
            return value;
        }
    }
}
