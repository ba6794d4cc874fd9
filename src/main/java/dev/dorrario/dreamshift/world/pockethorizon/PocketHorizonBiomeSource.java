/*
 * Picks one of at most three biomes per position from two seeded 2D noise fields, temperature and
 * rainfall. Only the biome set and the seed are serialized. The constructor rebuilds both noise
 * generators from the seed, so a decoded source produces the same layout. The order of the holder
 * set matters: index 0 is the default, index 1 is hot and dry, and index 2 is cold.
 */
package dev.dorrario.dreamshift.world.pockethorizon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dorrario.dreamshift.world.pockethorizon.noise.PocketNoiseGeneratorOctaves2;

import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class PocketHorizonBiomeSource extends BiomeSource {
    public static final Codec<PocketHorizonBiomeSource> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegistryCodecs.m_206277_(Registries.f_256952_).fieldOf("biomes")
                    .forGetter(source -> source.biomes),
            Codec.LONG.fieldOf("seed").forGetter(source -> source.seed)
    ).apply(instance, PocketHorizonBiomeSource::new));

    private final HolderSet<Biome> biomes;
    /**
     * Snapshot of the holder set's order, used to pick biomes by index.
     */
    private final List<Holder<Biome>> biomeList;
    private final long seed;
    private final PocketNoiseGeneratorOctaves2 temperatureNoise;
    private final PocketNoiseGeneratorOctaves2 rainfallNoise;

    public PocketHorizonBiomeSource(HolderSet<Biome> biomes, long seed) {
        this.biomes = biomes;
        this.biomeList = biomes.m_203614_().toList();
        this.seed = seed;
        // Different multipliers give the temperature and rainfall noise separate Random streams
        // from the same seed.
        this.temperatureNoise = new PocketNoiseGeneratorOctaves2(new Random(seed * 9871L), 4);
        this.rainfallNoise = new PocketNoiseGeneratorOctaves2(new Random(seed * 39811L), 4);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return this.biomes.m_203614_();
    }

    @Override
    public Holder<Biome> m_203407_(int biomeX, int biomeY, int biomeZ, Climate.Sampler sampler) {
        if (this.biomeList.isEmpty()) {
            throw new IllegalStateException("Pocket Horizon biome source has no biomes");
        }
        // With only one or two biomes there is nothing to choose between, so index 0 fills the
        // whole world.
        if (this.biomeList.size() < 3) {
            return this.biomeList.get(0);
        }

        // Biome coordinates are four blocks apart, so biome x = 3 samples block x = 12.
        int blockX = biomeX * 4;
        int blockZ = biomeZ * 4;
        // Samples a single 1 by 1 point and takes element 0 of the returned array.
        double temperature = normalize(this.temperatureNoise.sample(null, blockX, blockZ, 1, 1,
                0.025F, 0.025F, 0.25D)[0]);
        double rainfall = normalize(this.rainfallNoise.sample(null, blockX, blockZ, 1, 1,
                0.05F, 0.05F, 1.0D / 3.0D)[0]) * temperature;

        // Continuing that example, 0.28 is below 0.30 and 0.7 is above 0.60, so index 1 is chosen.
        // Any temperature below 0.35 falls through to index 2 whatever the rainfall.
        if (temperature > 0.60D && rainfall < 0.30D) {
            return this.biomeList.get(1);
        }
        if (temperature < 0.35D) {
            return this.biomeList.get(2);
        }
        return this.biomeList.get(0);
    }

    @Override
    public void m_207301_(List<String> lines, BlockPos pos, Climate.Sampler sampler) {
        lines.add("Pocket Horizon climate seed: " + this.seed);
    }

    private static double normalize(double value) {
        // Maps -1..1 onto 0..1 and clamps the result, so 0.5 becomes 0.75 and -1.4 becomes 0.
        return Math.max(0.0D, Math.min(1.0D, (value + 1.0D) / 2.0D));
    }
}
