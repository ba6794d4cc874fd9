// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    static <T> T m_122965_(Registry<? super T> registry, ResourceLocation id, T value) {
        return m_194579_(registry, ResourceKey.m_135785_(registry.m_123023_(), id), value);
    }

    /**
     * The game casts to WritableRegistry, but this stub casts to MappedRegistry, so any other
     * Registry implementation fails here with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <V, T extends V> T m_194579_(Registry<? super T> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<Object>) registry).register((ResourceKey<Object>) (ResourceKey<?>) key, value);
        return value;
    }

    ResourceKey<? extends Registry<T>> m_123023_();

    T m_7745_(ResourceLocation id);

    T m_6246_(ResourceKey<T> key);

    ResourceLocation m_7981_(T value);

    Optional<ResourceKey<T>> m_7854_(T value);

    int m_7447_(T value);

    T m_7942_(int id);

    int m_13562_();

    default Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(m_7745_(id));
    }

    boolean m_7804_(ResourceLocation id);

    boolean m_142003_(ResourceKey<T> key);

    Set<ResourceLocation> m_6566_();

    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    Holder<T> m_263177_(T value);

    Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag);
}
