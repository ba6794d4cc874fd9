// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The loading context of the one mod here; it keeps the extensions the mod registers (such as its
 * config screen factory), one per extension point.
 */
public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public <T extends Record & IExtensionPoint<T>> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    /**
     * The extension registered for a point, as the game reads it (e.g. the mods list asking for
     * a config screen factory).
     */
    public <T> Optional<T> getExtension(Class<T> point) {
        Supplier<?> extension = extensions.get(point);
        return extension == null ? Optional.empty() : Optional.of(point.cast(extension.get()));
    }
}
