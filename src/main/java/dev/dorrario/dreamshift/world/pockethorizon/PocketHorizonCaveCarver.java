/*
 * Carves tunnels and rooms into one chunk using the same seeded paths that would be rolled for
 * every chunk around it. carve seeds a Random for each source chunk within 8 chunks, so a tunnel
 * that starts nearby reaches into this chunk the same way whichever chunk is generated first.
 * carveFromSource rolls the caves for one source chunk. carveTunnel walks each path one block per
 * step, splitting it once and stopping when it can no longer reach the target. carveEllipsoid
 * clears blocks only inside this chunk and inside the world square.
 */
package dev.dorrario.dreamshift.world.pockethorizon;

import dev.dorrario.dreamshift.world.PocketHorizonGenerator;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

final class PocketHorizonCaveCarver {
    /**
     * A radius of 8 means 17 by 17 = 289 source chunks are checked for each target chunk.
     */
    private static final int NEIGHBOR_RADIUS = 8;

    private PocketHorizonCaveCarver() {
    }

    static void carve(ChunkAccess chunk, long worldSeed) {
        int targetChunkX = chunk.m_7697_().f_45578_;
        int targetChunkZ = chunk.m_7697_().f_45579_;
        // Odd per-axis multipliers so each source chunk gets its own deterministic random stream.
        Random seedRandom = new Random(worldSeed);
        long xSeed = seedRandom.nextLong() / 2L * 2L + 1L;
        long zSeed = seedRandom.nextLong() / 2L * 2L + 1L;

        for (int sourceChunkX = targetChunkX - NEIGHBOR_RADIUS;
                sourceChunkX <= targetChunkX + NEIGHBOR_RADIUS;
                sourceChunkX++) {
            for (int sourceChunkZ = targetChunkZ - NEIGHBOR_RADIUS;
                    sourceChunkZ <= targetChunkZ + NEIGHBOR_RADIUS;
                    sourceChunkZ++) {
                // Depends only on the source coordinates and the world seed, so every target chunk
                // replays the same stream for a given source.
                Random random = new Random(sourceChunkX * xSeed + sourceChunkZ * zSeed ^ worldSeed);
                carveFromSource(chunk, targetChunkX, targetChunkZ, sourceChunkX, sourceChunkZ, random);
            }
        }
    }

    private static void carveFromSource(
            ChunkAccess chunk,
            int targetChunkX,
            int targetChunkZ,
            int sourceChunkX,
            int sourceChunkZ,
            Random random
    ) {
        // Nested draws skew the count toward small values, from 0 to 39. It is drawn before the 1
        // in 15 check, so the stream is consumed the same way whether or not the source keeps its
        // caves.
        int caveCount = random.nextInt(random.nextInt(random.nextInt(40) + 1) + 1);
        if (random.nextInt(15) != 0) {
            caveCount = 0;
        }

        for (int cave = 0; cave < caveCount; cave++) {
            double x = sourceChunkX * 16 + random.nextInt(16);
            // The halved sum of two draws below 120 ranges from 0 to 119 and clusters near the
            // middle, around 59.
            double y = random.nextInt(PocketHorizonGenerator.HEIGHT - 8) + random.nextInt(PocketHorizonGenerator.HEIGHT - 8);
            y = Math.min(PocketHorizonGenerator.HEIGHT - 8, y / 2.0D);
            double z = sourceChunkZ * 16 + random.nextInt(16);
            int branches = 1;

            // One in four caves begins with a flattened room (radius 1 to 7, vertical scale 0.5)
            // and gains 0 to 3 extra branches from the same point.
            if (random.nextInt(4) == 0) {
                carveTunnel(chunk, targetChunkX, targetChunkZ,
                        x, y, z,
                        1.0F + random.nextFloat() * 6.0F,
                        0.0F, 0.0F,
                        -1, -1, 0.5D, random);
                branches += random.nextInt(4);
            }

            for (int branch = 0; branch < branches; branch++) {
                // Yaw covers a full circle, while pitch stays within about ±0.125 so tunnels start
                // nearly level.
                float yaw = random.nextFloat() * ((float) Math.PI * 2.0F);
                float pitch = (random.nextFloat() - 0.5F) / 4.0F;
                float radius = random.nextFloat() * 2.0F + random.nextFloat();
                carveTunnel(chunk, targetChunkX, targetChunkZ,
                        x, y, z,
                        radius, yaw, pitch,
                        0, 0, 1.0D, random);
            }
        }
    }

    private static void carveTunnel(
            ChunkAccess chunk,
            int targetChunkX,
            int targetChunkZ,
            double x,
            double y,
            double z,
            float radius,
            float yaw,
            float pitch,
            int pathIndex,
            int pathLimit,
            double verticalScale,
            Random random
    ) {
        double targetCenterX = targetChunkX * 16 + 8;
        double targetCenterZ = targetChunkZ * 16 + 8;
        int limit = pathLimit;
        if (limit <= 0) {
            // The default length is 112 minus a draw below 28, so it ranges from 85 to 112 steps.
            // Child tunnels pass their parent's limit and skip this.
            limit = 112;
            limit -= random.nextInt(limit / 4);
        }

        // A path index of -1 marks a single round room instead of a tunnel.
        boolean room = pathIndex == -1;
        // A room starts at the halfway step, where the sine term peaks, so its size is 1.5 plus
        // the full radius.
        int start = room ? limit / 2 : pathIndex;
        // The split step lies in [limit/4, 3·limit/4). For a limit of 100, that is steps 25 to 74.
        int splitAt = random.nextInt(limit / 2) + limit / 4;
        boolean roughPitch = random.nextInt(6) == 0;

        for (int step = start; step < limit; step++) {
            // The width swells from 1.5 at the ends to 1.5 + radius at the middle. For a limit of
            // 100, step 50 and radius 2, it is 3.5.
            double horizontalRadius = 1.5D + Mth.m_14031_(step * (float) Math.PI / limit) * radius;
            double verticalRadius = horizontalRadius * verticalScale;
            float cosPitch = Mth.m_14089_(pitch);
            // Advances one block along the direction given by yaw and pitch.
            x += Mth.m_14089_(yaw) * cosPitch;
            y += Mth.m_14031_(pitch);
            z += Mth.m_14031_(yaw) * cosPitch;

            // One tunnel in six keeps 92% of its pitch each step instead of 70%, so it climbs or
            // dips for longer.
            pitch *= roughPitch ? 0.92F : 0.7F;
            pitch += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 0.2F;
            yaw += (random.nextFloat() - random.nextFloat()) * random.nextFloat() * 0.4F;

            // At the split step, the tunnel spawns two children turned ±90° that continue to the
            // same limit, and the parent stops. The children's radius is at most 1.0, so they
            // never split again, which bounds the recursion.
            if (!room && step == splitAt && radius > 1.0F) {
                carveTunnel(chunk, targetChunkX, targetChunkZ,
                        x, y, z, random.nextFloat() * 0.5F + 0.5F,
                        yaw - ((float) Math.PI / 2.0F), pitch / 3.0F,
                        step, limit, 1.0D, random);
                carveTunnel(chunk, targetChunkX, targetChunkZ,
                        x, y, z, random.nextFloat() * 0.5F + 0.5F,
                        yaw + ((float) Math.PI / 2.0F), pitch / 3.0F,
                        step, limit, 1.0D, random);
                return;
            }

            // Skips carving on about a quarter of the steps but still advances the path.
            if (!room && random.nextInt(4) == 0) {
                continue;
            }
            double dx = x - targetCenterX;
            double dz = z - targetCenterZ;
            double remaining = limit - step;
            double maximumReach = radius + 18.0D;
            // Stops once even the remaining steps cannot bring the tunnel within radius + 18 of
            // the chunk centre. For example, dx = 100, dz = 0 and 50 steps left give 7500, which
            // exceeds 400.
            if (dx * dx + dz * dz - remaining * remaining > maximumReach * maximumReach) {
                return;
            }

            // Too far from this chunk on some axis to touch it at this step. A tunnel keeps
            // walking, but a room carves only once, so it ends here.
            if (x < targetCenterX - 16.0D - horizontalRadius * 2.0D
                    || z < targetCenterZ - 16.0D - horizontalRadius * 2.0D
                    || x > targetCenterX + 16.0D + horizontalRadius * 2.0D
                    || z > targetCenterZ + 16.0D + horizontalRadius * 2.0D) {
                if (room) {
                    return;
                }
                continue;
            }

            carveEllipsoid(chunk, targetChunkX, targetChunkZ, x, y, z, horizontalRadius, verticalRadius);
            if (room) {
                return;
            }
        }
    }

    private static void carveEllipsoid(
            ChunkAccess chunk,
            int chunkX,
            int chunkZ,
            double centerX,
            double centerY,
            double centerZ,
            double radius,
            double verticalRadius
    ) {
        // Bounds are clamped to local columns 0 to 15 and to y 1 to 127, so the bottom layer y = 0
        // is never carved.
        int minimumX = Mth.m_14045_(Mth.m_14107_(centerX - radius) - chunkX * 16 - 1, 0, 15);
        int maximumX = Mth.m_14045_(Mth.m_14107_(centerX + radius) - chunkX * 16 + 1, 0, 15);
        int minimumY = Mth.m_14045_(Mth.m_14107_(centerY - verticalRadius) - 1, 1, PocketHorizonGenerator.HEIGHT - 1);
        int maximumY = Mth.m_14045_(Mth.m_14107_(centerY + verticalRadius) + 1, 1, PocketHorizonGenerator.HEIGHT - 1);
        int minimumZ = Mth.m_14045_(Mth.m_14107_(centerZ - radius) - chunkZ * 16 - 1, 0, 15);
        int maximumZ = Mth.m_14045_(Mth.m_14107_(centerZ + radius) - chunkZ * 16 + 1, 0, 15);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int localX = minimumX; localX <= maximumX; localX++) {
            int worldX = chunkX * 16 + localX;
            double normalizedX = (worldX + 0.5D - centerX) / radius;
            for (int localZ = minimumZ; localZ <= maximumZ; localZ++) {
                int worldZ = chunkZ * 16 + localZ;
                // Leaves columns outside the world square untouched, even when the tunnel passes
                // through them.
                if (!PocketHorizonGenerator.isInsideWorld(worldX, worldZ)) {
                    continue;
                }
                double normalizedZ = (worldZ + 0.5D - centerZ) / radius;
                if (normalizedX * normalizedX + normalizedZ * normalizedZ >= 1.0D) {
                    continue;
                }
                for (int blockY = maximumY; blockY >= minimumY; blockY--) {
                    double normalizedY = (blockY + 0.5D - centerY) / verticalRadius;
                    // Rejecting the lower 30% of the ellipsoid gives the cave a flat floor.
                    if (normalizedY <= -0.7D
                            || normalizedX * normalizedX + normalizedY * normalizedY + normalizedZ * normalizedZ >= 1.0D) {
                        continue;
                    }

                    BlockState state = chunk.m_8055_(pos.m_122178_(worldX, blockY, worldZ));
                    // Only the three listed block states are replaced, so any other block in the
                    // carve volume stays.
                    if (state.m_60713_(Blocks.f_50069_)
                            || state.m_60713_(Blocks.f_50493_)
                            || state.m_60713_(Blocks.f_50440_)) {
                        chunk.m_6978_(
                                pos,
                                blockY < PocketHorizonGenerator.SEA_LEVEL - 54
                                        ? Blocks.f_49991_.m_49966_()
                                        : Blocks.f_50016_.m_49966_(),
                                false
                        );
                    }
                }
            }
        }
    }
}
