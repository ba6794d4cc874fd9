/*
 * Exposes RegionFileStorage's cache of open region files, a fastutil linked hash map keyed by
 * long, so callers can inspect cached RegionFile entries.
 */
package dev.dorrario.dreamshift.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {
    @Accessor("regionCache")
    Long2ObjectLinkedOpenHashMap<RegionFile> dreamshift$getRegionCache();
}
