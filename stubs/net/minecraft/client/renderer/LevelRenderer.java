// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The world renderer. No chunk meshes are built here: sections marked dirty are remembered until
 * the next full reload (m_109818_), and every section counts as compiled.
 */
public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();

    /**
     * Packed light at a position (sky << 20 | block << 4): the level's sky light where it has one,
     * else full; no block light, since no light engine runs here.
     */
    public static int m_109537_(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        int sky = level instanceof LevelReader reader ? reader.m_46803_(pos) : 15;
        return sky << 20;
    }

    /** Marks a section (section coordinates) for rebuilding. */
    public void m_109490_(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(BlockPos.m_121882_(sectionX, sectionY, sectionZ));
    }

    /** Rebuilds everything. */
    public void m_109818_() {
        dirtySections.clear();
    }

    /** Whether the section holding the position has its mesh built. */
    public boolean m_202430_(BlockPos pos) {
        return true;
    }
}
