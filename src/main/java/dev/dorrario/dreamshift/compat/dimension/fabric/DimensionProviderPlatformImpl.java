package dev.dorrario.dreamshift.compat.dimension.fabric;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.dimension.DimensionProvider;
import dev.dorrario.dreamshift.compat.dimension.NoopDimensionProvider;
import dev.dorrario.dreamshift.fabric.compat.dimension.ImmersivePortalsDimensionProviderFabric;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Fabric side of the {@link DimensionProvider} bridge.
 *
 * <p>Probes for an Immersive Portals install using the known modid aliases and returns the
 * IP-backed provider when found. The {@link NoopDimensionProvider} is returned otherwise.</p>
 */
public final class DimensionProviderPlatformImpl {

    private DimensionProviderPlatformImpl() {}

    /** Known IP modid aliases; the same list as {@link dev.dorrario.dreamshift.compat.portal.fabric.PortalCompatPlatformImpl}. */
    private static final String[] IMMERSIVE_PORTALS_MOD_IDS = {
            "imm_ptl_core",
            "immersive_portals",
            "imm_ptl"
    };

    /**
     * Returns on the first alias found, so only one provider is built even when several aliases
     * are loaded. The order of the alias list decides which modId gets logged.
     */
    public static DimensionProvider create() {
        for (String modId : IMMERSIVE_PORTALS_MOD_IDS) {
            if (FabricLoader.getInstance().isModLoaded(modId)) {
                Dreamshift.LOGGER.info("Immersive Portals detected on Fabric (modId={}); using its DimensionAPI for per-world Dreamspaces.", modId);
                return ImmersivePortalsDimensionProviderFabric.create();
            }
        }
        // This is logged once per call. The no-op provider is a shared singleton, so repeated
        // calls allocate nothing.
        Dreamshift.LOGGER.info("Immersive Portals not detected on Fabric; per-world Dreamspaces are unavailable (NoopDimensionProvider).");
        return NoopDimensionProvider.INSTANCE;
    }
}
