// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The last map id handed out ("idcounts" in the overworld's data).
 */
public class MapIndex extends SavedData {
    public static final String FILE_NAME = "idcounts";

    private int lastMapId = -1;

    public static MapIndex load(CompoundTag tag) {
        MapIndex index = new MapIndex();
        index.lastMapId = tag.m_128441_("map") ? tag.m_128451_("map") : -1;
        return index;
    }

    public int getFreeAuxValueForMap() {
        lastMapId++;
        m_77762_();
        return lastMapId;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("map", lastMapId);
        return tag;
    }
}
