/*
 * Persists every player's behavioral profile as one SavedData map keyed by UUID. The server
 * overload always resolves to the overworld's data storage, so all callers that go through it
 * share a single instance. The ServerLevel overload asks that storage for SAVE_ID, supplying load
 * for existing data and the constructor for a fresh store. Saving writes a list of Player/Profile
 * compounds under "Profiles", and load rebuilds the map from that list.
 */
package dev.dorrario.dreamshift.complex;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-player behavioral profiles, singleton per server overworld. */
public final class ComplexProfileStorage extends SavedData {
    private static final String SAVE_ID = "dreamshift_complex_profiles";
    private static final String ENTRIES_KEY = "Profiles";

    private final Map<UUID, PlayerBehavioralProfile> profiles = new HashMap<>();

    public static ComplexProfileStorage get(MinecraftServer server) {
        return get(server.m_129783_());
    }

    /**
     * Any level passed here gets the instance stored on that level; only the MinecraftServer
     * overload pins lookups to the overworld.
     */
    public static ComplexProfileStorage get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(
                ComplexProfileStorage::load, ComplexProfileStorage::new, SAVE_ID);
    }

    /**
     * Inserts an empty profile for an unknown player; find is the non-inserting alternative.
     */
    public PlayerBehavioralProfile getOrCreate(UUID playerId) {
        return profiles.computeIfAbsent(playerId, ignored -> new PlayerBehavioralProfile());
    }

    public Optional<PlayerBehavioralProfile> find(UUID playerId) {
        return Optional.ofNullable(profiles.get(playerId));
    }

    public static ComplexProfileStorage load(CompoundTag tag) {
        ComplexProfileStorage storage = new ComplexProfileStorage();
        // Type 10 is the NBT compound type, so only compound entries are returned from the list.
        ListTag entries = tag.m_128437_(ENTRIES_KEY, 10);
        for (Tag raw : entries) {
            // Entries without a Player UUID are skipped, and if two entries share a UUID, the
            // later one replaces the earlier via put.
            if (raw instanceof CompoundTag entry && entry.m_128403_("Player")) {
                storage.profiles.put(entry.m_128342_("Player"),
                        PlayerBehavioralProfile.load(entry.m_128469_("Profile")));
            }
        }
        return storage;
    }

    /**
     * Writes every profile into the passed tag and returns that same tag.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        profiles.forEach((playerId, profile) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", playerId);
            entry.m_128365_("Profile", profile.save());
            entries.add(entry);
        });
        tag.m_128365_(ENTRIES_KEY, entries);
        return tag;
    }
}
