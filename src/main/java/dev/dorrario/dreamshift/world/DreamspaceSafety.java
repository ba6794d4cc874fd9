/*
 * Finds positions where a player's box fits in a level and lays a small floor under a chosen
 * point. resolvePlatformCenter picks a floor height inside the level's bounds, and ensurePlatform
 * writes a 5 by 5 floor there. resolveSafePlayerPosition and findSafeReturnPosition first scan the
 * target column up and down, then square rings of columns up to four away. The first only needs a
 * fitting box and falls back to its input. The second also needs support underfoot, tries the
 * heightmap surface, and reports failure as an empty Optional.
 */
package dev.dorrario.dreamshift.world;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceSafety {
    /**
     * Block state written at every floor position of the platform.
     */
    private static final BlockState PLATFORM_BLOCK = Blocks.f_50470_.m_49966_();
    /**
     * Half-width of the platform: offsets -2 to 2 give a 5 by 5 floor of 25 positions.
     */
    private static final int PLATFORM_RADIUS = 2;
    /**
     * Vertical reach of the placement search, 0 to 8 each way, so at most 17 heights per column.
     */
    private static final int SAFE_POSITION_VERTICAL_SCAN = 8;
    /**
     * Largest ring distance for the outward column search in both public searches; rings 1 to 4
     * hold 8, 16, 24 and 32 columns, 80 in all.
     */
    private static final int SAFE_POSITION_HORIZONTAL_SCAN = 4;
    /**
     * Vertical reach of the return search, wider than the placement scan: up to 65 heights per
     * column.
     */
    private static final int SAFE_RETURN_VERTICAL_SCAN = 32;

    private DreamspaceSafety() {}

    /**
     * Keeps the target's x and z and puts the floor one below the target's height. That height is
     * raised to at least one above m_141937_ and then capped at three below m_151558_. The cap is
     * applied last, so it wins if the two bounds cross. A target at height 70, well inside the
     * bounds, gives a floor at 69.
     */
    public static BlockPos resolvePlatformCenter(ServerLevel level, BlockPos targetPos) {
        int platformY = Math.max(targetPos.m_123342_() - 1, level.m_141937_() + 1);
        int maxFloorY = level.m_151558_() - 3;
        if (platformY > maxFloorY) {
            platformY = maxFloorY;
        }
        return new BlockPos(targetPos.m_123341_(), platformY, targetPos.m_123343_());
    }

    /**
     * Writes every position unconditionally, replacing whatever was there. Each of the 25 columns
     * gets PLATFORM_BLOCK at the center's height and the default state of Blocks.f_50016_ at the
     * positions from m_7494_ and m_6630_(2).
     */
    public static void ensurePlatform(ServerLevel level, BlockPos center) {
        for (int x = -PLATFORM_RADIUS; x <= PLATFORM_RADIUS; x++) {
            for (int z = -PLATFORM_RADIUS; z <= PLATFORM_RADIUS; z++) {
                BlockPos floorPos = center.m_7918_(x, 0, z);
                level.m_46597_(floorPos, PLATFORM_BLOCK);
                level.m_46597_(floorPos.m_7494_(), Blocks.f_50016_.m_49966_());
                level.m_46597_(floorPos.m_6630_(2), Blocks.f_50016_.m_49966_());
            }
        }
    }

    /**
     * Tries the target column first, then each ring of columns around it, and returns the first
     * fit. If all 80 neighbouring columns fail it returns targetFeetPos unchanged, so callers
     * always get a position but it may not fit the player.
     */
    public static Vec3 resolveSafePlayerPosition(ServerLevel level, ServerPlayer player, Vec3 targetFeetPos) {
        Vec3 sameColumn = findSafePlayerPosition(level, player, targetFeetPos);
        if (sameColumn != null) {
            return sameColumn;
        }

        BlockPos base = BlockPos.m_274446_(targetFeetPos);
        for (int radius = 1; radius <= SAFE_POSITION_HORIZONTAL_SCAN; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Skips interior cells so each radius visits only its ring's border, since
                    // smaller rings were already tried; at radius 1 this leaves the 8 cells around
                    // the center.
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }

                    // Neighbour candidates are built from the offset block position, not from the
                    // target's own x and z.
                    Vec3 candidate = Vec3.m_82539_(base.m_7918_(x, 0, z));
                    sameColumn = findSafePlayerPosition(level, player, candidate);
                    if (sameColumn != null) {
                        return sameColumn;
                    }
                }
            }
        }

        return targetFeetPos;
    }

    /**
     * Returns empty for non-finite coordinates or when nothing within four columns fits, unlike
     * resolveSafePlayerPosition, which falls back to its input. Order: the exact target, its
     * column within ±32, the heightmap surface at the target, then for each ring cell its column
     * scan and its surface.
     */
    public static Optional<Vec3> findSafeReturnPosition(ServerLevel level, ServerPlayer player, Vec3 targetFeetPos) {
        if (!isFinite(targetFeetPos)) {
            return Optional.empty();
        }

        int minY = level.m_141937_() + 1;
        int maxY = level.m_151558_() - 2;
        // Column scans run only when the target height already lies within the bounds; a target
        // outside them goes straight to the surface searches.
        boolean targetInsideBuildHeight = targetFeetPos.m_7098_() >= minY && targetFeetPos.m_7098_() <= maxY;
        if (targetInsideBuildHeight) {
            // A new vector with the target's coordinates, so a success returns a distinct instance
            // rather than the caller's.
            Vec3 exact = new Vec3(targetFeetPos.m_7096_(), targetFeetPos.m_7098_(), targetFeetPos.m_7094_());
            if (isSafeStandingPosition(level, player, exact)) {
                return Optional.of(exact);
            }

            // The exact check keeps the fractional height; this scan snaps to whole heights
            // starting from the floored target.
            Vec3 sameColumn = findSafeStandingPosition(level, player, targetFeetPos, minY, maxY);
            if (sameColumn != null) {
                return Optional.of(sameColumn);
            }
        }

        Vec3 surface = findSurfaceStandingPosition(level, player, targetFeetPos.m_7096_(), targetFeetPos.m_7094_());
        if (surface != null) {
            return Optional.of(surface);
        }

        BlockPos base = BlockPos.m_274446_(targetFeetPos);
        for (int radius = 1; radius <= SAFE_POSITION_HORIZONTAL_SCAN; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }

                    // Neighbour columns are centered on their block with +0.5, unlike the exact
                    // target tried above.
                    double candidateX = base.m_123341_() + x + 0.5;
                    double candidateZ = base.m_123343_() + z + 0.5;
                    if (targetInsideBuildHeight) {
                        Vec3 nearby = findSafeStandingPosition(
                            level,
                            player,
                            new Vec3(candidateX, targetFeetPos.m_7098_(), candidateZ),
                            minY,
                            maxY
                        );
                        if (nearby != null) {
                            return Optional.of(nearby);
                        }
                    }

                    // Each cell's surface is tried right after its own column scan, so a nearer
                    // cell's surface beats a farther cell's column.
                    Vec3 nearbySurface = findSurfaceStandingPosition(level, player, candidateX, candidateZ);
                    if (nearbySurface != null) {
                        return Optional.of(nearbySurface);
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Scans heights in the order start, +1, -1, +2, -2 and so on up to ±8, keeping x and z. Each
     * height is clamped into minY..maxY, so near a bound the same height can be retested several
     * times. Returns null when none fits.
     */
    private static Vec3 findSafePlayerPosition(ServerLevel level, ServerPlayer player, Vec3 targetFeetPos) {
        int minY = level.m_141937_() + 1;
        int maxY = level.m_151558_() - 2;
        int startY = clampY((int) Math.floor(targetFeetPos.f_82480_), minY, maxY);

        for (int yOffset = 0; yOffset <= SAFE_POSITION_VERTICAL_SCAN; yOffset++) {
            Vec3 upward = new Vec3(targetFeetPos.f_82479_, clampY(startY + yOffset, minY, maxY), targetFeetPos.f_82481_);
            if (isSafeForPlayer(level, player, upward)) {
                return upward;
            }

            if (yOffset > 0) {
                Vec3 downward = new Vec3(targetFeetPos.f_82479_, clampY(startY - yOffset, minY, maxY), targetFeetPos.f_82481_);
                if (isSafeForPlayer(level, player, downward)) {
                    return downward;
                }
            }
        }

        return null;
    }

    private static Vec3 findSafeStandingPosition(ServerLevel level, ServerPlayer player, Vec3 targetFeetPos, int minY, int maxY) {
        // Same alternating up/down order as findSafePlayerPosition, but to ±32, using the stricter
        // standing check and bounds passed in by the caller.
        int startY = clampY((int) Math.floor(targetFeetPos.m_7098_()), minY, maxY);

        for (int yOffset = 0; yOffset <= SAFE_RETURN_VERTICAL_SCAN; yOffset++) {
            Vec3 upward = new Vec3(targetFeetPos.m_7096_(), clampY(startY + yOffset, minY, maxY), targetFeetPos.m_7094_());
            if (isSafeStandingPosition(level, player, upward)) {
                return upward;
            }

            if (yOffset > 0) {
                Vec3 downward = new Vec3(targetFeetPos.m_7096_(), clampY(startY - yOffset, minY, maxY), targetFeetPos.m_7094_());
                if (isSafeStandingPosition(level, player, downward)) {
                    return downward;
                }
            }
        }

        return null;
    }

    /**
     * Uses the MOTION_BLOCKING_NO_LEAVES heightmap height at the floored x and z as the feet
     * height. Tries the caller's exact x and z first, then the block center, so a spot straddling
     * a block edge can still succeed once centered.
     */
    private static Vec3 findSurfaceStandingPosition(ServerLevel level, ServerPlayer player, double x, double z) {
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        Vec3 surface = new Vec3(x, surfaceY, z);
        if (isSafeStandingPosition(level, player, surface)) {
            return surface;
        }

        Vec3 centeredSurface = new Vec3(Math.floor(x) + 0.5, surfaceY, Math.floor(z) + 0.5);
        return isSafeStandingPosition(level, player, centeredSurface) ? centeredSurface : null;
    }

    /**
     * A position fits when all three checks pass: the feet block passes m_61937_ on
     * level.m_6857_(), m_45756_ accepts the player's box, and m_46855_ reports nothing for it. No
     * support underfoot is required here.
     */
    private static boolean isSafeForPlayer(ServerLevel level, ServerPlayer player, Vec3 feetPos) {
        AABB bounds = makePlayerBounds(player, feetPos);
        return level.m_6857_().m_61937_(BlockPos.m_274446_(feetPos))
            && level.m_45756_(player, bounds)
            && !level.m_46855_(bounds);
    }

    private static boolean isSafeStandingPosition(ServerLevel level, ServerPlayer player, Vec3 feetPos) {
        // Rejects feet below one above m_141937_ and any height where the top of the player's box
        // reaches m_151558_, before any level query.
        if (feetPos.m_7098_() < level.m_141937_() + 1
            || feetPos.m_7098_() + player.m_20206_() >= level.m_151558_()) {
            return false;
        }

        AABB bounds = makePlayerBounds(player, feetPos);
        // Shifted slightly down to check that something solid is underfoot
        AABB supportProbe = bounds.m_82386_(0.0D, -0.125D, 0.0D);
        // Same three checks as isSafeForPlayer plus the support probe: m_45756_ must reject the
        // box moved 0.125 lower.
        return level.m_6857_().m_61937_(BlockPos.m_274446_(feetPos))
            && level.m_45756_(player, bounds)
            && !level.m_46855_(bounds)
            && !level.m_45756_(player, supportProbe);
    }

    /**
     * The box is centered on the feet in x and z, spans the player's m_20205_ width, and rises
     * m_20206_ from the feet. A width of 0.6 at x 10.5 spans 10.2 to 10.8.
     */
    private static AABB makePlayerBounds(ServerPlayer player, Vec3 feetPos) {
        double halfWidth = player.m_20205_() / 2.0D;
        return new AABB(
            feetPos.f_82479_ - halfWidth,
            feetPos.f_82480_,
            feetPos.f_82481_ - halfWidth,
            feetPos.f_82479_ + halfWidth,
            feetPos.f_82480_ + player.m_20206_(),
            feetPos.f_82481_ + halfWidth
        );
    }

    /**
     * With bounds 0..100, 120 becomes 100 and -5 becomes 0.
     */
    private static int clampY(int y, int minY, int maxY) {
        return Math.max(minY, Math.min(maxY, y));
    }

    /**
     * Java turns NaN into 0 when casting to int, so without this check a NaN target would quietly
     * be searched near column 0 and height 0.
     */
    private static boolean isFinite(Vec3 position) {
        return Double.isFinite(position.m_7096_()) && Double.isFinite(position.m_7098_()) && Double.isFinite(position.m_7094_());
    }
}
