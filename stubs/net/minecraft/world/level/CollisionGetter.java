// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Block collision and liquid checks: every block that is not air is a full cube.
 */
public interface CollisionGetter extends BlockGetter {
    /** True when no solid block overlaps the box. */
    default boolean m_45756_(Entity entity, AABB box) {
        // Entities and the world border are ignored here, unlike Minecraft, which checks both.
        return !anyBlockIn(box, state -> !state.m_60795_());
    }

    /** True when a block in the box holds a liquid. */
    default boolean m_46855_(AABB box) {
        return anyBlockIn(box, state -> !state.m_60819_().m_76178_());
    }

    private boolean anyBlockIn(AABB box, Predicate<BlockState> test) {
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
                    if (state != null && test.test(state)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    default boolean m_45786_(Entity entity) {
        return m_45756_(entity, entity.m_20191_());
    }
}
