// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

// The mod names these five by SRG field only; which vanilla particle each one is cannot be told
// from the mod's code, so each carries a neutral id.
public final class ParticleTypes {
    public static final SimpleParticleType f_123759_ = simple("f_123759_");
    public static final SimpleParticleType f_123760_ = simple("f_123760_");
    public static final SimpleParticleType f_123762_ = simple("f_123762_");
    public static final SimpleParticleType f_123789_ = simple("f_123789_");
    public static final SimpleParticleType f_123803_ = simple("f_123803_");

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String name) {
        // Unlike vanilla, these are never registered in a particle type registry.
        return new SimpleParticleType(false, new ResourceLocation("standin", "particle/" + name));
    }
}
