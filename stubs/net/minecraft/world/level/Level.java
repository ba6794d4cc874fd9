// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * A dimension: blocks in chunks (unset = air), block entities, entities, time, weather and a
 * border. Chunks come from chunkAt, which the server level backs with its chunk cache.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    public final RandomSource f_46441_;
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int maxBuildHeight;
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules;
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minBuildHeight, int height, long seed,
            GameRules gameRules) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = minBuildHeight + height;
        // This random is seeded from the given seed, whereas Minecraft creates a level's random
        // without a seed.
        this.f_46441_ = RandomSource.m_216335_(seed);
        this.gameRules = gameRules;
    }

    /** The chunk at the chunk position; load = true creates (and generates) it when missing. */
    protected abstract LevelChunk chunkAt(int chunkX, int chunkZ, boolean load);

    // ---- identity, time, weather ----

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /**
     * Day comes from the time of day alone here, so 13000 counts as night. Minecraft instead
     * checks the sky darkness and gives false in fixed-time dimensions.
     */
    public boolean m_46461_() {
        long time = Math.floorMod(dayTime, 24000L);
        return time < 12542L || time >= 23460L;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    @Override
    public Difficulty m_46791_() {
        // Minecraft reads the difficulty from the level data. Here it comes from the server, and
        // is NORMAL whenever there is no server, which is what this class gives.
        MinecraftServer server = m_7654_();
        return server == null ? Difficulty.NORMAL : server.getDifficulty();
    }

    /**
     * The partialTick argument is ignored here, whereas Minecraft blends the last tick's rain
     * level into the current one by it.
     */
    public float m_46722_(float partialTick) {
        return rainLevel;
    }

    /**
     * Thunder is not blended either, whereas Minecraft blends it the same way before multiplying
     * by rain.
     */
    public float m_46661_(float partialTick) {
        return thunderLevel * rainLevel;
    }

    public boolean m_46471_() {
        return m_46722_(1.0F) > 0.2F;
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    public void setThunderLevel(float thunderLevel) {
        this.thunderLevel = thunderLevel;
    }

    public WorldBorder m_6857_() {
        return worldBorder;
    }

    @Override
    public int m_141937_() {
        return minBuildHeight;
    }

    @Override
    public int m_151558_() {
        return maxBuildHeight;
    }

    // ---- chunks ----

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        LevelChunk chunk = chunkAt(chunkX, chunkZ, false);
        return chunk != null && chunk.isGenerated();
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunkAt(chunkX, chunkZ, true);
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public ChunkAccess m_46865_(BlockPos pos) {
        return m_46745_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // A missing chunk is loaded here, whereas Minecraft gives the lowest build height for a
        // chunk that is not loaded.
        return chunkAt(x >> 4, z >> 4, true).getHeight(type, x & 15, z & 15);
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (isOutsideBuildHeight(pos.m_123342_())) {
            // This gives plain air, whereas Minecraft returns void air outside the build height.
            return Blocks.f_50016_.m_49966_();
        }
        return chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true).m_8055_(pos);
    }

    /**
     * Sets the block. A block entity is dropped when its block changes and made anew (through
     * the block) when the new state has one. No neighbour updates or physics.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // The flags argument is never read here, unlike in Minecraft.
        if (isOutsideBuildHeight(pos.m_123342_())) {
            return false;
        }
        LevelChunk chunk = chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true);
        BlockState previous = chunk.m_6978_(pos, state, false);
        if (previous == null) {
            return false;
        }
        if (previous.m_60734_() != state.m_60734_()) {
            chunk.removeBlockEntity(pos);
            if (state.m_155947_()) {
                BlockEntity created = state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock entityBlock
                        ? entityBlock.m_142194_(pos.m_7949_(), state)
                        : null;
                if (created != null) {
                    chunk.setBlockEntity(pos, created);
                }
            }
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        // The dropBlock argument is ignored and nothing drops. Minecraft also puts back the
        // block's fluid, where this always writes air.
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (isOutsideBuildHeight(pos.m_123342_())) {
            return null;
        }
        return chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true).m_7702_(pos);
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        if (isOutsideBuildHeight(pos.m_123342_())) {
            return;
        }
        chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true).setBlockEntity(pos, blockEntity);
    }

    // ---- entities ----

    /**
     * Adds an entity that is not yet in the level. EntityEvent.ADD may refuse it (interrupt
     * false), and then nothing is added.
     */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_() || entities.containsKey(entity.m_20148_())) {
            return false;
        }
        EventResult result = EntityEvent.ADD.invoker().add(entity, this);
        if (result != null && result.isFalse()) {
            return false;
        }
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** Removes the entity from this level's entity list (it is not discarded). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    /** Entities in the level that are not removed, in the order they were added. */
    public List<Entity> getEntityList() {
        List<Entity> list = new ArrayList<>(entities.size());
        for (Entity entity : entities.values()) {
            if (!entity.m_213877_()) {
                list.add(entity);
            }
        }
        return list;
    }

    public Entity getEntityByUuid(UUID uuid) {
        Entity entity = entities.get(uuid);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntityList()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter == null || filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntityList()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Drops entities that were removed since the last tick. */
    protected void purgeRemovedEntities() {
        entities.values().removeIf(Entity::m_213877_);
    }

    // ---- sounds (nothing is played on a server without clients) ----

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    /**
     * This does nothing here, whereas Minecraft closes the chunk source.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
