// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.fml;

import java.util.Set;

/**
 * The loaded mods: Forge and Minecraft themselves, Dreamshift, and the Immersive Portals
 * stand-in (whose dimension API adds and removes levels in the stand-in server).
 */
public final class ModList {
    /**
     * Fixed here; Forge lists the mods it loaded.
     */
    private static final ModList INSTANCE = new ModList(Set.of("minecraft", "forge", "dreamshift", "imm_ptl_core"));

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
