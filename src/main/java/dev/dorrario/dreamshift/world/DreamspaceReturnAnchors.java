/*
 * Persists one return anchor per player UUID: a Dreamspace dimension id, a return dimension id, a
 * position, a rotation and a timestamp. get(MinecraftServer) obtains the instance from the
 * overworld's data storage under SAVE_ID, passing load and the constructor. load rebuilds the map
 * from the entries list, and m_7176_ writes it back with the same keys. put and remove call
 * m_77762_ only when they change the map. Anchors that fail isValid are refused by put and skipped
 * by load.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class DreamspaceReturnAnchors extends SavedData {
    private static final String SAVE_ID = "dreamshift_dreamspace_return_anchors";
    private static final String ENTRIES_KEY = "entries";
    private static final String UUID_KEY = "player_uuid";
    private static final String DREAMSPACE_DIMENSION_KEY = "dreamspace_dimension";
    private static final String RETURN_DIMENSION_KEY = "return_dimension";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String Z_KEY = "z";
    private static final String YAW_KEY = "yaw";
    private static final String PITCH_KEY = "pitch";
    private static final String TIMESTAMP_KEY = "timestamp";

    /**
     * One anchor per player; a later put for the same UUID replaces the earlier anchor.
     */
    private final Map<UUID, ReturnAnchor> anchors = new HashMap<>();

    static DreamspaceReturnAnchors get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                DreamspaceReturnAnchors::load,
                DreamspaceReturnAnchors::new,
                SAVE_ID
        );
    }

    /**
     * Skips list elements that are not compounds and entries whose player id UUID.fromString
     * rejects, logging a warning instead of failing the whole load.
     */
    static DreamspaceReturnAnchors load(CompoundTag tag) {
        DreamspaceReturnAnchors storage = new DreamspaceReturnAnchors();
        // 10 is the compound tag type id
        ListTag entries = tag.m_128437_(ENTRIES_KEY, 10);
        for (Tag entryTag : entries) {
            if (!(entryTag instanceof CompoundTag entry)) {
                continue;
            }

            try {
                UUID playerId = UUID.fromString(entry.m_128461_(UUID_KEY));
                ReturnAnchor anchor = new ReturnAnchor(
                        new ResourceLocation(entry.m_128461_(DREAMSPACE_DIMENSION_KEY)),
                        new ResourceLocation(entry.m_128461_(RETURN_DIMENSION_KEY)),
                        entry.m_128459_(X_KEY),
                        entry.m_128459_(Y_KEY),
                        entry.m_128459_(Z_KEY),
                        entry.m_128457_(YAW_KEY),
                        entry.m_128457_(PITCH_KEY),
                        entry.m_128454_(TIMESTAMP_KEY)
                );
                // NaN or infinite coordinates or angles, or a null id, cause the entry to be
                // dropped here.
                if (anchor.isValid()) {
                    storage.anchors.put(playerId, anchor);
                } else {
                    Dreamshift.LOGGER.warn("Skipping non-finite Dreamspace return anchor for {}.", playerId);
                }
            } catch (IllegalArgumentException exception) {
                Dreamshift.LOGGER.warn("Skipping invalid Dreamspace return anchor in saved data.", exception);
            }
        }
        return storage;
    }

    /**
     * Empty when the player has no stored anchor.
     */
    Optional<ReturnAnchor> get(UUID playerId) {
        return Optional.ofNullable(this.anchors.get(playerId));
    }

    /**
     * An invalid anchor is logged and ignored, which leaves any existing anchor for that player in
     * place.
     */
    void put(UUID playerId, ReturnAnchor anchor) {
        if (!anchor.isValid()) {
            Dreamshift.LOGGER.warn("Refusing to store a non-finite Dreamspace return anchor for {}.", playerId);
            return;
        }

        this.anchors.put(playerId, anchor);
        this.m_77762_();
    }

    /**
     * Calls m_77762_ only when an anchor was actually removed.
     */
    void remove(UUID playerId) {
        if (this.anchors.remove(playerId) != null) {
            this.m_77762_();
        }
    }

    /**
     * Writes one compound per anchor under ENTRIES_KEY. The ids are stored as strings, followed by
     * the record's double coordinates, float angles and long timestamp.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, ReturnAnchor> mapEntry : this.anchors.entrySet()) {
            ReturnAnchor anchor = mapEntry.getValue();
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(UUID_KEY, mapEntry.getKey().toString());
            entry.m_128359_(DREAMSPACE_DIMENSION_KEY, anchor.dreamspaceDimensionId().toString());
            entry.m_128359_(RETURN_DIMENSION_KEY, anchor.returnDimensionId().toString());
            entry.m_128347_(X_KEY, anchor.x());
            entry.m_128347_(Y_KEY, anchor.y());
            entry.m_128347_(Z_KEY, anchor.z());
            entry.m_128350_(YAW_KEY, anchor.yaw());
            entry.m_128350_(PITCH_KEY, anchor.pitch());
            entry.m_128356_(TIMESTAMP_KEY, anchor.timestamp());
            entries.add(entry);
        }
        tag.m_128365_(ENTRIES_KEY, entries);
        return tag;
    }

    record ReturnAnchor(
            ResourceLocation dreamspaceDimensionId,
            ResourceLocation returnDimensionId,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            long timestamp
    ) {
        /**
         * An anchor is invalid when either dimension id is null or any coordinate or angle is NaN
         * or infinite; the timestamp is not checked.
         */
        boolean isValid() {
            return this.dreamspaceDimensionId != null
                    && this.returnDimensionId != null
                    && Double.isFinite(this.x)
                    && Double.isFinite(this.y)
                    && Double.isFinite(this.z)
                    && Float.isFinite(this.yaw)
                    && Float.isFinite(this.pitch);
        }
    }
}
