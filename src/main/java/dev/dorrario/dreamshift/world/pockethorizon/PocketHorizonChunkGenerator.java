/*
 * Generates a 128-block-tall world limited to the columns PocketHorizonGenerator.isInsideWorld
 * accepts, and leaves every other column empty. Terrain comes from noise sampled on a coarse
 * 5×17×5 grid per chunk, which is stepped out to single blocks. Later stages lay surface layers,
 * carve caves through PocketHorizonCaveCarver, then add ores, plants, springs, snow and a fixed
 * spawn patch. The only state is the seed, so any chunk can be rebuilt on its own. Each stage
 * seeds its own Random from mixSeed with a different salt, so one stage's random draws never shift
 * another's.
 */
package dev.dorrario.dreamshift.world.pockethorizon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dorrario.dreamshift.world.PocketHorizonGenerator;
import dev.dorrario.dreamshift.world.pockethorizon.noise.PocketNoiseGeneratorOctaves;
import dev.dorrario.dreamshift.world.pockethorizon.noise.PocketNoiseGeneratorOctaves2;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class PocketHorizonChunkGenerator extends ChunkGenerator {
    /**
     * Stores the biome source and the seed under "biome_source" and "seed" and rebuilds through
     * the constructor, so a reloaded world gets the same seed and the same terrain.
     */
    public static final Codec<PocketHorizonChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(ChunkGenerator::m_62218_),
            Codec.LONG.fieldOf("seed").forGetter(generator -> generator.seed)
    ).apply(instance, PocketHorizonChunkGenerator::new));

    /**
     * A chunk is 4 density cells wide; each cell covers 4 blocks horizontally, giving 4 × 4 = 16
     * blocks.
     */
    private static final int DENSITY_HORIZONTAL_CELLS = 4;
    /**
     * There are 16 vertical cells of 8 blocks each, so interpolation fills y 0 to 127.
     */
    private static final int DENSITY_VERTICAL_CELLS = 16;
    /**
     * Samples sit on cell corners, so one more is needed than the cell count: 5 across and 17 up.
     * That gives 5 × 5 × 17 = 425 density values per chunk.
     */
    private static final int DENSITY_XZ_SIZE = DENSITY_HORIZONTAL_CELLS + 1;
    private static final int DENSITY_Y_SIZE = DENSITY_VERTICAL_CELLS + 1;
    private static final double BASE_NOISE_SCALE = 684.412;
    private static final double FARLANDS_NOISE_THRESHOLD = 21901.184;

    /**
     * This is the only instance state and it is immutable. Every Random in this class is seeded
     * from it, directly or through mixSeed.
     */
    private final long seed;

    public PocketHorizonChunkGenerator(BiomeSource biomeSource, long seed) {
        super(biomeSource);
        this.seed = seed;
    }

    public long seed() {
        return this.seed;
    }

    /**
     * Returns CODEC, which ties serialization to the two fields declared there.
     */
    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Runs fillTerrain on the given executor and completes with the same chunk object after it has
     * been written in place. The blender and random state are not consulted.
     */
    @Override
    public CompletableFuture<ChunkAccess> m_213974_(
            Executor executor,
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        return CompletableFuture.supplyAsync(() -> {
            this.fillTerrain(chunk);
            return chunk;
        }, executor);
    }

    /**
     * Writes base terrain and then bedrock. Bedrock goes last so it overwrites whatever the
     * density pass put at y 0 to 4.
     */
    private void fillTerrain(ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        // Chunks that miss the world are returned untouched and stay empty.
        if (!PocketHorizonGenerator.chunkIntersectsWorld(chunkPos.f_45578_, chunkPos.f_45579_)) {
            return;
        }

        boolean normalCore = PocketHorizonGenerator.chunkIsInsideNormalCore(chunkPos.f_45578_, chunkPos.f_45579_);
        // Inside the normal core, Double.MAX_VALUE is handed to the three 3D octave generators
        // instead of FARLANDS_NOISE_THRESHOLD. This is the only way terrain differs between the
        // core and the ring around it.
        double threshold = normalCore ? Double.MAX_VALUE : FARLANDS_NOISE_THRESHOLD;

        // Every chunk uses the same unsalted seed, so the noise generators are identical across
        // chunks and the terrain stays continuous. All five draw from one Random in this order, so
        // reordering or adding a generator changes every later generator and therefore all the
        // terrain.
        Random random = new Random(this.seed);
        PocketNoiseGeneratorOctaves selectorNoise = new PocketNoiseGeneratorOctaves(random, 8, threshold);
        PocketNoiseGeneratorOctaves lowNoise = new PocketNoiseGeneratorOctaves(random, 16, threshold);
        PocketNoiseGeneratorOctaves highNoise = new PocketNoiseGeneratorOctaves(random, 16, threshold);
        PocketNoiseGeneratorOctaves2 temperatureNoise = new PocketNoiseGeneratorOctaves2(random, 10);
        PocketNoiseGeneratorOctaves2 depthNoise = new PocketNoiseGeneratorOctaves2(random, 16);

        // Grid origins are chunk coordinate × 4, so the last sample column of one chunk equals the
        // first of the next. Chunk 1 starts at density x 4, which is where chunk 0's index 4 lies,
        // so seams match.
        int densityStartX = chunkPos.f_45578_ * DENSITY_HORIZONTAL_CELLS;
        int densityStartZ = chunkPos.f_45579_ * DENSITY_HORIZONTAL_CELLS;

        // The selector uses finer spacing than the two value fields: 684.412/80 ≈ 8.56
        // horizontally and 684.412/160 ≈ 4.28 vertically.
        double[] selector = selectorNoise.sample(null, densityStartX, 0, densityStartZ,
                DENSITY_XZ_SIZE, DENSITY_Y_SIZE, DENSITY_XZ_SIZE,
                BASE_NOISE_SCALE / 80.0, BASE_NOISE_SCALE / 160.0, BASE_NOISE_SCALE / 80.0);
        double[] low = lowNoise.sample(null, densityStartX, 0, densityStartZ,
                DENSITY_XZ_SIZE, DENSITY_Y_SIZE, DENSITY_XZ_SIZE,
                BASE_NOISE_SCALE, BASE_NOISE_SCALE, BASE_NOISE_SCALE);
        double[] high = highNoise.sample(null, densityStartX, 0, densityStartZ,
                DENSITY_XZ_SIZE, DENSITY_Y_SIZE, DENSITY_XZ_SIZE,
                BASE_NOISE_SCALE, BASE_NOISE_SCALE, BASE_NOISE_SCALE);
        // Both 2D fields are sampled once per horizontal grid point and feed only the per-column
        // shaping in buildDensity.
        double[] temperature = temperatureNoise.sample(null, densityStartX, densityStartZ,
                DENSITY_XZ_SIZE, DENSITY_XZ_SIZE,
                1.121, 1.121, 0.5);
        double[] depth = depthNoise.sample(null, densityStartX, densityStartZ,
                DENSITY_XZ_SIZE, DENSITY_XZ_SIZE,
                200.0, 200.0, 0.5);

        // Density must be complete before interpolation, because every cell reads the corner
        // values of its neighbours.
        double[] density = buildDensity(selector, low, high, temperature, depth);
        interpolateTerrain(chunk, density);
        placeBedrock(chunk);
    }

    /**
     * Layout is (x*5 + z)*17 + y, the same as densityIndex and the indexing the noise arrays are
     * read with. Positive values later become solid blocks.
     */
    private static double[] buildDensity(double[] selector, double[] low, double[] high, double[] temperature, double[] depth) {
        double[] density = new double[DENSITY_XZ_SIZE * DENSITY_XZ_SIZE * DENSITY_Y_SIZE];
        for (int densityX = 0; densityX < DENSITY_XZ_SIZE; densityX++) {
            for (int densityZ = 0; densityZ < DENSITY_XZ_SIZE; densityZ++) {
                int horizontalIndex = densityX * DENSITY_XZ_SIZE + densityZ;
                // Example: temperature 0 gives climate 0.5, and depth 0 gives rainfall 0.
                double climate = (temperature[horizontalIndex] + 256.0) / 512.0;
                double rainfall = depth[horizontalIndex] / 8000.0 * climate;
                // The next lines compute 1 − (1 − rainfall)^4. With rainfall 0 this is 1 − 1 = 0,
                // so verticalScale becomes 0.
                double climateShape = 1.0 - rainfall;
                climateShape *= climateShape;
                climateShape *= climateShape;
                climateShape = 1.0 - climateShape;
                double verticalScale = climate * climateShape;
                verticalScale = Math.min(1.0, verticalScale);
                double verticalOffset = depth[horizontalIndex] / 8000.0;
                // Negative depth is folded to a positive value and damped by 0.3. For example,
                // −8000 gives −1, then 0.3.
                if (verticalOffset < 0.0) {
                    verticalOffset = -verticalOffset * 0.3;
                }

                // Depth 0 gives 0·3 − 2 = −2. That takes the negative branch: −1, clamped to −1,
                // then /1.4 and /2 ≈ −0.357, and verticalScale is forced to 0.
                verticalOffset = verticalOffset * 3.0 - 2.0;
                if (verticalOffset < 0.0) {
                    verticalOffset /= 2.0;
                    verticalOffset = Math.max(-1.0, verticalOffset);
                    verticalOffset /= 1.4;
                    verticalOffset /= 2.0;
                    verticalScale = 0.0;
                } else {
                    // Depth 8000 gives 1·3 − 2 = 1, capped at 1, then /8 = 0.125.
                    verticalOffset = Math.min(1.0, verticalOffset) / 8.0;
                }

                // The +0.5 floor keeps the divisor in verticalFalloff at 0.5 or more, so it never
                // divides by zero.
                verticalScale = Math.max(0.0, verticalScale) + 0.5;
                verticalOffset = verticalOffset * DENSITY_Y_SIZE / 16.0;
                // Continuing depth 0: −0.357 × 17/16 ≈ −0.379, so densityCenter ≈ 8.5 − 1.52 =
                // 6.98 grid cells up.
                double densityCenter = DENSITY_Y_SIZE / 2.0 + verticalOffset * 4.0;

                for (int densityY = 0; densityY < DENSITY_Y_SIZE; densityY++) {
                    int index = horizontalIndex * DENSITY_Y_SIZE + densityY;
                    // The falloff is subtracted from the noise value. Above the center it pushes
                    // toward empty; for example, y 10 with scale 0.5 gives (10 − 6.98)·24 ≈ 72.5.
                    double verticalFalloff = (densityY - densityCenter) * 12.0 / verticalScale;
                    // Below the center the falloff is negative and is scaled ×4. At y 5 that gives
                    // about −190, which strongly adds density, so lower cells turn solid.
                    if (verticalFalloff < 0.0) {
                        verticalFalloff *= 4.0;
                    }

                    double lowValue = low[index] / 512.0;
                    double highValue = high[index] / 512.0;
                    // A selector of −10 maps to 0 and picks low; +10 maps to 1 and picks high.
                    // Values outside 0..1 take low or high directly, and values inside are mixed
                    // by Mth.m_14139_ with blend as the weight.
                    double blend = (selector[index] / 10.0 + 1.0) / 2.0;
                    double value = blend < 0.0
                            ? lowValue
                            : blend > 1.0 ? highValue : Mth.m_14139_(blend, lowValue, highValue);
                    value -= verticalFalloff;
                    // Only the top three rows are faded. For densityY 14, 15 and 16, topFade is
                    // 1/3, 2/3 and 1, and it is used as the weight toward −10.
                    if (densityY > DENSITY_Y_SIZE - 4) {
                        double topFade = (densityY - (DENSITY_Y_SIZE - 4)) / 3.0;
                        value = Mth.m_14139_(topFade, value, -10.0);
                    }
                    density[index] = value;
                }
            }
        }
        return density;
    }

    /**
     * Turns each 4×16×4 cell into 4×8×4 blocks by stepping from its eight corner values instead of
     * sampling per block. Columns that fail isInsideWorld are skipped but still advance the steps.
     */
    private static void interpolateTerrain(ChunkAccess chunk, double[] density) {
        ChunkPos chunkPos = chunk.m_7697_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cellX = 0; cellX < DENSITY_HORIZONTAL_CELLS; cellX++) {
            for (int cellZ = 0; cellZ < DENSITY_HORIZONTAL_CELLS; cellZ++) {
                for (int cellY = 0; cellY < DENSITY_VERTICAL_CELLS; cellY++) {
                    double n00 = density[densityIndex(cellX, cellZ, cellY)];
                    double n01 = density[densityIndex(cellX, cellZ + 1, cellY)];
                    double n10 = density[densityIndex(cellX + 1, cellZ, cellY)];
                    double n11 = density[densityIndex(cellX + 1, cellZ + 1, cellY)];
                    // These are per-block vertical increments: a cell is 8 blocks tall, so each
                    // edge moves 1/8 of its corner difference per layer.
                    double dy00 = (density[densityIndex(cellX, cellZ, cellY + 1)] - n00) / 8.0;
                    double dy01 = (density[densityIndex(cellX, cellZ + 1, cellY + 1)] - n01) / 8.0;
                    double dy10 = (density[densityIndex(cellX + 1, cellZ, cellY + 1)] - n10) / 8.0;
                    double dy11 = (density[densityIndex(cellX + 1, cellZ + 1, cellY + 1)] - n11) / 8.0;

                    for (int subY = 0; subY < 8; subY++) {
                        double row0 = n00;
                        double row1 = n01;
                        // The x steps are recomputed on every layer because n00 to n11 have
                        // already been advanced by the dy values.
                        double rowStep0 = (n10 - n00) / 4.0;
                        double rowStep1 = (n11 - n01) / 4.0;

                        for (int subX = 0; subX < 4; subX++) {
                            double value = row0;
                            double valueStep = (row1 - row0) / 4.0;
                            for (int subZ = 0; subZ < 4; subZ++) {
                                // m_45604_ and m_45605_ give the chunk's block origin, so worldX
                                // and worldZ cover the chunk's 16 × 16 columns.
                                int worldX = chunkPos.m_45604_() + cellX * 4 + subX;
                                int worldY = cellY * 8 + subY;
                                int worldZ = chunkPos.m_45605_() + cellZ * 4 + subZ;
                                if (PocketHorizonGenerator.isInsideWorld(worldX, worldZ)) {
                                    BlockState state;
                                    // Positive density writes Blocks.f_50069_. Empty space below y
                                    // 64 gets Blocks.f_49990_, and empty space from 64 up gets
                                    // Blocks.f_50016_.
                                    if (value > 0.0) {
                                        state = Blocks.f_50069_.m_49966_();
                                    } else if (worldY < 64) {
                                        state = Blocks.f_49990_.m_49966_();
                                    } else {
                                        state = Blocks.f_50016_.m_49966_();
                                    }
                                    chunk.m_6978_(pos.m_122178_(worldX, worldY, worldZ), state, false);
                                }
                                value += valueStep;
                            }
                            row0 += rowStep0;
                            row1 += rowStep1;
                        }

                        n00 += dy00;
                        n01 += dy01;
                        n10 += dy10;
                        n11 += dy11;
                    }
                }
            }
        }
    }

    /**
     * Must match the layout used in buildDensity. For example, (1,2,3) → (1·5 + 2)·17 + 3 = 122.
     */
    private static int densityIndex(int densityX, int densityZ, int densityY) {
        return (densityX * DENSITY_XZ_SIZE + densityZ) * DENSITY_Y_SIZE + densityY;
    }

    private void placeBedrock(ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        // Salt 3053 gives bedrock its own per-chunk stream, so the pattern stays the same whenever
        // the chunk is regenerated.
        Random random = new Random(mixSeed(this.seed, chunkPos.f_45578_, chunkPos.f_45579_, 3053L));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int worldX = chunkPos.m_45604_() + localX;
                int worldZ = chunkPos.m_45605_() + localZ;
                if (!PocketHorizonGenerator.isInsideWorld(worldX, worldZ)) {
                    continue;
                }
                // nextInt(5) gives 0 to 4, and the loop includes that value, so 1 to 5 layers
                // starting at y 0.
                int bedrockDepth = random.nextInt(5);
                for (int y = 0; y <= bedrockDepth; y++) {
                    chunk.m_6978_(pos.m_122178_(worldX, y, worldZ), Blocks.f_50752_.m_49966_(), false);
                }
            }
        }
    }

    /**
     * Lays surface layers over the noise terrain, column by column, scanning downward.
     */
    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.m_7697_();
        if (!PocketHorizonGenerator.chunkIntersectsWorld(chunkPos.f_45578_, chunkPos.f_45579_)) {
            return;
        }

        // This salt differs from the ones for bedrock and decoration, so the three streams don't
        // line up.
        Random random = new Random(mixSeed(this.seed, chunkPos.f_45578_, chunkPos.f_45579_, 94894798L));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int worldX = chunkPos.m_45604_() + localX;
                int worldZ = chunkPos.m_45605_() + localZ;
                if (!PocketHorizonGenerator.isInsideWorld(worldX, worldZ)) {
                    continue;
                }

                // The biome is read once per column at y 64, and its key path decides the surface
                // blocks for the whole column.
                Holder<Biome> biome = region.m_204166_(pos.m_122178_(worldX, 64, worldZ));
                boolean desert = biomePath(biome).contains("desert");
                BlockState top = desert ? Blocks.f_49992_.m_49966_() : Blocks.f_50440_.m_49966_();
                BlockState fill = desert ? Blocks.f_49992_.m_49966_() : Blocks.f_50493_.m_49966_();
                // 3 or 4 filler blocks go under each exposed top.
                int depth = 3 + random.nextInt(2);
                int remaining = -1;

                // Scans from 127, the top of the generated range, down to 1, so bedrock layers at
                // y 0 are never reached.
                for (int y = 127; y >= 1; y--) {
                    BlockState current = chunk.m_8055_(pos.m_122178_(worldX, y, worldZ));
                    // Blocks.f_49990_ or a block that passes m_60795_ ends the current layer. The
                    // next Blocks.f_50069_ below starts a fresh top, so cave ceilings and lake
                    // beds get surfaced too.
                    if (current.m_60795_() || current.m_60713_(Blocks.f_49990_)) {
                        remaining = -1;
                        continue;
                    }
                    // Other blocks, such as bedrock, are skipped without resetting, so a layer
                    // already in progress continues below them.
                    if (!current.m_60713_(Blocks.f_50069_)) {
                        continue;
                    }

                    if (remaining == -1) {
                        remaining = depth;
                        // Writes through pos, the same mutable position handed to the read above,
                        // so the write lands on the block just read. Tops below y 63 get the fill
                        // block instead.
                        chunk.m_6978_(pos, y >= 63 ? top : fill, false);
                    } else if (remaining > 0) {
                        remaining--;
                        chunk.m_6978_(pos, fill, false);
                        // In desert columns, the last filler block is replaced with
                        // Blocks.f_50062_. With depth 3, that is the third block under the top.
                        if (desert && remaining == 0) {
                            chunk.m_6978_(pos, Blocks.f_50062_.m_49966_(), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Carves only once per chunk, at the GenerationStep.Carving.AIR step; other steps and chunks
     * outside the world return at once.
     */
    @Override
    public void m_213679_(
            WorldGenRegion region,
            long worldSeed,
            RandomState randomState,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk,
            GenerationStep.Carving step
    ) {
        if (step != GenerationStep.Carving.AIR) {
            return;
        }
        if (!PocketHorizonGenerator.chunkIntersectsWorld(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) {
            return;
        }
        PocketHorizonCaveCarver.carve(chunk, this.seed);
    }

    /**
     * Decoration runs before the spawn patch, so the patch overwrites any ore, tree or plant in
     * its columns at y 63 to 66.
     */
    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        if (!PocketHorizonGenerator.chunkIntersectsWorld(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_)) {
            return;
        }
        decorate(level, chunk.m_7697_());
        normalizeSpawnPatch(level, chunk.m_7697_());
    }

    /**
     * Forces every spawn-patch column to the same surface whatever noise, caves or decoration left
     * there. The two upper layers are set to Blocks.f_50016_.
     */
    private static void normalizeSpawnPatch(WorldGenLevel level, ChunkPos chunkPos) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = chunkPos.m_45604_() + localX;
                int z = chunkPos.m_45605_() + localZ;
                if (!PocketHorizonGenerator.isSpawnPatchColumn(x, z)) {
                    continue;
                }
                level.m_7731_(pos.m_122178_(x, 63, z), Blocks.f_50493_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, 64, z), Blocks.f_50440_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, 65, z), Blocks.f_50016_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, 66, z), Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /**
     * All placements in a chunk draw from one Random in a fixed order. Adding, removing or
     * reordering a call shifts every later placement, and the chance rolls inside biome branches
     * make the sequence biome-dependent.
     */
    private void decorate(WorldGenLevel level, ChunkPos chunkPos) {
        Random random = new Random(mixSeed(this.seed, chunkPos.f_45578_, chunkPos.f_45579_, 233572990L));
        // Arguments after the block are count, points per vein and the exclusive y ceiling for the
        // start height.
        placeVeins(level, chunkPos, random, Blocks.f_50493_, 20, 32, 128);
        placeVeins(level, chunkPos, random, Blocks.f_49994_, 10, 32, 128);
        placeVeins(level, chunkPos, random, Blocks.f_50129_, 10, 32, 64);
        placeVeins(level, chunkPos, random, Blocks.f_49997_, 20, 16, 128);
        placeVeins(level, chunkPos, random, Blocks.f_49996_, 20, 8, 64);
        placeVeins(level, chunkPos, random, Blocks.f_49995_, 2, 8, 32);
        placeVeins(level, chunkPos, random, Blocks.f_50173_, 8, 7, 16);
        placeVeins(level, chunkPos, random, Blocks.f_50089_, 1, 7, 16);
        placeVeins(level, chunkPos, random, Blocks.f_50059_, 1, 6, 32);

        int centerX = chunkPos.m_151390_();
        int centerZ = chunkPos.m_151393_();
        // A single biome, read at the chunk centre at y 64, decides the decoration for the whole
        // chunk.
        String biome = biomePath(level.m_204166_(new BlockPos(centerX, 64, centerZ)));
        if (biome.contains("desert")) {
            placeCacti(level, chunkPos, random, 5);
        } else {
            // Snowy chunks try 3 to 6 trees and others 5 to 10. A tree that fails its checks in
            // placeTree is simply skipped.
            int treeCount = biome.contains("snowy") ? 3 + random.nextInt(4) : 5 + random.nextInt(6);
            for (int index = 0; index < treeCount; index++) {
                int x = randomX(chunkPos, random);
                int z = randomZ(chunkPos, random);
                int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                if (biome.contains("snowy")) {
                    placeTree(level, random, x, y, z, Blocks.f_50000_, Blocks.f_50051_);
                } else if (random.nextInt(5) == 0) {
                    placeTree(level, random, x, y, z, Blocks.f_50001_, Blocks.f_50052_);
                } else {
                    placeTree(level, random, x, y, z, Blocks.f_49999_, Blocks.f_50050_);
                }
            }

            // Two placements of Blocks.f_50111_ always run. The other flowers appear with chance
            // 1/2, 1/4 and 1/8.
            placeFlowers(level, chunkPos, random, Blocks.f_50111_, 2);
            if (random.nextBoolean()) {
                placeFlowers(level, chunkPos, random, Blocks.f_50112_, 1);
            }
            if (random.nextInt(4) == 0) {
                placeFlowers(level, chunkPos, random, Blocks.f_50072_, 1);
            }
            if (random.nextInt(8) == 0) {
                placeFlowers(level, chunkPos, random, Blocks.f_50073_, 1);
            }
        }

        placeSugarCane(level, chunkPos, random, 10);
        // Springs of Blocks.f_49990_ start at y 8 to 119; springs of Blocks.f_49991_ start at y 4
        // to 59.
        placeSprings(level, chunkPos, random, Blocks.f_49990_, 50, 8, 120);
        placeSprings(level, chunkPos, random, Blocks.f_49991_, 20, 4, 60);
        if (biome.contains("snowy")) {
            placeSnowAndIce(level, chunkPos);
        }
    }

    /**
     * Each vein is a short straight line of size points whose start stays within the chunk's
     * columns. Points are written only where Blocks.f_50069_ already stands, so veins never fill
     * air or overwrite each other's ore.
     */
    private static void placeVeins(
            WorldGenLevel level,
            ChunkPos chunkPos,
            Random random,
            Block ore,
            int count,
            int size,
            int maximumY
    ) {
        for (int vein = 0; vein < count; vein++) {
            double x = randomX(chunkPos, random);
            // The start y is in 0 to min(maximumY,128) − 1. Math.max keeps nextInt's bound at
            // least 1.
            double y = random.nextInt(Math.max(1, Math.min(maximumY, 128)));
            double z = randomZ(chunkPos, random);
            double angle = random.nextDouble() * Math.PI;
            // The horizontal length is size/8. A 32-point vein spans 4 blocks and an 8-point vein
            // 1 block, so many points land in the same block.
            double endX = x + Math.sin(angle) * size / 8.0;
            double endZ = z + Math.cos(angle) * size / 8.0;
            // The end height differs from the start by −1, 0 or +1.
            double endY = y + random.nextInt(3) - 1.0;
            for (int step = 0; step < size; step++) {
                // When size is 1, progress would divide by zero, so the single point sits at the
                // start.
                double progress = size == 1 ? 0.0 : (double) step / (size - 1);
                int blockX = Mth.m_14107_(Mth.m_14139_(progress, x, endX));
                int blockY = Mth.m_14107_(Mth.m_14139_(progress, y, endY));
                int blockZ = Mth.m_14107_(Mth.m_14139_(progress, z, endZ));
                // Points outside the world or at y 0 or y 128 and above are dropped, but still use
                // up a step.
                if (!PocketHorizonGenerator.isInsideWorld(blockX, blockZ) || blockY <= 0 || blockY >= 128) {
                    continue;
                }
                BlockPos pos = new BlockPos(blockX, blockY, blockZ);
                if (level.m_8055_(pos).m_60713_(Blocks.f_50069_)) {
                    level.m_7731_(pos, ore.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Grows a trunk of 4 to 6 blocks with three layers of leaves on top. Trunk and leaves are
     * placed only into blocks that pass m_60795_, so existing blocks are never replaced.
     */
    private static void placeTree(WorldGenLevel level, Random random, int x, int y, int z, Block log, Block leaves) {
        int height = 4 + random.nextInt(3);
        // With height 6, y can be at most 119. The margin of 2 keeps the radius-2 leaves inside
        // the −250..249 square.
        if (y <= 0 || y + height + 2 >= 128 || !insideWithMargin(x, z, 2)) {
            return;
        }

        // The block under the trunk must be Blocks.f_50440_, which also rejects water and sand
        // surfaces.
        BlockPos ground = new BlockPos(x, y - 1, z);
        if (!level.m_8055_(ground).m_60713_(Blocks.f_50440_)) {
            return;
        }

        for (int trunkY = 0; trunkY < height; trunkY++) {
            BlockPos trunk = new BlockPos(x, y + trunkY, z);
            if (level.m_8055_(trunk).m_60795_()) {
                level.m_7731_(trunk, log.m_49966_(), 2);
            }
        }

        // For height 5 at y 65, leaves sit at 68 and 69 with radius 2 and at 70 with radius 1.
        // Lower layers skip the trunk column because it is already occupied.
        for (int leafY = y + height - 2; leafY <= y + height; leafY++) {
            int radius = leafY == y + height ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Each corner is kept or dropped on a coin flip. Random draws happen only at
                    // corners, so the number of draws is fixed per tree.
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && random.nextBoolean()) {
                        continue;
                    }
                    BlockPos leaf = new BlockPos(x + dx, leafY, z + dz);
                    if (level.m_8055_(leaf).m_60795_()) {
                        level.m_7731_(leaf, leaves.m_49966_(), 2);
                    }
                }
            }
        }
    }

    private static void placeFlowers(WorldGenLevel level, ChunkPos chunkPos, Random random, Block flower, int count) {
        for (int index = 0; index < count; index++) {
            int x = randomX(chunkPos, random);
            int z = randomZ(chunkPos, random);
            // WORLD_SURFACE gives the first free y above the column, so the flower goes at y and
            // the check looks at the block under it.
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (PocketHorizonGenerator.isInsideWorld(x, z)
                    && level.m_8055_(pos).m_60795_()
                    && level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50440_)) {
                level.m_7731_(pos, flower.m_49966_(), 2);
            }
        }
    }

    /**
     * Attempts that fail their checks use up a try without retrying. The height draw happens only
     * after the checks pass.
     */
    private static void placeSugarCane(WorldGenLevel level, ChunkPos chunkPos, Random random, int attempts) {
        for (int index = 0; index < attempts; index++) {
            int x = randomX(chunkPos, random);
            int z = randomZ(chunkPos, random);
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            if (!PocketHorizonGenerator.isInsideWorld(x, z) || !level.m_8055_(ground).m_60713_(Blocks.f_50440_)) {
                continue;
            }

            boolean water = false;
            // Only the four horizontal neighbours of the ground block count; any one of them being
            // Blocks.f_49990_ is enough.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                water |= level.m_8055_(ground.m_121945_(direction)).m_60713_(Blocks.f_49990_);
            }
            if (!water) {
                continue;
            }

            int height = 1 + random.nextInt(3);
            for (int caneY = 0; caneY < height; caneY++) {
                BlockPos cane = new BlockPos(x, y + caneY, z);
                if (level.m_8055_(cane).m_60795_()) {
                    level.m_7731_(cane, Blocks.f_50130_.m_49966_(), 2);
                }
            }
        }
    }

    private static void placeCacti(WorldGenLevel level, ChunkPos chunkPos, Random random, int attempts) {
        for (int index = 0; index < attempts; index++) {
            int x = randomX(chunkPos, random);
            int z = randomZ(chunkPos, random);
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
            // Cacti need Blocks.f_49992_ directly below and grow 1 to 3 blocks into free space.
            if (!PocketHorizonGenerator.isInsideWorld(x, z) || !level.m_8055_(new BlockPos(x, y - 1, z)).m_60713_(Blocks.f_49992_)) {
                continue;
            }
            int height = 1 + random.nextInt(3);
            for (int cactusY = 0; cactusY < height; cactusY++) {
                BlockPos cactus = new BlockPos(x, y + cactusY, z);
                if (level.m_8055_(cactus).m_60795_()) {
                    level.m_7731_(cactus, Blocks.f_50128_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Turns a Blocks.f_50069_ block into the fluid when it has exactly one open face, so each
     * spring opens into a single wall or ceiling.
     */
    private static void placeSprings(
            WorldGenLevel level,
            ChunkPos chunkPos,
            Random random,
            Block fluid,
            int attempts,
            int minimumY,
            int maximumY
    ) {
        for (int index = 0; index < attempts; index++) {
            int x = randomX(chunkPos, random);
            int z = randomZ(chunkPos, random);
            // The y range is minimumY to maximumY − 1. For 8 and 120 that is 8 to 119; Math.max
            // guards a bound of 0.
            int y = minimumY + random.nextInt(Math.max(1, maximumY - minimumY));
            if (!PocketHorizonGenerator.isInsideWorld(x, z)) {
                continue;
            }

            BlockPos pos = new BlockPos(x, y, z);
            if (!level.m_8055_(pos).m_60713_(Blocks.f_50069_)) {
                continue;
            }

            // Direction.values() covers all six faces, so exposedFaces runs from 0 to 6. Fully
            // enclosed blocks and blocks open on two or more sides are left alone.
            int exposedFaces = 0;
            for (Direction direction : Direction.values()) {
                if (level.m_8055_(pos.m_121945_(direction)).m_60795_()) {
                    exposedFaces++;
                }
            }
            if (exposedFaces == 1) {
                level.m_7731_(pos, fluid.m_49966_(), 2);
            }
        }
    }

    private static void placeSnowAndIce(WorldGenLevel level, ChunkPos chunkPos) {
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = chunkPos.m_45604_() + localX;
                int z = chunkPos.m_45605_() + localZ;
                if (!PocketHorizonGenerator.isInsideWorld(x, z)) {
                    continue;
                }
                // MOTION_BLOCKING gives the height above the topmost blocking block, so below is
                // that block.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                BlockPos below = new BlockPos(x, y - 1, z);
                if (level.m_8055_(below).m_60713_(Blocks.f_49990_)) {
                    level.m_7731_(below, Blocks.f_50126_.m_49966_(), 2);
                } else if (level.m_8055_(below).m_60713_(Blocks.f_50440_) && level.m_8055_(below.m_7494_()).m_60795_()) {
                    level.m_7731_(below.m_7494_(), Blocks.f_50125_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Returns the chunk's first block x plus 0 to 15, so every pick stays in this chunk's columns.
     */
    private static int randomX(ChunkPos chunkPos, Random random) {
        return chunkPos.m_45604_() + random.nextInt(16);
    }

    private static int randomZ(ChunkPos chunkPos, Random random) {
        return chunkPos.m_45605_() + random.nextInt(16);
    }

    /**
     * Passes only when the whole ±margin square lies within x and z of −250..249. With margin 2, x
     * must be −248..247.
     */
    private static boolean insideWithMargin(int x, int z, int margin) {
        return x - margin >= -250
                && x + margin < 250
                && z - margin >= -250
                && z + margin < 250;
    }

    /**
     * Holders without a key fall back to the orElse value, so callers take their non-desert,
     * non-snowy branches.
     */
    private static String biomePath(Holder<Biome> biome) {
        return biome.m_203543_()
                .map(key -> key.m_135782_().m_135815_())
                .orElse("");
    }

    /**
     * Left empty, so this generator does nothing at this step.
     */
    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    /**
     * 128 matches the height covered by interpolation, the surface scan start at 127 and
     * m_214184_.
     */
    @Override
    public int m_6331_() {
        return 128;
    }

    /**
     * 64 matches the height below which interpolateTerrain fills empty space with Blocks.f_49990_.
     */
    @Override
    public int m_6337_() {
        return 64;
    }

    /**
     * 0 matches bedrock starting at y 0 and the NoiseColumn origin in m_214184_.
     */
    @Override
    public int m_142062_() {
        return 0;
    }

    /**
     * A fixed estimate, not taken from the noise: 65 inside the world, one above the
     * Blocks.f_50440_ layer that m_214184_ reports at y 64.
     */
    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return PocketHorizonGenerator.isInsideWorld(x, z) ? 65 : 0;
    }

    /**
     * Reports a fixed flat column, not the noise terrain: bedrock at 0, Blocks.f_50069_ at 1 to
     * 60, Blocks.f_50493_ at 61 to 63, Blocks.f_50440_ at 64 and Blocks.f_50016_ above.
     */
    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] states = new BlockState[128];
        for (int y = 0; y < states.length; y++) {
            // Columns outside the world report all Blocks.f_50016_, matching the height of 0 given
            // above.
            if (!PocketHorizonGenerator.isInsideWorld(x, z)) {
                states[y] = Blocks.f_50016_.m_49966_();
            } else if (y == 0) {
                states[y] = Blocks.f_50752_.m_49966_();
            } else if (y < 61) {
                states[y] = Blocks.f_50069_.m_49966_();
            } else if (y < 64) {
                states[y] = Blocks.f_50493_.m_49966_();
            } else if (y == 64) {
                states[y] = Blocks.f_50440_.m_49966_();
            } else {
                states[y] = Blocks.f_50016_.m_49966_();
            }
        }
        return new NoiseColumn(0, states);
    }

    /**
     * Adds one constant line. The position and random state are not used.
     */
    @Override
    public void m_213600_(List<String> lines, RandomState randomState, BlockPos pos) {
        lines.add("Pocket Horizon: core ±128, Farlands ring, 500×500 cap");
    }

    // Derives a per-chunk seed from the world seed, chunk coordinates and a salt.
    public static long mixSeed(long serverSeed, int chunkX, int chunkZ, long salt) {
        // XOR with the salt first, so each stage gets a different seed for the same chunk.
        long mixed = serverSeed ^ salt;
        // The int coordinates are widened to long before multiplying, so the products don't wrap
        // at 32 bits. Chunk (1,0) and chunk (0,1) also get different mixes because the two
        // multipliers differ.
        mixed ^= chunkX * 341873128712L;
        mixed ^= chunkZ * 132897987541L;
        // Three rounds of shift-by-33 XOR, interleaved with two multiplications, spread every
        // input bit across the result. Neighbouring chunks that differ in one coordinate therefore
        // get unrelated seeds.
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        mixed *= -4265267296055464877L;
        mixed ^= mixed >>> 33;
        return mixed;
    }
}
