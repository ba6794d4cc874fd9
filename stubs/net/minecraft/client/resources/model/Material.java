// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A texture in an atlas. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Material other && atlasLocation.equals(other.atlasLocation) && texture.equals(other.texture);
    }

    @Override
    public int hashCode() {
        return 31 * atlasLocation.hashCode() + texture.hashCode();
    }

    @Override
    public String toString() {
        return "Material{atlasLocation=" + atlasLocation + ", texture=" + texture + "}";
    }
}
