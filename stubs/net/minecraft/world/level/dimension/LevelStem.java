// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * What a level is made from: its dimension type and chunk generator.
 */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
}
