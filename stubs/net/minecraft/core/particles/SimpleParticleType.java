// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final ResourceLocation id;

    /**
     * All types made here print one fixed id; Minecraft's constructor sets no id of its own.
     */
    public SimpleParticleType(boolean overrideLimiter) {
        this(overrideLimiter, new ResourceLocation("particle"));
    }

    SimpleParticleType(boolean overrideLimiter, ResourceLocation id) {
        super(overrideLimiter);
        this.id = id;
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
