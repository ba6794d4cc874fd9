/*
 * Persists slippage faces for one level, keyed by their id, as a list of compound tags that load
 * reads and m_7176_ writes back. put always makes the SavedData call after storing. remove makes
 * it only when an entry was actually present.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SlippageSavedData extends SavedData {
	private static final String SAVE_ID = "dreamshift_slippage_faces";
	private static final String FACES_KEY = "faces";

	private final Map<UUID, SlippageFace> facesById = new HashMap<>();

	public static SlippageSavedData get(ServerLevel level) {
		return level.m_8895_().m_164861_(SlippageSavedData::load, SlippageSavedData::new, SAVE_ID);
	}

	public static SlippageSavedData load(CompoundTag tag) {
		SlippageSavedData data = new SlippageSavedData();
		// Only compound entries are kept, and entries for which SlippageFace.fromTag returns null
		// are dropped. A later entry with an id already seen replaces the earlier one.
		ListTag list = tag.m_128437_(FACES_KEY, 10);
		for (Tag entry : list) {
			if (entry instanceof CompoundTag entryTag) {
				SlippageFace face = SlippageFace.fromTag(entryTag);
				if (face != null) {
					data.facesById.put(face.id(), face);
				}
			}
		}
		return data;
	}

	public void put(SlippageFace face) {
		facesById.put(face.id(), face);
		m_77762_();
	}

	public SlippageFace remove(UUID id) {
		SlippageFace removed = facesById.remove(id);
		if (removed != null) {
			m_77762_();
		}
		return removed;
	}

	public SlippageFace get(UUID id) {
		return facesById.get(id);
	}

	/**
	 * Returns the live map, so changes made through it skip the SavedData call that put and remove
	 * make.
	 */
	public Map<UUID, SlippageFace> all() {
		return facesById;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		for (SlippageFace face : facesById.values()) {
			list.add(face.toTag());
		}
		tag.m_128365_(FACES_KEY, list);
		return tag;
	}
}
