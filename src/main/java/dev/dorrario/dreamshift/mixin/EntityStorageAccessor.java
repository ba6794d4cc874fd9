/*
 * Exposes EntityStorage's private worker field so code outside the class can reach the IOWorker
 * behind entity storage.
 */
package dev.dorrario.dreamshift.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityStorage.class)
public interface EntityStorageAccessor {
    @Accessor("worker")
    IOWorker dreamshift$getWorker();
}
