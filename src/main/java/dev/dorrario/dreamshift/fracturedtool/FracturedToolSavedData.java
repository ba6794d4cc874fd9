/*
 * Keeps a per-level record of how often each workstation position has been used, keyed by the
 * position packed into a long. get(ServerLevel) fetches the instance from the level's data
 * storage, using load for an existing save and the no-argument constructor otherwise.
 * incrementUsage and remove change the map and flag the data for saving, and the save method
 * writes the entries back as a compound list under the key that load reads.
 */
package dev.dorrario.dreamshift.fracturedtool;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class FracturedToolSavedData extends SavedData {
    private static final String SAVE_ID = "dreamshift_fractured_tool_usage";
    private static final String ENTRIES_KEY = "entries";

    /**
     * Keyed by the packed position, so load, get, incrementUsage and remove must all derive the
     * key the same way.
     */
    private final Map<Long, WorkstationUsageEntry> entriesByPos = new HashMap<>();

    public static FracturedToolSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(FracturedToolSavedData::load, FracturedToolSavedData::new, SAVE_ID);
    }

    public static FracturedToolSavedData load(CompoundTag tag) {
        FracturedToolSavedData data = new FracturedToolSavedData();
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_(ENTRIES_KEY, 10);
        for (Tag entry : list) {
            if (!(entry instanceof CompoundTag entryTag)) {
                // Non-compound elements are skipped, and a later entry for the same position
                // overwrites an earlier one.
                continue;
            }
            WorkstationUsageEntry usage = WorkstationUsageEntry.fromTag(entryTag);
            data.entriesByPos.put(usage.pos().m_121878_(), usage);
        }
        return data;
    }

    public WorkstationUsageEntry get(BlockPos pos) {
        return entriesByPos.get(pos.m_121878_());
    }

    public Map<Long, WorkstationUsageEntry> all() {
        return entriesByPos;
    }

    public WorkstationUsageEntry incrementUsage(BlockPos pos, ResourceLocation blockId) {
        WorkstationUsageEntry entry = entriesByPos.get(pos.m_121878_());
        if (entry == null) {
            // A first use at a new position starts at zero so that the increment below leaves it
            // at 1; the block id is recorded only here and is not updated afterwards.
            entry = new WorkstationUsageEntry(pos, blockId, 0);
            entriesByPos.put(pos.m_121878_(), entry);
        }
        entry.incrementUses();
        m_77762_();
        return entry;
    }

    public void remove(BlockPos pos) {
        // A save is flagged only when an entry was actually removed.
        if (entriesByPos.remove(pos.m_121878_()) != null) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (WorkstationUsageEntry entry : entriesByPos.values()) {
            list.add(entry.toTag());
        }
        tag.m_128365_(ENTRIES_KEY, list);
        return tag;
    }
}
