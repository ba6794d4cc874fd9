// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.registry.registries;

import java.util.function.Supplier;

/**
 * Supplies an entry of a DeferredRegister once the register has been registered.
 */
public interface RegistrySupplier<T> extends Supplier<T> {
    @Override
    T get();
}
