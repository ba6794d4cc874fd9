// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Entity queries over the entities a level holds.
 */
public interface EntityGetter {
    List<? extends Player> m_6907_();

    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        // Every entity of the class passes here, whereas Minecraft's two-argument form filters out
        // spectators.
        return m_6443_(type, box, entity -> true);
    }

    /** Nearest player within the distance (negative distance means any), or null. */
    default Player m_5788_(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player nearest = null;
        double best = -1.0D;
        for (Player player : m_6907_()) {
            if (filter != null && !filter.test(player)) {
                continue;
            }
            double dx = player.m_20185_() - x;
            double dy = player.m_20186_() - y;
            double dz = player.m_20189_() - z;
            double distanceSqr = dx * dx + dy * dy + dz * dz;
            if ((distance < 0.0D || distanceSqr < distance * distance) && (best < 0.0D || distanceSqr < best)) {
                best = distanceSqr;
                nearest = player;
            }
        }
        return nearest;
    }

    default Player m_45930_(Entity entity, double distance) {
        // Only the entity itself is skipped here, whereas Minecraft skips spectators instead.
        return m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, player -> player != entity);
    }
}
