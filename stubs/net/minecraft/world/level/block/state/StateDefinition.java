// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * All states of one owner (a block): one state per combination of property values, made once,
 * so states can be compared by identity.
 */
public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.properties = List.copyOf(properties);
        this.states = new LinkedHashMap<>();
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : this.properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            Map<Property<?>, Comparable<?>> frozen = java.util.Collections.unmodifiableMap(values);
            this.states.put(frozen, factory.create(owner, frozen));
        }
    }

    /** The first state: every property at its first value. */
    public S m_61090_() {
        return this.states.values().iterator().next();
    }

    /** The state holding exactly these values, or null. */
    public S stateFor(Map<Property<?>, Comparable<?>> values) {
        return this.states.get(values);
    }

    /** Makes one state from its owner and its (unmodifiable) property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** Adds properties; a name may be used only once. */
        public StateDefinition.Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicates are rejected here; Minecraft also rejects names other than
                // lowercase letters, digits and underscores, and properties with fewer than two
                // values.
                if (this.properties.containsKey(property.m_61708_())) {
                    throw new IllegalArgumentException("Duplicate property " + property.m_61708_() + " on " + this.owner);
                }
                this.properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Property<?>> sorted = new ArrayList<>(this.properties.values());
            sorted.sort(Comparator.comparing(Property::m_61708_));
            return new StateDefinition<>(this.owner, sorted, factory);
        }
    }
}
