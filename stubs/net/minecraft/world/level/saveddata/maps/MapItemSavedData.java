// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The contents of a filled map, kept as the NBT it was loaded from.
 */
public class MapItemSavedData extends SavedData {
    private final CompoundTag tag;

    private MapItemSavedData(CompoundTag tag) {
        this.tag = tag;
    }

    public static MapItemSavedData m_164807_(CompoundTag tag) {
        return new MapItemSavedData(tag.m_6426_());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag out) {
        return out.m_128391_(tag);
    }
}
