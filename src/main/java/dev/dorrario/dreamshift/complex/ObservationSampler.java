/*
 * Samples every online player once per configured number of server ticks. Each sample is compared
 * with the player's previous sample to detect a chunk change and a jump, then the profile and the
 * current chunk's heatmap are updated. LAST_STATE and tickCounter are static and held only in
 * memory: a player's entry is dropped on quit, and both are reset when the server stops. Because
 * each sample sees only one instant, it catches movement only at the moment it runs.
 */
package dev.dorrario.dreamshift.complex;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Samples online player positions once per configured interval and feeds them into the
 * behavioral profiles and chunk heatmaps.
 */
final class ObservationSampler {
    /**
     * A missing entry makes the next sample count as a chunk visit, so a player's first sample
     * after joining always records one.
     */
    private static final Map<UUID, SampleState> LAST_STATE = new HashMap<>();
    private static int tickCounter;

    private ObservationSampler() {}

    static void init() {
        TickEvent.SERVER_POST.register(ObservationSampler::onServerTick);
        PlayerEvent.PLAYER_QUIT.register(player -> LAST_STATE.remove(player.m_20148_()));
        LifecycleEvent.SERVER_STOPPING.register(ObservationSampler::onServerStopping);
    }

    private static void onServerTick(MinecraftServer server) {
        DreamshiftConfig config = DreamshiftConfig.get();
        if (!config.enableComplexMemory) return;
        // The counter only advances while the feature is on. With the pre-increment, an interval
        // of 20 samples on every 20th tick, and an interval of 1 or less samples every tick.
        if (++tickCounter < config.complexSampleIntervalTicks) return;
        tickCounter = 0;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The interval is passed as the presence duration, so each sample credits that many
            // ticks to the chunk.
            sample(player, config.complexSampleIntervalTicks);
        }
    }

    private static void sample(ServerPlayer player, int intervalTicks) {
        UUID playerId = player.m_20148_();
        ChunkPos chunk = player.m_146902_();
        // put stores the new state and returns the old one, so the comparisons below see the
        // previous sample.
        SampleState previous = LAST_STATE.put(playerId, new SampleState(
                player.m_284548_().m_46472_().m_135782_().toString(), chunk.m_45588_(), player.m_20096_()));
        // The dimension is compared as a string, so the same chunk key in another dimension still
        // counts as a chunk change.
        boolean changedChunk = previous == null
                || previous.chunkKey != chunk.m_45588_()
                || !previous.dimension.equals(player.m_284548_().m_46472_().m_135782_().toString());
        // Counts as a jump only if the player was grounded at the last sample and is now airborne
        // with a positive f_82480_ component.
        boolean jumped = previous != null && previous.onGround && !player.m_20096_()
                && player.m_20184_().f_82480_ > 0.0;
        // Any m_165925_ value above 0.001 marks the player as active for this sample.
        boolean active = player.m_20184_().m_165925_() > 1.0E-3;

        ComplexProfileStorage profileStorage = ComplexProfileStorage.get(player.m_20194_());
        PlayerBehavioralProfile profile = profileStorage.getOrCreate(playerId);
        profile.recordSample(active, player.m_20142_(), player.m_284548_().m_46467_());
        if (changedChunk) profile.recordChunkVisit();
        if (jumped) profile.recordJump();
        profileStorage.m_77762_();

        ComplexHeatmapStorage heatmapStorage = ComplexHeatmapStorage.get(player.m_284548_());
        heatmapStorage.getOrCreate(chunk).recordPresence(playerId, intervalTicks, changedChunk,
                player.m_284548_().m_46467_(), player.m_20183_().m_123342_());
        heatmapStorage.trimToLimit();
        heatmapStorage.m_77762_();
    }

    /**
     * Clears the per-player state and the counter, so the next server started in the same process
     * begins fresh.
     */
    private static void onServerStopping(MinecraftServer server) {
        LAST_STATE.clear();
        tickCounter = 0;
    }

    private record SampleState(String dimension, long chunkKey, boolean onGround) {}
}
