// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/**
 * Flat worlds: the settings' layers stacked from the level's minimum build height up.
 */
public class FlatLevelSource extends ChunkGenerator {
    /**
     * Unlike Minecraft, this stub's codec is null here, and fillFromNoise writes the layers
     * without updating the chunk's heightmaps and without stopping at the chunk's top.
     */
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new FixedBiomeSource(settings.getBiome()));
        this.settings = settings;
    }

    public FlatLevelGeneratorSettings settings() {
        return settings;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        // Minecraft's flat generator returns its own codec here, while this stub gives null.
        return null;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int y = chunk.m_141937_();
        for (FlatLayerInfo layer : settings.getLayersInfo()) {
            BlockState state = layer.getBlockState();
            for (int i = 0; i < layer.getHeight(); i++, y++) {
                if (state.m_60795_()) {
                    continue;
                }
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.m_6978_(cursor.m_122178_(pos.m_45604_() + x, y, pos.m_45605_() + z), state, false);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
            StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    @Override
    public int m_6331_() {
        return 384;
    }

    @Override
    public int m_6337_() {
        return -63;
    }

    @Override
    public int m_142062_() {
        return 0;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        // The heightmap type is ignored and air layers are counted too, whereas Minecraft returns
        // the top of the highest layer whose block the type counts, so air at the top gives a
        // higher answer here.
        int y = level.m_141937_();
        for (FlatLayerInfo layer : settings.getLayersInfo()) {
            y += layer.getHeight();
        }
        return y;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        int total = 0;
        for (FlatLayerInfo layer : settings.getLayersInfo()) {
            total += layer.getHeight();
        }
        BlockState[] states = new BlockState[total];
        int index = 0;
        for (FlatLayerInfo layer : settings.getLayersInfo()) {
            for (int i = 0; i < layer.getHeight(); i++) {
                states[index++] = layer.getBlockState();
            }
        }
        return new NoiseColumn(level.m_141937_(), states.length == 0 ? new BlockState[] {Blocks.f_50016_.m_49966_()} : states);
    }

    @Override
    public void m_213600_(List<String> lines, RandomState randomState, BlockPos pos) {
    }
}
