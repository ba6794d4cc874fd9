// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Immersive Portals' record of which chunks players see through portals. The stand-in server
 * sends no chunks to clients, so there is nothing to track or drop.
 */
public final class NewChunkTrackingGraph {
    private NewChunkTrackingGraph() {
    }

    public static void forceRemoveDimension(ResourceKey<Level> dimension) {
        // Nothing is tracked per dimension here.
    }
}
