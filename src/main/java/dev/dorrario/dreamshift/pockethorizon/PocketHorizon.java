/*
 * Identifies the Pocket Horizon world by asking DreamspaceRegistry which world id a dimension
 * belongs to and comparing it with WORLD_ID. A dimension with no known world id counts as not
 * Pocket Horizon.
 */
package dev.dorrario.dreamshift.pockethorizon;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class PocketHorizon {
    public static final ResourceLocation WORLD_ID = Dreamshift.id("pocket_horizon");

    private PocketHorizon() {
    }

    public static boolean isDimension(ResourceKey<Level> dimension) {
        return DreamspaceRegistry.worldIdFromDimension(dimension)
                .map(WORLD_ID::equals)
                .orElse(false);
    }
}
