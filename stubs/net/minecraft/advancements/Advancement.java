// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/**
 * An advancement, known by its id (loaded from data/<namespace>/advancements/<path>.json).
 */
public class Advancement {
    private final ResourceLocation id;

    public Advancement(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Advancement{" + id + "}";
    }
}
