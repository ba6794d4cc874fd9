/*
 * Registers the codecs for the pocket horizon chunk generator and biome source in two deferred
 * registers under the "dreamshift" namespace; init() must be called to submit both, after which
 * the suppliers resolve to the static CODEC fields of those classes.
 */
package dev.dorrario.dreamshift.registry;

import com.mojang.serialization.Codec;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.world.pockethorizon.PocketHorizonBiomeSource;
import dev.dorrario.dreamshift.world.pockethorizon.PocketHorizonChunkGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class ModWorldgen {
    private static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS = DeferredRegister.create(
        "dreamshift",
        Registries.f_256783_
    );

    private static final DeferredRegister<Codec<? extends BiomeSource>> BIOME_SOURCES = DeferredRegister.create(
        "dreamshift",
        Registries.f_256826_
    );

    /**
     * The lambda reads PocketHorizonChunkGenerator.CODEC only when the register resolves the
     * entry, not when this class loads.
     */
    public static final RegistrySupplier<Codec<? extends ChunkGenerator>> POCKET_HORIZON_CHUNK_GENERATOR = CHUNK_GENERATORS.register(
        "pocket_horizon_chunk_generator",
        () -> PocketHorizonChunkGenerator.CODEC
    );

    public static final RegistrySupplier<Codec<? extends BiomeSource>> POCKET_HORIZON_BIOME_SOURCE = BIOME_SOURCES.register(
        "pocket_horizon_biome_source",
        () -> PocketHorizonBiomeSource.CODEC
    );

    private ModWorldgen() {
    }

    /**
     * Both registers are submitted here; an entry whose register was never submitted stays
     * unresolved, so neither call can be dropped.
     */
    public static void init() {
        CHUNK_GENERATORS.register();
        BIOME_SOURCES.register();
    }
}
