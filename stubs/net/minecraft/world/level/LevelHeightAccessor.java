// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** Lowest buildable y (inclusive). */
    int m_141937_();

    /** Highest buildable y (exclusive). */
    int m_151558_();

    default boolean isOutsideBuildHeight(int y) {
        return y < m_141937_() || y >= m_151558_();
    }
}
