// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.q_misc_util;

import dev.architectury.event.events.common.LifecycleEvent;

import net.minecraft.server.MinecraftServer;

/**
 * Knows the running server: {@link #init()} (run when the mod loader loads Immersive Portals,
 * before any server starts) follows the server lifecycle events.
 */
public final class MiscHelper {
    private static volatile MinecraftServer server;
    private static boolean initialized;

    private MiscHelper() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        LifecycleEvent.SERVER_STARTING.register(started -> server = started);
        LifecycleEvent.SERVER_STOPPED.register(stopped -> {
            if (server == stopped) {
                server = null;
            }
        });
    }

    /**
     * The running server, or null when none runs.
     */
    public static MinecraftServer getServer() {
        return server;
    }
}
