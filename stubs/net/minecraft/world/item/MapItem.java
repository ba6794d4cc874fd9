// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

/** A filled map; its map id is the int "map" in the stack's tag. */
public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    /** The map id of a stack, or null when it has none. */
    public static Integer m_151131_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("map", 99) ? tag.m_128451_("map") : null;
    }

    /** The saved-data name of a map id. */
    public static String m_42848_(int mapId) {
        return "map_" + mapId;
    }
}
