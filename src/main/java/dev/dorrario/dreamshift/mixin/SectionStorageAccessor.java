/*
 * Exposes SectionStorage's private worker field so code outside the class can reach the IOWorker
 * behind section storage.
 */
package dev.dorrario.dreamshift.mixin;

import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.SectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SectionStorage.class)
public interface SectionStorageAccessor {
    @Accessor("worker")
    IOWorker dreamshift$getWorker();
}
