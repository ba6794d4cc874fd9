// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/**
 * Looks biomes up from a biome source at quarter resolution.
 */
public class BiomeManager {
    private final BiomeSource source;
    private final long seed;

    public BiomeManager(BiomeSource source, long seed) {
        this.source = source;
        this.seed = seed;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // A plain shift here; Minecraft blurs biome borders with seeded noise.
        return source.m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, new Climate.Sampler());
    }

    public long seed() {
        return seed;
    }
}
