// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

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

    default boolean m_46855_(AABB box) {
        int minX = Mth.m_14107_(box.f_82288_);
        int minY = Mth.m_14107_(box.f_82289_);
        int minZ = Mth.m_14107_(box.f_82290_);
        int maxX = Mth.m_14165_(box.f_82291_) - 1;
        int maxY = Mth.m_14165_(box.f_82292_) - 1;
        int maxZ = Mth.m_14165_(box.f_82293_) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int y = Math.max(minY, m_141937_()); y <= Math.min(maxY, m_151558_() - 1); y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState state = m_8055_(new BlockPos(x, y, z));
                    if (state != null && !state.m_60819_().m_76178_()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
