// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The view of a level that chunk generation writes through: reads and writes go straight into
 * the level's chunks and never start the generation of another chunk.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    private ChunkAccess chunk(BlockPos pos) {
        return level.m_7726_().rawChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    public ServerLevel m_6018_() {
        return level;
    }

    @Override
    public long m_7328_() {
        return level.m_7328_();
    }

    @Override
    public MinecraftServer m_7654_() {
        return level.m_7654_();
    }

    @Override
    public Difficulty m_46791_() {
        return level.m_46791_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }

    @Override
    public int m_151558_() {
        return level.m_151558_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return isOutsideBuildHeight(pos.m_123342_()) ? Blocks.f_50016_.m_49966_() : chunk(pos).m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return isOutsideBuildHeight(pos.m_123342_()) ? null : chunk(pos).m_7702_(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // flags are ignored and a write is not checked against the region's bounds, unlike
        // Minecraft, which refuses writes outside the region.
        return !isOutsideBuildHeight(pos.m_123342_()) && chunk(pos).m_6978_(pos, state, false) != null;
    }

    @Override
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        // dropBlock is ignored and nothing drops here, unlike Minecraft, which drops the block's
        // items when it is true.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public boolean m_7967_(Entity entity) {
        return level.m_7967_(entity);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return level.m_7726_().rawChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return level.m_7726_().getGenerator().m_62218_()
                .m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, new Climate.Sampler());
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        // This always gives true here, unlike Minecraft, where only chunks within the region's
        // generation radius count.
        return true;
    }

    @Override
    public List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
        return level.m_6907_();
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return level.m_6443_(type, box, filter);
    }
}
