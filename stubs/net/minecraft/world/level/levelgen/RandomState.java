// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen;

/**
 * Per-level generation randomness; only carries the level seed here.
 */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
