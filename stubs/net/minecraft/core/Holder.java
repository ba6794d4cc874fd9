// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    static <T> Holder<T> m_205709_(T value) {
        return new Holder.Direct<>(value);
    }

    T m_203334_();

    boolean m_203633_();

    boolean m_203373_(ResourceLocation id);

    boolean m_203565_(ResourceKey<T> key);

    boolean m_203656_(TagKey<T> tag);

    Stream<TagKey<T>> m_203616_();

    Optional<ResourceKey<T>> m_203543_();

    class Direct<T> implements Holder<T> {
        private final T value;

        public Direct(T value) {
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203633_() {
            return true;
        }

        @Override
        public boolean m_203373_(ResourceLocation id) {
            return false;
        }

        @Override
        public boolean m_203565_(ResourceKey<T> key) {
            return false;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }

        @Override
        public Stream<TagKey<T>> m_203616_() {
            return Stream.empty();
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }

        @Override
        public String toString() {
            return "Direct{" + value + "}";
        }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final Set<TagKey<T>> tags = new HashSet<>();
        private T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> m_205785_() {
            return key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        /**
         * Adds one tag to the set. The game's bindTags instead replaces the whole tag set with the
         * given collection, dropping any tags not listed.
         */
        void bindTag(TagKey<T> tag) {
            tags.add(tag);
        }

        @Override
        public T m_203334_() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            }
            return value;
        }

        @Override
        public boolean m_203633_() {
            return value != null;
        }

        @Override
        public boolean m_203373_(ResourceLocation id) {
            return key.m_135782_().equals(id);
        }

        @Override
        public boolean m_203565_(ResourceKey<T> other) {
            return key == other;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Stream<TagKey<T>> m_203616_() {
            return tags.stream();
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
