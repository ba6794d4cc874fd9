/*
 * Stands in for a portal backend when none is usable. It reports itself unavailable, creates and
 * removes nothing, and answers false to every portal query, so callers can treat a missing backend
 * as one that always declines. One shared instance is exposed and the constructor is private.
 */
package dev.dorrario.dreamshift.compat.portal;

import dev.dorrario.dreamshift.slippage.SlippageDestination;
import dev.dorrario.dreamshift.slippage.SlippageFace;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class NoopPortalCompat implements DreamshiftPortalCompat {

    public static final NoopPortalCompat INSTANCE = new NoopPortalCompat();

    private NoopPortalCompat() {
    }

    /**
     * Returns a fixed name instead of the default getClass().getSimpleName(), so logs show the
     * same string whatever the runtime class is.
     */
    @Override
    public String implementationName() {
        return "NoopPortalCompat";
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void createSlippagePortal(ServerLevel sourceLevel, SlippageFace face, SlippageDestination destination) {
        // No portal infrastructure installed.
    }

    @Override
    public boolean createDreamspacePortal(ServerLevel sourceLevel,
                                          UUID portalId,
                                          Vec3 center,
                                          Direction face,
                                          double width,
                                          double height,
                                          SlippageDestination destination) {
        return false;
    }

    @Override
    public void removeSlippagePortal(UUID slippageId) {
        // Nothing to remove in no-op mode.
    }

    @Override
    public boolean isPortalOpen(UUID slippageId) {
        return false;
    }
}
