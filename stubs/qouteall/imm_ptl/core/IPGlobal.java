// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.imm_ptl.core;

import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Immersive Portals' global services; set up when the mod loads.
 */
public final class IPGlobal {
    public static ServerTeleportationManager serverTeleportationManager;

    private IPGlobal() {
    }
}
