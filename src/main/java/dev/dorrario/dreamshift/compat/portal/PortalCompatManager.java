/*
 * Lazily resolves and caches the process-wide portal backend. It uses double-checked locking on a
 * volatile field so that concurrent first calls build the backend only once. If the config
 * disables Immersive Portals compat, the no-op backend is cached without consulting the platform.
 * Otherwise a platform result that throws or is null also falls back to no-op.
 */
package dev.dorrario.dreamshift.compat.portal;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

public final class PortalCompatManager {

    private static volatile DreamshiftPortalCompat instance;

    private PortalCompatManager() {
    }

    public static DreamshiftPortalCompat get() {
        DreamshiftPortalCompat cached = instance;
        if (cached != null) {
            return cached;
        }
        synchronized (PortalCompatManager.class) {
            if (instance != null) {
                return instance;
            }
            if (!DreamshiftConfig.get().enableImmersivePortalsCompat) {
                instance = NoopPortalCompat.INSTANCE;
                return instance;
            }

            DreamshiftPortalCompat resolved;
            try {
                resolved = PortalCompatPlatform.create();
            } catch (Throwable failure) {
                Dreamshift.LOGGER.warn(
                    "Falling back to NoopPortalCompat because PortalCompatPlatform.create() threw.",
                    failure);
                resolved = NoopPortalCompat.INSTANCE;
            }
            if (resolved == null) {
                resolved = NoopPortalCompat.INSTANCE;
            }
            instance = resolved;
            return instance;
        }
    }

    /**
     * Holds the same class lock as get, so a reset cannot interleave with a resolution; the next
     * get re-reads the config and resolves again.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public static boolean isSeamlessPortalsAvailable() {
        return get().isAvailable();
    }
}
