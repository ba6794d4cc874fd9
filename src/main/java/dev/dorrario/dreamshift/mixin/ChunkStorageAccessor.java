/*
 * Exposes ChunkStorage's private worker field so code outside the class can reach the IOWorker
 * behind chunk storage.
 */
package dev.dorrario.dreamshift.mixin;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkStorage.class)
public interface ChunkStorageAccessor {
    @Accessor("worker")
    IOWorker dreamshift$getWorker();
}
