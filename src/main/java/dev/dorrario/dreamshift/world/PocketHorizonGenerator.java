/*
 * Defines the fixed layout of a pocket world and the coordinate tests that other generator code
 * checks against it. The world is a 500-block square from -250 to 249 on x and z, with a 256-block
 * core from -128 to 127 and a ring between the two. prepareWorld passes the origin and WORLD_SIZE
 * to the level's m_6857_ object, then calls prepareSpawn to write a 3 by 3 patch at the surface.
 * seedFor combines the server seed with a per-dimension UUID to give each instance its own seed.
 */
package dev.dorrario.dreamshift.world;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class PocketHorizonGenerator {
    public static final int MIN_Y = 0;
    public static final int HEIGHT = 128;
    public static final int SEA_LEVEL = 64;
    public static final int NORMAL_MIN = -128;
    public static final int NORMAL_MAX = 128;
    public static final int WORLD_MIN = -250;
    public static final int WORLD_MAX = 250;
    /**
     * Equals WORLD_MAX minus WORLD_MIN, so it matches the span isInsideWorld accepts.
     */
    public static final int WORLD_SIZE = 500;
    /**
     * One above SEA_LEVEL, so a player at spawn stands on the block that prepareSpawn writes at
     * SEA_LEVEL.
     */
    public static final int SPAWN_Y = 65;

    private PocketHorizonGenerator() {
    }

    public static void prepareWorld(ServerLevel level) {
        level.m_6857_().m_61949_(0.0, 0.0);
        level.m_6857_().m_61917_(WORLD_SIZE);
        level.m_6325_(0, 0);
        prepareSpawn(level);
    }

    public static void prepareSpawn(ServerLevel level) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Covers the same nine columns that isSpawnPatchColumn accepts.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // x >> 4 is the chunk coordinate: -1 maps to chunk -1, while 0 and 1 map to chunk
                // 0. The patch therefore spans four chunks, and a column is written only when
                // m_7232_ is true for its chunk.
                if (level.m_7232_(x >> 4, z >> 4)) {
                    // Writes two ground layers at y 63 and 64, then the same f_50016_ state into y
                    // 65 and 66 above them.
                    level.m_7731_(pos.m_122178_(x, SEA_LEVEL - 1, z), Blocks.f_50493_.m_49966_(), 2);
                    level.m_7731_(pos.m_122178_(x, SEA_LEVEL, z), Blocks.f_50440_.m_49966_(), 2);
                    level.m_7731_(pos.m_122178_(x, SPAWN_Y, z), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(pos.m_122178_(x, SPAWN_Y + 1, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    public static boolean isInsideNormalCore(int x, int z) {
        // Bounds are half-open, so x = -128 is inside and x = 128 is not.
        return x >= NORMAL_MIN && x < NORMAL_MAX && z >= NORMAL_MIN && z < NORMAL_MAX;
    }

    public static boolean isInsideWorld(int x, int z) {
        return x >= WORLD_MIN && x < WORLD_MAX && z >= WORLD_MIN && z < WORLD_MAX;
    }

    public static boolean isFarlands(int x, int z) {
        // True for the ring between the core and the world edge, for example x = 200, z = 0.
        return isInsideWorld(x, z) && !isInsideNormalCore(x, z);
    }

    public static boolean isSpawnPatchColumn(int x, int z) {
        return x >= -1 && x <= 1 && z >= -1 && z <= 1;
    }

    public static boolean chunkIsInsideNormalCore(int chunkX, int chunkZ) {
        int minimumX = chunkX << 4;
        int minimumZ = chunkZ << 4;
        // True only if all 16 columns fit in the core. Chunk 7 covers 112 to 127 and passes, chunk
        // 8 starts at 128 and fails, and chunk -8 covers -128 to -113 and passes.
        return minimumX >= NORMAL_MIN && minimumX + 15 < NORMAL_MAX
                && minimumZ >= NORMAL_MIN && minimumZ + 15 < NORMAL_MAX;
    }

    public static boolean chunkIntersectsWorld(int chunkX, int chunkZ) {
        int minimumX = chunkX << 4;
        int minimumZ = chunkZ << 4;
        // True if any column overlaps the world. Chunk 15 (240 to 255) and chunk -16 (-256 to
        // -241) pass, while chunk 16 and chunk -17 fail.
        return minimumX < WORLD_MAX && minimumX + 15 >= WORLD_MIN
                && minimumZ < WORLD_MAX && minimumZ + 15 >= WORLD_MIN;
    }

    public static long seedFor(long serverSeed, ResourceKey<Level> dimension) {
        // When the registry has no id for the dimension, a name-based UUID from the UTF-8 bytes of
        // the key's m_135782_ string gives a stable id instead.
        UUID instanceId = DreamspaceRegistry.instanceIdFromDimension(dimension)
                .orElseGet(() -> UUID.nameUUIDFromBytes(dimension.m_135782_().toString().getBytes(StandardCharsets.UTF_8)));
        return seedFor(serverSeed, instanceId);
    }

    // Mixes the server seed with the instance id into a well-distributed per-instance seed.
    static long seedFor(long serverSeed, UUID instanceId) {
        long value = serverSeed ^ instanceId.getMostSignificantBits();
        // The rotation means the most and least significant halves land on different bit
        // positions. Without it, swapping the two halves would produce the same value.
        value = Long.rotateLeft(value, 27) ^ instanceId.getLeastSignificantBits();
        // Alternating multiplies and xor-shifts let every input bit affect every output bit.
        value *= -7046029254386353131L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }
}
