// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.q_misc_util.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.LevelStem;

import qouteall.q_misc_util.dimension.DynamicDimensionsImpl;

/**
 * Adds and removes dimensions while the server runs.
 */
public final class DimensionAPI {
    private DimensionAPI() {
    }

    public static void addDimensionDynamically(ResourceLocation dimensionId, LevelStem levelStem) {
        DynamicDimensionsImpl.addDimensionDynamically(dimensionId, levelStem);
    }

    public static void removeDimensionDynamically(ServerLevel level) {
        DynamicDimensionsImpl.removeDimensionDynamically(level);
    }
}
