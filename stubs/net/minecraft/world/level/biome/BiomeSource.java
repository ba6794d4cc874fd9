// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/**
 * Chooses the biome at each quarter-resolution position.
 */
public abstract class BiomeSource {
    /**
     * Any biome source: a JSON object with "type" (the id its codec is registered under in the
     * biome source registry) and that codec's fields.
     */
    public static final Codec<BiomeSource> f_47888_ = Codec.of(BiomeSource::encodeWithType, BiomeSource::decodeByType);

    private Set<Holder<Biome>> possibleBiomes;

    protected abstract Codec<? extends BiomeSource> m_5820_();

    protected abstract Stream<Holder<Biome>> m_274359_();

    public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);

    public void m_207301_(List<String> lines, BlockPos pos, Climate.Sampler sampler) {
    }

    @SuppressWarnings("unchecked")
    private static Registry<Codec<? extends BiomeSource>> codecRegistry() {
        return (Registry<Codec<? extends BiomeSource>>) BuiltInRegistries.f_257047_.m_7745_(Registries.f_256826_.m_135782_());
    }

    @SuppressWarnings("unchecked")
    private static JsonElement encodeWithType(BiomeSource source) {
        Codec<? extends BiomeSource> codec = source.m_5820_();
        JsonElement body = ((Codec<BiomeSource>) codec).encode(source);
        JsonObject object = body != null && body.isJsonObject() ? body.getAsJsonObject().deepCopy() : new JsonObject();
        ResourceLocation type = codecRegistry().m_7981_(codec);
        if (type == null) {
            throw new IllegalStateException("Biome source codec is not registered: " + source);
        }
        object.addProperty("type", type.toString());
        return object;
    }

    private static BiomeSource decodeByType(JsonElement json) {
        JsonObject object = json.getAsJsonObject();
        ResourceLocation type = new ResourceLocation(object.get("type").getAsString());
        Codec<? extends BiomeSource> codec = codecRegistry().m_7745_(type);
        if (codec == null) {
            throw new IllegalArgumentException("Unknown biome source type " + type);
        }
        return codec.decode(object);
    }

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) {
            // The set is built on the first call and then kept. It is a mutable LinkedHashSet
            // here, whereas Minecraft's set is immutable.
            possibleBiomes = m_274359_().collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        }
        return possibleBiomes;
    }
}
