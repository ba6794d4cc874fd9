/*
 * Fixed keys and spawn positions for the two shared dreamspace dimensions, plus the dimension-type
 * keys used when building dreamspace level stems. Per-world key lookups and membership checks are
 * forwarded to DreamspaceRegistry, so callers can use this class for both the fixed and the
 * per-world cases.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;

public final class DreamspaceDimensions {
    public static final String DREAMSPACE_PATH = "dreamspace";
    public static final String DEEP_DREAMSPACE_PATH = "deep_dreamspace";

    public static final ResourceLocation DREAMSPACE_ID = Dreamshift.id(DREAMSPACE_PATH);
    public static final ResourceKey<Level> DREAMSPACE_LEVEL = ResourceKey.m_135785_(Registries.f_256858_, DREAMSPACE_ID);
    public static final ResourceKey<LevelStem> DREAMSPACE_LEVEL_STEM = ResourceKey.m_135785_(Registries.f_256862_, DREAMSPACE_ID);
    public static final BlockPos DREAMSPACE_SPAWN = new BlockPos(0, 64, 0);

    public static final ResourceLocation DEEP_DREAMSPACE_ID = Dreamshift.id(DEEP_DREAMSPACE_PATH);
    public static final ResourceKey<Level> DEEP_DREAMSPACE_LEVEL = ResourceKey.m_135785_(Registries.f_256858_, DEEP_DREAMSPACE_ID);
    public static final BlockPos DEEP_DREAMSPACE_SPAWN = new BlockPos(0, 64, 0);

    /**
     * The dreamspace dimension type shares its id with the shared dreamspace level.
     * DreamspaceDynamicDimensions uses this type for flat stems and POCKET_HORIZON_TYPE for pocket
     * horizon stems.
     */
    public static final ResourceKey<DimensionType> DREAMSPACE_TYPE = ResourceKey.m_135785_(Registries.f_256787_, DREAMSPACE_ID);
    public static final ResourceKey<DimensionType> POCKET_HORIZON_TYPE = ResourceKey.m_135785_(Registries.f_256787_, Dreamshift.id("pocket_horizon"));

    private DreamspaceDimensions() {}

    public static ResourceKey<Level> dimensionKeyFor(ResourceLocation worldId) {
        return DreamspaceRegistry.dimensionKeyFor(worldId);
    }

    public static boolean isDreamspaceDimension(ResourceKey<Level> dimension) {
        return DreamspaceRegistry.isDreamspaceDimension(dimension);
    }

    /**
     * Matches only the two fixed ids above. The dynamic dimension code uses this check to never
     * create or remove these dimensions.
     */
    public static boolean isLegacySharedDimension(ResourceLocation dimensionId) {
        return DREAMSPACE_ID.equals(dimensionId) || DEEP_DREAMSPACE_ID.equals(dimensionId);
    }
}
