// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

/**
 * Layers (bottom first) and the single biome of a flat world. Structure and lake settings are
 * accepted and ignored.
 */
public class FlatLevelGeneratorSettings {
    private final Holder<Biome> biome;
    private final List<FlatLayerInfo> layers = new ArrayList<>();

    public FlatLevelGeneratorSettings(Optional<? extends HolderSet<?>> structureOverrides, Holder<Biome> biome, List<?> lakes) {
        this.biome = biome;
    }

    public FlatLevelGeneratorSettings m_254853_(List<FlatLayerInfo> layers, Optional<? extends HolderSet<?>> structureOverrides,
            Holder<Biome> biome) {
        FlatLevelGeneratorSettings settings = new FlatLevelGeneratorSettings(structureOverrides, biome, List.of());
        settings.layers.addAll(layers);
        return settings;
    }

    public Holder<Biome> getBiome() {
        return biome;
    }

    public List<FlatLayerInfo> getLayersInfo() {
        return layers;
    }
}
