/*
 * Persists each player's return position in world saved data as a dimension id, coordinates,
 * rotation and a game time value, keyed by UUID. get(server) returns the shared instance; load
 * rebuilds the map from an entries list and m_7176_ writes it back under the same keys. Both load
 * and put reject positions that fail isValid, so the map holds only entries with a dimension id
 * and finite coordinates and angles. put and a remove that actually removes an entry call m_77762_
 * after changing the map.
 */
package dev.dorrario.dreamshift.slip;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

final class SlipReturnStorage extends SavedData {
    private static final String SAVE_ID = "dreamshift_slip_returns";
    private static final String ENTRIES_KEY = "entries";
    private static final String UUID_KEY = "player_uuid";
    private static final String DIMENSION_KEY = "dimension";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String Z_KEY = "z";
    private static final String YAW_KEY = "yaw";
    private static final String PITCH_KEY = "pitch";
    private static final String GAME_TIME_KEY = "game_time";

    /**
     * Holds at most one stored position per player; a later put for the same UUID overwrites it.
     */
    private final Map<UUID, StoredReturnPosition> returnPositions = new HashMap<>();

    /**
     * Returns the instance registered under SAVE_ID in the data store of the level from m_129783_,
     * passing load and the no-argument constructor as the two ways to build it.
     */
    static SlipReturnStorage get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                SlipReturnStorage::load,
                SlipReturnStorage::new,
                SAVE_ID
        );
    }

    static SlipReturnStorage load(CompoundTag tag) {
        SlipReturnStorage storage = new SlipReturnStorage();
        ListTag entries = tag.m_128437_(ENTRIES_KEY, 10);
        for (Tag entryTag : entries) {
            if (!(entryTag instanceof CompoundTag entry)) {
                continue;
            }

            // A malformed UUID string makes UUID.fromString throw IllegalArgumentException. The
            // catch logs it and moves on, so other players' entries still load.
            try {
                UUID playerId = UUID.fromString(entry.m_128461_(UUID_KEY));
                ResourceLocation dimensionId = new ResourceLocation(entry.m_128461_(DIMENSION_KEY));
                StoredReturnPosition position = new StoredReturnPosition(
                        dimensionId,
                        entry.m_128459_(X_KEY),
                        entry.m_128459_(Y_KEY),
                        entry.m_128459_(Z_KEY),
                        entry.m_128457_(YAW_KEY),
                        entry.m_128457_(PITCH_KEY),
                        entry.m_128454_(GAME_TIME_KEY)
                );
                // Example: an entry saved with x as NaN parses fine but fails isValid, so it is
                // logged with the player id and skipped rather than loaded.
                if (!position.isValid()) {
                    Dreamshift.LOGGER.warn(
                            "Skipping non-finite Dreamshift return entry for {}.",
                            playerId
                    );
                    continue;
                }
                storage.returnPositions.put(playerId, position);
            } catch (IllegalArgumentException exception) {
                Dreamshift.LOGGER.warn("Skipping invalid Dreamshift return entry in saved data.", exception);
            }
        }

        return storage;
    }

    Optional<StoredReturnPosition> get(UUID playerId) {
        return Optional.ofNullable(returnPositions.get(playerId));
    }

    boolean has(UUID playerId) {
        return returnPositions.containsKey(playerId);
    }

    /**
     * An invalid position is dropped with a warning. In that case any earlier entry for the player
     * stays, and m_77762_ is not called.
     */
    void put(UUID playerId, StoredReturnPosition position) {
        if (!position.isValid()) {
            Dreamshift.LOGGER.warn(
                    "Refusing to store a non-finite Dreamshift return entry for {}.",
                    playerId
            );
            return;
        }
        returnPositions.put(playerId, position);
        m_77762_();
    }

    /**
     * An unknown player id removes nothing and skips m_77762_.
     */
    void remove(UUID playerId) {
        if (returnPositions.remove(playerId) != null) {
            m_77762_();
        }
    }

    /**
     * Writes every field of each position beside the UUID string, using the keys load reads back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, StoredReturnPosition> mapEntry : returnPositions.entrySet()) {
            CompoundTag entry = new CompoundTag();
            StoredReturnPosition position = mapEntry.getValue();
            entry.m_128359_(UUID_KEY, mapEntry.getKey().toString());
            entry.m_128359_(DIMENSION_KEY, position.dimensionId().toString());
            entry.m_128347_(X_KEY, position.x());
            entry.m_128347_(Y_KEY, position.y());
            entry.m_128347_(Z_KEY, position.z());
            entry.m_128350_(YAW_KEY, position.yaw());
            entry.m_128350_(PITCH_KEY, position.pitch());
            entry.m_128356_(GAME_TIME_KEY, position.gameTime());
            entries.add(entry);
        }
        tag.m_128365_(ENTRIES_KEY, entries);
        return tag;
    }

    record StoredReturnPosition(ResourceLocation dimensionId,
                                double x,
                                double y,
                                double z,
                                float yaw,
                                float pitch,
                                long gameTime) {
        /**
         * gameTime is not checked, so any long value passes. A yaw of Float.POSITIVE_INFINITY or a
         * null dimensionId fails.
         */
        boolean isValid() {
            return dimensionId != null
                    && Double.isFinite(x)
                    && Double.isFinite(y)
                    && Double.isFinite(z)
                    && Float.isFinite(yaw)
                    && Float.isFinite(pitch);
        }

        /**
         * Builds a level key from the stored id under Registries.f_256858_; the id itself is not
         * checked against the levels the server has.
         */
        ResourceKey<Level> dimensionKey() {
            return ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        }
    }
}
