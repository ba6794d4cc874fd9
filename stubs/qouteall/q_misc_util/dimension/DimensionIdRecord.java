// Stand-in for Immersive Portals (qouteall): only what Dreamshift uses.
package qouteall.q_misc_util.dimension;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Maps dimensions to the small integer ids used in packets, both ways.
 */
public final class DimensionIdRecord {
    public static DimensionIdRecord clientRecord;
    public static DimensionIdRecord serverRecord;

    private final Map<ResourceKey<Level>, Integer> idByDimension;
    private final Map<Integer, ResourceKey<Level>> dimensionById = new HashMap<>();

    public DimensionIdRecord(Map<ResourceKey<Level>, Integer> idByDimension) {
        this.idByDimension = new HashMap<>(idByDimension);
        idByDimension.forEach((dimension, id) -> dimensionById.put(id, dimension));
    }

    /**
     * The dimension with this id, or null when there is none.
     */
    public ResourceKey<Level> getDimFromIntOptional(int id) {
        return dimensionById.get(id);
    }

    /**
     * Reads a record from a tag holding one int entry per dimension id.
     */
    public static DimensionIdRecord tagToRecord(CompoundTag tag) {
        Map<ResourceKey<Level>, Integer> ids = new HashMap<>();
        for (String key : tag.m_128431_()) {
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(key));
            ids.put(dimension, tag.m_128451_(key));
        }
        return new DimensionIdRecord(ids);
    }
}
