// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model location with a variant, written namespace:path#variant. */
public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(String namespace, String path, String variant) {
        super(namespace, path);
        // The variant is stored exactly as given, while Minecraft lowercases it, so "Inventory"
        // and "inventory" are unequal in this stub.
        this.variant = variant;
    }

    public ModelResourceLocation(ResourceLocation location, String variant) {
        this(location.m_135827_(), location.m_135815_(), variant);
    }

    public String m_119448_() {
        return variant;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ModelResourceLocation other && super.equals(other) && variant.equals(other.variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + variant.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + "#" + variant;
    }
}
