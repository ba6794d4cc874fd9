/*
 * Chooses the Forge portal backend. If any of three Immersive Portals mod ids is loaded, it logs
 * the matching id and returns the Immersive Portals backend; otherwise it logs the absence and
 * returns the shared no-op backend.
 */
package dev.dorrario.dreamshift.compat.portal.forge;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.NoopPortalCompat;
import dev.dorrario.dreamshift.forge.compat.portal.ImmersivePortalsCompatForge;

import net.minecraftforge.fml.ModList;

public final class PortalCompatPlatformImpl {

    private static final String[] IMMERSIVE_PORTALS_MOD_IDS = {
        "imm_ptl_core",
        "immersive_portals",
        "imm_ptl"
    };

    private PortalCompatPlatformImpl() {
    }

    public static DreamshiftPortalCompat create() {
        ModList modList = ModList.get();
        // A null mod list is treated like no match and falls back to the no-op backend; ids are
        // checked in array order.
        if (modList != null) {
            for (String modId : IMMERSIVE_PORTALS_MOD_IDS) {
                if (modList.isLoaded(modId)) {
                    Dreamshift.LOGGER.info(
                        "Immersive Portals detected on Forge (modId={}); enabling slippage portal compat.",
                        modId);
                    return ImmersivePortalsCompatForge.create();
                }
            }
        }

        Dreamshift.LOGGER.info("Immersive Portals not detected on Forge; using NoopPortalCompat.");
        return NoopPortalCompat.INSTANCE;
    }
}
