// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/** A named block state property with a fixed list of possible values. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Properties are equal only when identical here; Minecraft compares name and value class.
     */
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** The property name. */
    public String m_61708_() {
        return this.name;
    }

    /** The value type. */
    public Class<T> m_61709_() {
        return this.valueClass;
    }

    /** Every value this property can take, in order. */
    public abstract Collection<T> m_6908_();

    /** The name of one value, as written in state strings. */
    public abstract String m_6940_(T value);

    @Override
    public String toString() {
        return "Property{name=" + this.name + ", values=" + this.m_6908_() + "}";
    }
}
