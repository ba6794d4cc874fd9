/*
 * Picks the Forge dimension provider by checking the Forge mod list for any of three Immersive
 * Portals mod ids. It returns the Immersive Portals-backed provider on the first match and the
 * shared NoopDimensionProvider otherwise, and DimensionProviderPlatform.create delegates here.
 */
package dev.dorrario.dreamshift.compat.dimension.forge;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.dimension.DimensionProvider;
import dev.dorrario.dreamshift.compat.dimension.NoopDimensionProvider;
import dev.dorrario.dreamshift.forge.compat.dimension.ImmersivePortalsDimensionProviderForge;

import net.minecraftforge.fml.ModList;

/**
 * Forge-only internal implementation class used by
 * {@code @ExpectPlatform}. Architectury requires that the class name
 * after removing {@code Impl} matches {@code DimensionProviderPlatform}.
 */
public final class DimensionProviderPlatformImpl {

    /**
     * Ids are tried in array order and the first loaded one wins; the matched id is written to the
     * log so it shows which id was found.
     */
    private static final String[] IMMERSIVE_PORTALS_MOD_IDS = {
        "imm_ptl_core",
        "immersive_portals",
        "imm_ptl"
    };

    private DimensionProviderPlatformImpl() {
    }

    public static DimensionProvider create() {
        ModList modList = ModList.get();
        // A null mod list skips detection and falls through to the no-op provider, the same result
        // as when no id matches.
        if (modList != null) {
            for (String modId : IMMERSIVE_PORTALS_MOD_IDS) {
                if (modList.isLoaded(modId)) {
                    Dreamshift.LOGGER.info(
                        "Immersive Portals detected on Forge (modId={}); using its DimensionAPI for per-world Dreamspaces.",
                        modId);
                    return ImmersivePortalsDimensionProviderForge.create();
                }
            }
        }
        Dreamshift.LOGGER.info(
            "Immersive Portals not detected on Forge; per-world Dreamspaces are unavailable (NoopDimensionProvider).");
        return NoopDimensionProvider.INSTANCE;
    }
}
