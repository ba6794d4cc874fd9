/*
 * Keeps, in saved data reached through the server, a persistent mapping from each Dreamspace world
 * and source map id to the runtime map id handed out for it, so a template keeps the same map id
 * across restarts. Ids are allocated through the level call in getOrAllocate on first request, and
 * no code shown here removes them. Saving writes entries sorted by world id text, then by source
 * id. Loading skips malformed entries with a warning.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class DreamspaceAuthoredMapStorage extends SavedData {
	private static final String SAVE_ID = "dreamshift_authored_map_ids";
	private static final String ENTRIES_KEY = "entries";
	private static final String WORLD_KEY = "world";
	private static final String SOURCE_ID_KEY = "sourceId";
	private static final String RUNTIME_ID_KEY = "runtimeId";

	private final Map<MapKey, Integer> runtimeIds = new HashMap<>();

	static DreamspaceAuthoredMapStorage get(MinecraftServer server) {
		return server.m_129783_().m_8895_()
				.m_164861_(DreamspaceAuthoredMapStorage::load, DreamspaceAuthoredMapStorage::new, SAVE_ID);
	}

	static DreamspaceAuthoredMapStorage load(CompoundTag tag) {
		DreamspaceAuthoredMapStorage storage = new DreamspaceAuthoredMapStorage();
		// 10 = compound tag, 3 = int tag
		ListTag entries = tag.m_128437_(ENTRIES_KEY, 10);
		for (Tag entryTag : entries) {
			if (!(entryTag instanceof CompoundTag entry)) {
				continue;
			}
			// An entry needs a non-null world id, both ids stored as int tags and both ids
			// non-negative. Anything else is logged and skipped.
			ResourceLocation worldId = ResourceLocation.m_135820_(entry.m_128461_(WORLD_KEY));
			int sourceId = entry.m_128451_(SOURCE_ID_KEY);
			int runtimeId = entry.m_128451_(RUNTIME_ID_KEY);
			if (worldId == null || !entry.m_128425_(SOURCE_ID_KEY, 3)
					|| !entry.m_128425_(RUNTIME_ID_KEY, 3) || sourceId < 0 || runtimeId < 0) {
				Dreamshift.LOGGER.warn("Skipping invalid authored Dreamspace map id entry: {}", entry);
				continue;
			}
			storage.runtimeIds.put(new MapKey(worldId, sourceId), runtimeId);
		}
		return storage;
	}

	int getOrAllocate(MinecraftServer server, ResourceLocation worldId, int sourceId) {
		MapKey key = new MapKey(worldId, sourceId);
		Integer existing = runtimeIds.get(key);
		if (existing != null) {
			return existing;
		}
		// A new id comes from the level call and is stored before it is returned, so later calls
		// for the same pair get the same id.
		int allocated = server.m_129783_().m_7354_();
		runtimeIds.put(key, allocated);
		m_77762_();
		return allocated;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag entries = new ListTag();
		// Sorting keeps the written order stable whatever the hash map's iteration order is.
		runtimeIds.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
			CompoundTag compound = new CompoundTag();
			compound.m_128359_(WORLD_KEY, entry.getKey().worldId().toString());
			compound.m_128405_(SOURCE_ID_KEY, entry.getKey().sourceId());
			compound.m_128405_(RUNTIME_ID_KEY, entry.getValue());
			entries.add(compound);
		});
		tag.m_128365_(ENTRIES_KEY, entries);
		return tag;
	}

	private record MapKey(ResourceLocation worldId, int sourceId) implements Comparable<MapKey> {
		@Override
		public int compareTo(MapKey other) {
			// Orders by world id string, then by source id as a number. Example: source 2 comes
			// before source 10 for the same world.
			int worldComparison = worldId.toString().compareTo(other.worldId.toString());
			return worldComparison != 0 ? worldComparison : Integer.compare(sourceId, other.sourceId);
		}
	}
}
