// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Supplies an entry of a Forge DeferredRegister once the register is attached to its bus.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    ResourceLocation id() {
        return id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        // Forge throws NullPointerException here; this stub throws IllegalStateException.
        if (value == null) {
            throw new IllegalStateException("Registry object " + id + " is not present");
        }
        return value;
    }
}
