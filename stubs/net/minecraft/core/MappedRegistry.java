// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + entryKey);
        }
        // Unlike the game's MappedRegistry, this does not reject a value already registered under
        // another key; byValue is silently repointed to the newest holder. It also has no frozen
        // state, so entries can be added at any time.
        if (byLocation.containsKey(entryKey.m_135782_())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.m_135782_());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.add(holder);
        byLocation.put(entryKey.m_135782_(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public T m_6246_(ResourceKey<T> entryKey) {
        return entryKey == null ? null : m_7745_(entryKey.m_135782_());
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    public Optional<ResourceKey<T>> m_7854_(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_);
    }

    @Override
    public int m_7447_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byId.indexOf(holder);
    }

    @Override
    public T m_7942_(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).m_203334_() : null;
    }

    @Override
    public int m_13562_() {
        return byId.size();
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public boolean m_142003_(ResourceKey<T> entryKey) {
        return byLocation.containsKey(entryKey.m_135782_());
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(holder.m_205785_(), holder.m_203334_()));
        }
        return out;
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(entryKey.m_135782_()));
    }

    @Override
    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.m_205709_(value);
    }

    @Override
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> holder : byId) {
            values.add(holder.m_203334_());
        }
        return values.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
