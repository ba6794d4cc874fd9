// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * A way of drawing (shader and GL state) plus, for entity kinds, its texture. The factories hand
 * back one shared instance per kind and texture, as the game's memoised factories do, so a type
 * can be used as a key.
 */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType CUTOUT = new RenderType("cutout", null);

    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    private static RenderType of(String name, ResourceLocation texture) {
        return TYPES.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, texture));
    }

    /** Block layer with alpha cut-out. */
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    /** Entity type, solid. */
    public static RenderType m_110446_(ResourceLocation texture) {
        return of("entity_solid", texture);
    }

    /** Entity type, cut-out. */
    public static RenderType m_110452_(ResourceLocation texture) {
        return of("entity_cutout", texture);
    }

    /** Entity type, cut-out without face culling. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture);
    }

    /** Emissive eyes. */
    public static RenderType m_110488_(ResourceLocation texture) {
        return of("eyes", texture);
    }

    public String name() {
        return name;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return "RenderType[" + name + (texture == null ? "" : ":" + texture) + "]";
    }
}
