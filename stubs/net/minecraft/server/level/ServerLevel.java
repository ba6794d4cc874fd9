// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import dev.architectury.event.events.common.EntityEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SectionStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.maps.MapIndex;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A level on the server: its chunk cache (generating chunks from the stem's generator), its
 * saved data (folder data/ of the level), its players, and a tick that advances time and ticks
 * the entities.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    /** Chunks kept loaded around each player, in chunks. */
    private static final int PLAYER_CHUNK_RADIUS = 2;

    private final MinecraftServer server;
    private final long seed;
    private final Path folder;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final PersistentEntitySectionManager<Entity> entityManager;
    private final SectionStorage<Object> poiManager;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Nothing here changes it, so the spawn is always 0, 64, 0; Minecraft reads it from the level
     * data.
     */
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem) {
        this(server, dimension, stem, stem.type().m_203334_());
    }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, LevelStem stem, DimensionType type) {
        super(dimension, false, type.minY(), type.height(), server.getWorldSeed(), server.getGameRules());
        this.server = server;
        this.seed = server.getWorldSeed();
        this.folder = server.getDimensionPath(dimension);
        this.dataStorage = new DimensionDataStorage(folder.resolve("data").toFile());
        this.entityManager = new PersistentEntitySectionManager<>(new EntityStorage(folder.resolve("entities")));
        this.poiManager = new SectionStorage<>(folder.resolve("poi"));
        this.chunkSource = new ServerChunkCache(this, stem.generator(), folder);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    public Path getFolder() {
        return folder;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** The point-of-interest storage of the level. */
    public SectionStorage<?> m_8904_() {
        return poiManager;
    }

    public StructureTemplateManager m_215082_() {
        return server.getStructureManager();
    }

    @Override
    protected LevelChunk chunkAt(int chunkX, int chunkZ, boolean load) {
        return chunkSource.getChunk(chunkX, chunkZ, load);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // Read from the generator's biome source at x, y and z shifted right by 2, not from chunk
        // data as in Minecraft.
        return chunkSource.getGenerator().m_62218_()
                .m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, new Climate.Sampler());
    }

    // ---- spawn and time ----

    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    public void m_8615_(long dayTime) {
        this.dayTime = dayTime;
    }

    // ---- entities and players ----

    @Override
    public List<ServerPlayer> m_6907_() {
        // Returns a filtered copy; Minecraft returns its own list, with removed players included.
        List<ServerPlayer> list = new ArrayList<>(players.size());
        for (ServerPlayer player : players) {
            if (!player.m_213877_()) {
                list.add(player);
            }
        }
        return list;
    }

    /** A player joining the server in this level. */
    public void addNewPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    /**
     * An entity or player arriving from another level. EntityEvent.ADD fires; it may refuse an
     * entity, not a player.
     */
    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addPlayer(player);
        } else {
            m_7967_(entity);
        }
    }

    private void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        entities.put(player.m_20148_(), player);
        EntityEvent.ADD.invoker().add(player, this);
        loadChunksAround(player);
    }

    /** Takes the player out of this level (leaving the server or changing level). */
    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        removeEntity(player);
    }

    @Override
    public void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
        super.removeEntity(entity);
    }

    public Iterable<Entity> m_8583_() {
        return getEntityList();
    }

    public Entity m_8791_(UUID uuid) {
        return getEntityByUuid(uuid);
    }

    /** Particles are only sent to clients; there are none, so nothing is sent. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double xOffset,
            double yOffset, double zOffset, double speed) {
        return 0;
    }

    // ---- maps ----

    public void m_142325_(String id, MapItemSavedData data) {
        server.m_129783_().m_8895_().set(id, data);
    }

    public int m_7354_() {
        return server.m_129783_().m_8895_().m_164861_(MapIndex::load, MapIndex::new, MapIndex.FILE_NAME)
                .getFreeAuxValueForMap();
    }

    // ---- tick and save ----

    /**
     * One tick: time advances (day time only while doDaylightCycle is on), chunks around players
     * load, and every entity that is not removed ticks once; removed entities then leave.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) {
            dayTime++;
        }
        for (ServerPlayer player : m_6907_()) {
            loadChunksAround(player);
        }
        for (Entity entity : getEntityList()) {
            if (!entity.m_213877_() && entity.m_9236_() == this) {
                entity.m_8119_();
            }
        }
        players.removeIf(Entity::m_213877_);
        purgeRemovedEntities();
    }

    private void loadChunksAround(Entity entity) {
        int centerX = ((int) Math.floor(entity.m_20185_())) >> 4;
        int centerZ = ((int) Math.floor(entity.m_20189_())) >> 4;
        for (int dx = -PLAYER_CHUNK_RADIUS; dx <= PLAYER_CHUNK_RADIUS; dx++) {
            for (int dz = -PLAYER_CHUNK_RADIUS; dz <= PLAYER_CHUNK_RADIUS; dz++) {
                chunkSource.getChunk(centerX + dx, centerZ + dz, true);
            }
        }
    }

    /** Saves the level's data (its SavedData files) unless skipSave. */
    public void m_8643_(ProgressListener progress, boolean flush, boolean skipSave) {
        // The entity manager is not saved here, unlike Minecraft, which saves it as well.
        if (skipSave) {
            return;
        }
        chunkSource.m_8419_(flush);
        dataStorage.save();
    }

    @Override
    public void close() {
        try {
            entityManager.close();
            poiManager.close();
            chunkSource.f_8325_.close();
        } catch (Exception exception) {
            // Minecraft throws this IOException; this stub only prints it.
            System.err.println("Could not close " + this + ": " + exception);
        }
    }
}
