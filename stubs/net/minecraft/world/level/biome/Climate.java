// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /**
     * Climate noise sampler; the stand-in biome sources get an empty one.
     */
    public static final class Sampler {
        public Sampler() {
        }
    }
}
