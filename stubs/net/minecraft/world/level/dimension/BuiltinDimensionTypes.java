// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keys of the dimension types every server has.
 */
public final class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD = key("overworld");
    public static final ResourceKey<DimensionType> NETHER = key("the_nether");
    public static final ResourceKey<DimensionType> END = key("the_end");

    private BuiltinDimensionTypes() {
    }

    private static ResourceKey<DimensionType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256787_, new ResourceLocation(path));
    }
}
