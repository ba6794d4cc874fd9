/*
 * Records how familiar chunks are and how often each player has entered each dreamspace, saving
 * both in per-level saved data. A sampling pass runs on every familiaritySampleIntervalTicks-th
 * server tick. It credits presence time to the chunk each online player is in, and counts a visit
 * when the player's chunk has changed. recordInteraction lets other code add interaction weight to
 * a chunk. A chunk's score is its visits, plus whole 200-tick blocks of presence, plus its
 * interaction weight; isFamiliar compares that score with familiarityThreshold. Dreamspace visit
 * counts are always stored in the storage of the server's m_129783_ level, whichever level the
 * player is in.
 */
package dev.dorrario.dreamshift.slippage;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class FamiliarityTracker {
    /**
     * One counter is shared by all players, so every online player is sampled on the same tick.
     */
    private static int tickCounter;
    /**
     * Stops a repeated init from registering the handlers a second time.
     */
    private static boolean initialized;

    private static final Map<UUID, Long> LAST_SAMPLE_GAME_TIME = new HashMap<>();
    /**
     * Holds each player's chunk key from their last sample. Only a change from this key counts as
     * a new visit.
     */
    private static final Map<UUID, Long> LAST_CHUNK_KEY = new HashMap<>();

    private FamiliarityTracker() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;

        TickEvent.SERVER_POST.register(FamiliarityTracker::onServerTick);

        PlayerEvent.PLAYER_QUIT.register(player -> {
            LAST_SAMPLE_GAME_TIME.remove(player.m_20148_());
            LAST_CHUNK_KEY.remove(player.m_20148_());
        });

        LifecycleEvent.SERVER_STOPPING.register(server -> {
            LAST_SAMPLE_GAME_TIME.clear();
            LAST_CHUNK_KEY.clear();
        });
    }

    /**
     * Returns null for a chunk with no recorded data and creates no entry.
     */
    public static FamiliarityData get(ServerLevel level, ChunkPos chunkPos) {
        return Storage.get(level).get(chunkPos);
    }

    public static boolean isFamiliar(ServerLevel level, ChunkPos chunkPos) {
        FamiliarityData data = get(level, chunkPos);
        // A chunk with no data is never familiar. The threshold is inclusive.
        return data != null && data.score() >= DreamshiftConfig.get().familiarityThreshold;
    }

    public static void recordDreamspaceVisit(ServerPlayer player, ResourceLocation dreamspaceId) {
        if (dreamspaceId == null) {
            return;
        }

        // All dreamspace counts go into one store, the m_129783_ level's, so dreamspaceVisits must
        // read from that same level.
        Storage storage = Storage.get(player.m_20194_().m_129783_());
        storage.recordDreamspaceVisit(player.m_20148_(), dreamspaceId);
    }

    public static int dreamspaceVisits(MinecraftServer server, UUID playerId, ResourceLocation dreamspaceId) {
        return Storage.get(server.m_129783_()).dreamspaceVisits(playerId, dreamspaceId);
    }

    public static DreamspaceStatus dreamspaceStatus(MinecraftServer server, UUID playerId, ResourceLocation dreamspaceId) {
        int visits = dreamspaceVisits(server, playerId, dreamspaceId);
        if (visits <= 0) {
            return DreamspaceStatus.MISSING;
        }

        // Zero visits gives MISSING, one or two give RECORDED, and three or more give FAMILIAR.
        return visits >= 3 ? DreamspaceStatus.FAMILIAR : DreamspaceStatus.RECORDED;
    }

    public static void recordInteraction(ServerPlayer player, BlockPos pos, int weight) {
        // Only this flag gates interactions. Dreamspace visit recording does not check it.
        if (!DreamshiftConfig.get().enableFamiliarityTracking) {
            return;
        }

        ServerLevel level = player.m_284548_();
        ChunkPos chunkPos = new ChunkPos(pos);
        Storage storage = Storage.get(level);
        FamiliarityData data = storage.getOrCreate(chunkPos);
        // Any weight below 1 is counted as 1.
        data.addInteractionWeight(weight);
        data.touchPlayer(player);
        // The storage's m_77762_ is called after each change, just as sample and
        // recordDreamspaceVisit do.
        storage.m_77762_();
    }

    private static void onServerTick(MinecraftServer server) {
        if (!DreamshiftConfig.get().enableFamiliarityTracking) {
            return;
        }

        // The interval is read on every tick, so a config change takes effect at once. With an
        // interval of 200, sampling runs on the 200th tick after the last reset.
        int interval = DreamshiftConfig.get().familiaritySampleIntervalTicks;
        tickCounter++;
        if (tickCounter < interval) {
            return;
        }
        tickCounter = 0;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sample(player);
        }
    }

    private static void sample(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        ChunkPos chunkPos = new ChunkPos(player.m_20183_());
        long gameTime = level.m_46467_();
        UUID playerId = player.m_20148_();

        Storage storage = Storage.get(level);
        FamiliarityData data = storage.getOrCreate(chunkPos);

        data.touchPlayer(player);
        // Each sample credits the full interval, even if the player joined partway through it.
        data.addPresenceTicks(DreamshiftConfig.get().familiaritySampleIntervalTicks);

        // A visit counts only when the player has entered a different chunk since the last sample.
        Long lastChunkKey = LAST_CHUNK_KEY.get(playerId);
        long currentChunkKey = chunkPos.m_45588_();
        // The first sample after joining counts as a visit, because quitting removes the stored
        // key. Comparing the boxed Long with a long unboxes it, so the values are compared, not
        // the references.
        if (lastChunkKey == null || lastChunkKey != currentChunkKey) {
            data.recordVisit(gameTime);
            LAST_CHUNK_KEY.put(playerId, currentChunkKey);
        }

        LAST_SAMPLE_GAME_TIME.put(playerId, gameTime);

        storage.m_77762_();
    }

    public static FamiliarityData get(MinecraftServer server, ResourceKey<Level> dimensionKey, ChunkPos chunkPos) {
        // Returns null when the server has no level for the given key.
        ServerLevel level = server.m_129880_(dimensionKey);
        if (level == null) {
            return null;
        }

        return Storage.get(level).get(chunkPos);
    }

    public static FamiliarityData get(MinecraftServer server, ResourceLocation dimensionId, ChunkPos chunkPos) {
        // Looks through the server's levels for the one whose m_46472_ location equals
        // dimensionId. Returns null if no level matches or if the chunk has no data.
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().equals(dimensionId)) {
                return Storage.get(level).get(chunkPos);
            }
        }

        return null;
    }

    public static final class FamiliarityData {
        /**
         * Sets how many presence ticks make up one score point.
         */
        private static final int PRESENCE_TICKS_PER_POINT = 200;

        private int visits;
        private long totalPresenceTicks;
        private long lastVisitedGameTime;
        private final Set<UUID> playersSeen = new HashSet<>();
        private int interactionWeight;

        public int visits() {
            return visits;
        }

        public long totalPresenceTicks() {
            return totalPresenceTicks;
        }

        public long lastVisitedGameTime() {
            return lastVisitedGameTime;
        }

        public Set<UUID> playersSeen() {
            // Returns the internal set itself, so any change a caller makes to it changes the
            // stored data.
            return playersSeen;
        }

        public int interactionWeight() {
            return interactionWeight;
        }

        public int score() {
            // The quotient is capped before the int cast. For example, 4 visits, 1050 presence
            // ticks (giving 5) and interaction weight 3 make a score of 12.
            int presenceWeight = (int) Math.min(Integer.MAX_VALUE, totalPresenceTicks / PRESENCE_TICKS_PER_POINT);
            return visits + presenceWeight + interactionWeight;
        }

        void recordVisit(long gameTime) {
            visits++;
            lastVisitedGameTime = gameTime;
        }

        void addPresenceTicks(int ticks) {
            // Negative tick counts add nothing.
            totalPresenceTicks += Math.max(0, ticks);
        }

        void touchPlayer(ServerPlayer player) {
            playersSeen.add(player.m_20148_());
        }

        void addInteractionWeight(int weight) {
            // Each call adds at least 1: a weight of 0 adds 1 and a weight of 5 adds 5. The outer
            // max keeps the total from going below zero.
            interactionWeight = Math.max(0, interactionWeight + Math.max(1, weight));
        }

        /**
         * The key names here must match the ones fromTag reads.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("visits", visits);
            tag.m_128356_("presence", totalPresenceTicks);
            tag.m_128356_("lastVisited", lastVisitedGameTime);
            tag.m_128405_("interactions", interactionWeight);

            ListTag list = new ListTag();
            for (UUID id : playersSeen) {
                CompoundTag p = new CompoundTag();
                p.m_128362_("id", id);
                list.add(p);
            }
            tag.m_128365_("players", list);
            return tag;
        }

        static FamiliarityData fromTag(CompoundTag tag) {
            FamiliarityData data = new FamiliarityData();
            data.visits = tag.m_128451_("visits");
            data.totalPresenceTicks = tag.m_128454_("presence");
            data.lastVisitedGameTime = tag.m_128454_("lastVisited");
            data.interactionWeight = tag.m_128451_("interactions");

            ListTag list = tag.m_128437_("players", 10);
            for (Tag entry : list) {
                // Player entries that have no "id" are skipped.
                if (entry instanceof CompoundTag entryTag && entryTag.m_128403_("id")) {
                    data.playersSeen.add(entryTag.m_128342_("id"));
                }
            }
            return data;
        }
    }

    public static final class Storage extends SavedData {
        /**
         * Each level keeps its own saved data under this name.
         */
        private static final String SAVE_ID = "dreamshift_familiarity";
        private static final String ENTRIES_KEY = "entries";
        private static final String DREAMSPACE_VISITS_KEY = "dreamspace_visits";

        /**
         * Keyed by each chunk position's m_45588_ long value.
         */
        private final Map<Long, FamiliarityData> byChunk = new HashMap<>();
        /**
         * Maps each player to their visit count for each dreamspace location.
         */
        private final Map<UUID, Map<ResourceLocation, Integer>> dreamspaceVisits = new HashMap<>();

        public static Storage get(ServerLevel level) {
            // Passes load for reading saved tags and the no-argument constructor for new storage.
            return level.m_8895_().m_164861_(Storage::load, Storage::new, SAVE_ID);
        }

        public static Storage load(CompoundTag tag) {
            Storage storage = new Storage();
            ListTag list = tag.m_128437_(ENTRIES_KEY, 10);
            for (Tag entry : list) {
                if (entry instanceof CompoundTag entryTag) {
                    // The chunk key is stored inside the same tag as the entry's fields, as
                    // written by m_7176_.
                    long chunkKey = entryTag.m_128454_("chunk");
                    FamiliarityData data = FamiliarityData.fromTag(entryTag);
                    storage.byChunk.put(chunkKey, data);
                }
            }

            ListTag visitPlayers = tag.m_128437_(DREAMSPACE_VISITS_KEY, 10);
            for (Tag rawPlayer : visitPlayers) {
                // Entries that are not compound tags, or that have no "player" key, are skipped.
                if (!(rawPlayer instanceof CompoundTag playerTag) || !playerTag.m_128403_("player")) {
                    continue;
                }

                Map<ResourceLocation, Integer> visits = new HashMap<>();
                for (Tag rawVisit : playerTag.m_128437_("worlds", 10)) {
                    if (!(rawVisit instanceof CompoundTag visitTag)) {
                        continue;
                    }

                    ResourceLocation worldId = ResourceLocation.m_135820_(visitTag.m_128461_("id"));
                    // Ids that parse to null and counts of zero or less are dropped. A player left
                    // with no worlds is not stored at all.
                    if (worldId != null && visitTag.m_128451_("count") > 0) {
                        visits.put(worldId, visitTag.m_128451_("count"));
                    }
                }

                if (!visits.isEmpty()) {
                    storage.dreamspaceVisits.put(playerTag.m_128342_("player"), visits);
                }
            }

            return storage;
        }

        public FamiliarityData get(ChunkPos chunkPos) {
            return byChunk.get(chunkPos.m_45588_());
        }

        public FamiliarityData getOrCreate(ChunkPos chunkPos) {
            return byChunk.computeIfAbsent(chunkPos.m_45588_(), k -> new FamiliarityData());
        }

        public Iterator<Map.Entry<Long, FamiliarityData>> iterator() {
            return byChunk.entrySet().iterator();
        }

        void recordDreamspaceVisit(UUID playerId, ResourceLocation dreamspaceId) {
            Map<ResourceLocation, Integer> visits = dreamspaceVisits.computeIfAbsent(playerId, ignored -> new HashMap<>());
            // A first visit stores 1, and each later visit adds 1 to the count.
            visits.merge(dreamspaceId, 1, (left, right) -> Math.min(Integer.MAX_VALUE, left + right));
            m_77762_();
        }

        int dreamspaceVisits(UUID playerId, ResourceLocation dreamspaceId) {
            // Returns 0 when the player or the dreamspace has no entry.
            return dreamspaceVisits.getOrDefault(playerId, Map.of()).getOrDefault(dreamspaceId, 0);
        }

        /**
         * Writes the same keys that load reads: chunk entries with a "chunk" key under
         * ENTRIES_KEY, and visit counts under DREAMSPACE_VISITS_KEY with "player", "worlds", "id"
         * and "count".
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Map.Entry<Long, FamiliarityData> entry : byChunk.entrySet()) {
                CompoundTag entryTag = entry.getValue().toTag();
                entryTag.m_128356_("chunk", entry.getKey());
                list.add(entryTag);
            }
            tag.m_128365_(ENTRIES_KEY, list);

            ListTag visitPlayers = new ListTag();
            for (Map.Entry<UUID, Map<ResourceLocation, Integer>> playerEntry : dreamspaceVisits.entrySet()) {
                CompoundTag playerTag = new CompoundTag();
                playerTag.m_128362_("player", playerEntry.getKey());

                ListTag worlds = new ListTag();
                for (Map.Entry<ResourceLocation, Integer> visit : playerEntry.getValue().entrySet()) {
                    CompoundTag visitTag = new CompoundTag();
                    visitTag.m_128359_("id", visit.getKey().toString());
                    visitTag.m_128405_("count", visit.getValue());
                    worlds.add(visitTag);
                }
                playerTag.m_128365_("worlds", worlds);
                visitPlayers.add(playerTag);
            }

            tag.m_128365_(DREAMSPACE_VISITS_KEY, visitPlayers);
            return tag;
        }
    }

    /**
     * Each status holds the label text that displayText returns.
     */
    public enum DreamspaceStatus {
        MISSING("ENTRY MISSING"),
        RECORDED("RECORDED"),
        FAMILIAR("FAMILIAR");

        private final String displayText;

        DreamspaceStatus(String displayText) {
            this.displayText = displayText;
        }

        public String displayText() {
            return displayText;
        }
    }
}
