// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.imm_ptl.core;

import net.minecraftforge.eventbus.EventBus;

import qouteall.imm_ptl.core.platform_specific.IPRegistry;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;
import qouteall.q_misc_util.MiscHelper;

/**
 * Immersive Portals' start: run once by the mod loader, before any server starts.
 */
public final class IPModMain {
    private static boolean initialized;

    private IPModMain() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        MiscHelper.init();
        IPRegistry.registerEntities(new EventBus());
        IPGlobal.serverTeleportationManager = new ServerTeleportationManager();
    }
}
