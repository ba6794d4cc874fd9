// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The client's copy of one dimension: its blocks in chunks (made empty on first use), entities,
 * time and weather, as the server sends them. Local sounds go to the client's sound manager.
 */
public class ClientLevel extends Level {
    private static final Holder<Biome> BIOME = Holder.m_205709_(new Biome());

    private final ClientPacketListener connection;
    private final ClientLevelData levelData = new ClientLevelData();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager = new RecipeManager();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, int minBuildHeight, int height) {
        super(dimension, true, minBuildHeight, height, 0L, new GameRules());
        this.connection = connection;
        List<Registry<?>> registries = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.f_257047_) {
            registries.add(registry);
        }
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(registries);
    }

    @Override
    protected LevelChunk chunkAt(int chunkX, int chunkZ, boolean load) {
        // The game returns a shared empty chunk for unloaded positions; this stub creates and
        // keeps one per position.
        long key = new ChunkPos(chunkX, chunkZ).m_45588_();
        LevelChunk chunk = chunks.get(key);
        if (chunk == null && load) {
            chunk = new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
            chunks.put(key, chunk);
        }
        return chunk;
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // One biome everywhere; the game reads it per position.
        return BIOME;
    }

    public ClientPacketListener connection() {
        return connection;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public RecipeManager m_7465_() {
        return recipeManager;
    }

    public ClientLevelData m_6106_() {
        return levelData;
    }

    public Iterable<Entity> m_104735_() {
        return getEntityList();
    }

    /** The entity with the network id, or null. */
    public Entity m_6815_(int id) {
        for (Entity entity : getEntityList()) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public void m_104746_(long dayTime) {
        this.dayTime = dayTime;
    }

    public void m_46734_(float rainLevel) {
        setRainLevel(rainLevel);
    }

    public void m_46707_(float thunderLevel) {
        setThunderLevel(thunderLevel);
    }

    public boolean m_151562_(int y) {
        return isOutsideBuildHeight(y);
    }

    /** Plays a sound at the block's centre on this client only. */
    public void m_245747_(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        m_7785_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch,
                distanceDelay);
    }

    /** Plays a sound at the position on this client only. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // distanceDelay is ignored here; the game delays sounds over ten blocks away.
        Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, false, 0,
                SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    /** Leaves the server: the connection is closed. */
    public void m_7462_() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** What the client knows of the level's properties; only the rain flag is kept. */
    public static class ClientLevelData {
        private boolean raining;

        public void m_5565_(boolean raining) {
            this.raining = raining;
        }
    }
}
