/*
 * Persists, as saved data tied to the overworld, which dreamspace worlds have been discovered and
 * which world is loaded into each dimension. get() obtains the instance, the mutators change an
 * in-memory set and map and call m_77762_ only when content changes (rememberLoaded calls it every
 * time), and m_7176_ writes both as lists of compound entries. load() reads them back, using the
 * per-dimension list when present and otherwise converting the older slot list. Dimensions are
 * keyed by a string derived from their ResourceKey, so loadedWorld finds an entry only for a key
 * that yields the same string.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

final class DreamspaceWorldMemory extends SavedData {
	private static final String SAVE_ID = "dreamshift_dreamspace_worlds";
	private static final String DISCOVERED_KEY = "discovered";
	private static final String LOADED_DIMENSIONS_KEY = "loadedDimensions";
	private static final String LOADED_SLOTS_KEY = "loadedSlots";
	private static final String DIMENSION_KEY = "dimension";
	private static final String SLOT_KEY = "slot";
	private static final String ID_KEY = "id";

	private final Set<ResourceLocation> discoveredWorlds = new HashSet<>();
	/**
	 * Maps that dimension string to the world loaded there, one world per dimension; a later
	 * rememberLoaded for the same dimension replaces the earlier entry.
	 */
	private final Map<String, ResourceLocation> loadedWorldsByDimension = new HashMap<>();

	static DreamspaceWorldMemory get(MinecraftServer server) {
		ServerLevel overworld = server.m_129783_();
		// Passes load and the no-argument constructor as the two factories, together with SAVE_ID,
		// to the overworld's data storage.
		return overworld.m_8895_().m_164861_(DreamspaceWorldMemory::load, DreamspaceWorldMemory::new,
			SAVE_ID);
	}

	static DreamspaceWorldMemory load(CompoundTag tag) {
		DreamspaceWorldMemory memory = new DreamspaceWorldMemory();
		readResourceLocations(tag.m_128437_(DISCOVERED_KEY, 10), memory.discoveredWorlds);
		// m_7176_ writes only the loadedDimensions list, so once a save has been written the
		// legacy branch is not taken again.
		if (tag.m_128441_(LOADED_DIMENSIONS_KEY)) {
			readLoadedDimensions(tag.m_128437_(LOADED_DIMENSIONS_KEY, 10), memory.loadedWorldsByDimension);
		} else {
			readLegacyLoadedSlots(tag.m_128437_(LOADED_SLOTS_KEY, 10), memory.loadedWorldsByDimension);
		}
		return memory;
	}

	void setDiscovered(Collection<ResourceLocation> ids) {
		// The comparison is between sets, so order and duplicates in ids do not count; a null
		// element makes Set.copyOf throw before anything is cleared.
		if (!discoveredWorlds.equals(Set.copyOf(ids))) {
			discoveredWorlds.clear();
			discoveredWorlds.addAll(ids);
			this.m_77762_();
		}
	}

	void rememberLoaded(ResourceKey<Level> dimension, ResourceLocation id) {
		loadedWorldsByDimension.put(dimension.m_135782_().m_135815_(), id);
		// A world remembered as loaded is also added to the discovered set.
		discoveredWorlds.add(id);
		this.m_77762_();
	}

	void clearLoaded(ResourceKey<Level> dimension) {
		// Only a removal that found an entry calls m_77762_.
		if (loadedWorldsByDimension.remove(dimension.m_135782_().m_135815_()) != null) {
			this.m_77762_();
		}
	}

	void clearAllLoaded() {
		if (!loadedWorldsByDimension.isEmpty()) {
			loadedWorldsByDimension.clear();
			this.m_77762_();
		}
	}

	Optional<ResourceLocation> loadedWorld(ResourceKey<Level> dimension) {
		return Optional.ofNullable(loadedWorldsByDimension.get(dimension.m_135782_().m_135815_()));
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128365_(DISCOVERED_KEY, writeResourceLocations(discoveredWorlds));
		tag.m_128365_(LOADED_DIMENSIONS_KEY, writeLoadedDimensions(loadedWorldsByDimension));
		return tag;
	}

	private static void readResourceLocations(ListTag entries, Set<ResourceLocation> target) {
		for (Tag entryTag : entries) {
			// Elements that are not compound tags and ids that fail to parse (null) are both
			// skipped; only the latter are logged.
			if (entryTag instanceof CompoundTag entry) {
				ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_(ID_KEY));
				if (id == null) {
					Dreamshift.LOGGER.warn("Skipping invalid Dreamspace world id in saved data: {}",
						entry.m_128461_(ID_KEY));
					continue;
				}
				target.add(id);
			}
		}
	}

	private static void readLoadedDimensions(ListTag entries, Map<String, ResourceLocation> target) {
		for (Tag entryTag : entries) {
			if (entryTag instanceof CompoundTag entry) {
				String dimensionKey = entry.m_128461_(DIMENSION_KEY);
				ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_(ID_KEY));
				// Entries with an empty dimension string or an unparsable id are dropped without a
				// log; for a repeated dimension the later entry wins.
				if (!dimensionKey.isEmpty() && id != null) {
					target.put(dimensionKey, id);
				}
			}
		}
	}

	// Older saves tracked loaded worlds by slot; only the "dreamspace" slot maps onto a per-world dimension.
	private static void readLegacyLoadedSlots(ListTag entries, Map<String, ResourceLocation> target) {
		for (Tag entryTag : entries) {
			if (entryTag instanceof CompoundTag entry) {
				String slotKey = entry.m_128461_(SLOT_KEY);
				ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_(ID_KEY));
				if (!slotKey.isEmpty() && id != null && "dreamspace".equals(slotKey)) {
					// The map key is a string taken from the world id itself, since a slot entry
					// carries no dimension.
					target.put(id.m_135815_(), id);
				}
			}
		}
	}

	private static ListTag writeResourceLocations(Set<ResourceLocation> ids) {
		ListTag entries = new ListTag();
		for (ResourceLocation id : ids) {
			CompoundTag entry = new CompoundTag();
			entry.m_128359_(ID_KEY, id.toString());
			entries.add(entry);
		}
		return entries;
	}

	private static ListTag writeLoadedDimensions(Map<String, ResourceLocation> loadedDimensions) {
		ListTag entries = new ListTag();
		// HashMap order is unspecified, so the entry order in the saved list may differ between
		// writes; load does not depend on it.
		for (Map.Entry<String, ResourceLocation> entry : loadedDimensions.entrySet()) {
			CompoundTag compound = new CompoundTag();
			compound.m_128359_(DIMENSION_KEY, entry.getKey());
			compound.m_128359_(ID_KEY, entry.getValue().toString());
			entries.add(compound);
		}
		return entries;
	}

}
