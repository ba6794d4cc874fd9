// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Read access to a level: blocks, heights, biomes, sky and liquids.
 */
public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
    /** The y just above the highest block of the column that counts for the heightmap type. */
    int m_6924_(Heightmap.Types type, int x, int z);

    Holder<Biome> m_204166_(BlockPos pos);

    /** True when the chunk holding the position is loaded. */
    boolean m_7232_(int chunkX, int chunkZ);

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    default boolean m_46749_(BlockPos pos) {
        return m_46805_(pos);
    }

    /** True when nothing but air is above the position. */
    default boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    /** Sky light only: 15 under open sky, 0 otherwise. */
    default int m_46803_(BlockPos pos) {
        return m_45527_(pos) ? 15 : 0;
    }
}
