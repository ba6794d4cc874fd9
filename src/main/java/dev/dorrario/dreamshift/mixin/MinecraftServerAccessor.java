/*
 * Exposes four private MinecraftServer fields: its executor, level storage access, chunk progress
 * listener factory and map of levels by dimension key.
 */
package dev.dorrario.dreamshift.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    @Accessor("executor")
    Executor dreamshift$getExecutor();

    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess dreamshift$getStorageSource();

    @Accessor("progressListenerFactory")
    ChunkProgressListenerFactory dreamshift$getProgressListenerFactory();

    /**
     * Returns the server's own map object, so changes made through it change which levels the
     * server holds.
     */
    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> dreamshift$getLevels();
}
