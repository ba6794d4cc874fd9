// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    @SafeVarargs
    static <T> HolderSet.Direct<T> m_205809_(Holder<T>... holders) {
        return new HolderSet.Direct<>(List.of(holders));
    }

    static <T> HolderSet.Direct<T> m_205800_(List<? extends Holder<T>> holders) {
        return new HolderSet.Direct<>(List.copyOf(holders));
    }

    Stream<Holder<T>> m_203614_();

    int m_203632_();

    Holder<T> m_203662_(int index);

    boolean m_203333_(Holder<T> holder);

    Optional<Holder<T>> m_213653_(RandomSource random);

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();

        @Override
        public Stream<Holder<T>> m_203614_() {
            return contents().stream();
        }

        @Override
        public int m_203632_() {
            return contents().size();
        }

        @Override
        public Holder<T> m_203662_(int index) {
            return contents().get(index);
        }

        @Override
        public boolean m_203333_(Holder<T> holder) {
            return contents().contains(holder);
        }

        @Override
        public Optional<Holder<T>> m_213653_(RandomSource random) {
            List<Holder<T>> list = contents();
            return list.isEmpty() ? Optional.empty() : Optional.of(list.get(random.m_188503_(list.size())));
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents().iterator();
        }
    }

    class Direct<T> extends ListBacked<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        protected List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public String toString() {
            return "DirectSet" + contents;
        }
    }

    /**
     * The game's Named.contains asks the holder whether it carries this tag, and bind replaces its
     * contents as a whole. Here contains checks list membership and add only appends, so repeated
     * adds keep duplicates.
     */
    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        Named(TagKey<T> key) {
            this.key = key;
        }

        void add(Holder<T> holder) {
            contents.add(holder);
        }

        @Override
        protected List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + contents;
        }
    }
}
