// Stand-in for Fabric Loader (net.fabricmc): only what Dreamshift uses.
package net.fabricmc.loader.api;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The loader, as far as the mod asks it which mods are loaded. The loaded mod ids are a plain set:
 * by default only minecraft, fabricloader and dreamshift; a test or run sets it with
 * {@link #setLoadedMods(Collection)} and puts the default back with {@link #resetLoadedMods()}.
 */
public final class FabricLoader {
    private static final Set<String> DEFAULT_MODS = Set.of("minecraft", "fabricloader", "dreamshift");
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Set<String> loadedMods = new CopyOnWriteArraySet<>(DEFAULT_MODS);

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Checks only this set; the real loader checks the mods it actually found.
     */
    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }

    /** Replaces the set of loaded mod ids. */
    public void setLoadedMods(Collection<String> modIds) {
        loadedMods.clear();
        loadedMods.addAll(modIds);
    }

    /** Puts back the default set: minecraft, fabricloader, dreamshift. */
    public void resetLoadedMods() {
        setLoadedMods(DEFAULT_MODS);
    }
}
