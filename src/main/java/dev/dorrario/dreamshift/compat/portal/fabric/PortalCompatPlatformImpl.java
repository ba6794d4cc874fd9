/*
 * Picks the portal compatibility implementation at startup. create() asks Fabric Loader about each
 * Immersive Portals alias in turn, logs the first one found and returns the Immersive Portals
 * backed instance; when no alias is loaded it logs that and returns the shared no-op instance.
 */
package dev.dorrario.dreamshift.compat.portal.fabric;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.NoopPortalCompat;
import dev.dorrario.dreamshift.fabric.compat.portal.ImmersivePortalsCompatFabric;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Fabric implementation of {@link DreamshiftPortalCompat} selection.
 *
 * <p>Reads mod presence from Fabric Loader.</p>
 */
public final class PortalCompatPlatformImpl {

    private PortalCompatPlatformImpl() {}

    /** IP modid aliases. */
    private static final String[] IMMERSIVE_PORTALS_MOD_IDS = {
            "imm_ptl_core",
            "immersive_portals",
            "imm_ptl"
    };

    public static DreamshiftPortalCompat create() {
        // Aliases are tried in array order and the loop returns on the first hit, so only one
        // alias is logged even if several are loaded.
        for (String modId : IMMERSIVE_PORTALS_MOD_IDS) {
            if (FabricLoader.getInstance().isModLoaded(modId)) {
                Dreamshift.LOGGER.info("Immersive Portals detected on Fabric (modId={}); enabling slippage portal compat.", modId);
                return ImmersivePortalsCompatFabric.create();
            }
        }
        Dreamshift.LOGGER.info("Immersive Portals not detected on Fabric; using NoopPortalCompat.");
        return NoopPortalCompat.INSTANCE;
    }
}
