// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.biome;

/**
 * A biome; the stand-in biomes carry no climate or features, only their registry entry.
 */
public final class Biome {
    public Biome() {
    }
}
