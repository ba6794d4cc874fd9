// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A 16 x 16 column of blocks, stored in 16-block-high sections that are only allocated once
 * something other than air is put in them.
 */
public abstract class ChunkAccess implements BlockGetter {
    private static final int SECTION_VOLUME = 16 * 16 * 16;

    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final BlockState[][] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        int height = levelHeightAccessor.m_151558_() - levelHeightAccessor.m_141937_();
        // Minecraft creates every section when the chunk is made; here a section stays null until
        // a non-air block is set in it.
        this.sections = new BlockState[(height + 15) >> 4][];
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    @Override
    public int m_141937_() {
        return levelHeightAccessor.m_141937_();
    }

    @Override
    public int m_151558_() {
        return levelHeightAccessor.m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) {
            return air();
        }
        BlockState[] section = sections[(y - m_141937_()) >> 4];
        BlockState state = section == null ? null : section[index(pos.m_123341_(), y, pos.m_123343_())];
        return state == null ? air() : state;
    }

    /**
     * Sets the state and returns the one it replaced, or null when nothing changed.
     */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        int sectionIndex = (y - m_141937_()) >> 4;
        BlockState[] section = sections[sectionIndex];
        boolean isAir = state == null || state.m_60795_();
        if (section == null) {
            if (isAir) {
                return null;
            }
            section = new BlockState[SECTION_VOLUME];
            sections[sectionIndex] = section;
        }
        int index = index(pos.m_123341_(), y, pos.m_123343_());
        BlockState previous = section[index] == null ? air() : section[index];
        if (previous == state) {
            return null;
        }
        // Minecraft's level chunk also updates heightmaps, runs the blocks' place and remove
        // hooks, drops a replaced block entity and marks the chunk unsaved; this stub only stores
        // the state.
        section[index] = isAir ? null : state;
        return previous;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        blockEntities.put(pos.m_7949_(), blockEntity);
    }

    public BlockEntity removeBlockEntity(BlockPos pos) {
        return blockEntities.remove(pos);
    }

    /**
     * The y one above the highest block in the column (local x/z 0..15) that counts for the
     * heightmap type, or the minimum build height for an empty column.
     */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        for (int sectionIndex = sections.length - 1; sectionIndex >= 0; sectionIndex--) {
            BlockState[] section = sections[sectionIndex];
            if (section == null) {
                continue;
            }
            for (int dy = 15; dy >= 0; dy--) {
                BlockState state = section[(dy << 8) | ((localZ & 15) << 4) | (localX & 15)];
                if (state != null && type.counts(state)) {
                    return m_141937_() + (sectionIndex << 4) + dy + 1;
                }
            }
        }
        return m_141937_();
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    private static BlockState air() {
        return Blocks.f_50016_.m_49966_();
    }
}
