/*
 * Exposes an IOWorker's region file storage and its map of pending writes keyed by chunk position.
 * The map's value type is a wildcard, so callers can use its keys and size but not typed values.
 */
package dev.dorrario.dreamshift.mixin;

import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(IOWorker.class)
public interface IOWorkerAccessor {
    @Accessor("storage")
    RegionFileStorage dreamshift$getStorage();

    @Accessor("pendingWrites")
    Map<ChunkPos, ?> dreamshift$getPendingWrites();
}
