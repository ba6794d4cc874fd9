// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import java.util.stream.Stream;

import net.minecraft.core.Holder;

/**
 * One biome everywhere (used by the flat generator).
 */
public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        // Null here, unlike Minecraft, so encoding this source throws.
        return null;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return Stream.of(biome);
    }

    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        return biome;
    }
}
