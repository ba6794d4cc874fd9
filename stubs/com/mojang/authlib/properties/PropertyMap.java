// Stand-in for authlib (com.mojang.authlib): only what Dreamshift uses.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile properties by name; a name may hold several properties, kept in insertion order.
 */
public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    /** The properties under the name (empty when there are none); changes to it are stored. */
    public Collection<Property> get(String name) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>());
    }

    public boolean put(String name, Property property) {
        // Keeps duplicates; authlib's set-backed map drops a repeated property and returns false.
        return get(name).add(property);
    }

    public Collection<Property> removeAll(String name) {
        List<Property> removed = properties.remove(name);
        return removed == null ? List.of() : removed;
    }

    public boolean containsKey(String name) {
        List<Property> values = properties.get(name);
        return values != null && !values.isEmpty();
    }

    public Collection<Property> values() {
        List<Property> all = new ArrayList<>();
        properties.values().forEach(all::addAll);
        return all;
    }

    public boolean isEmpty() {
        return values().isEmpty();
    }

    @Override
    public String toString() {
        return values().toString();
    }
}
