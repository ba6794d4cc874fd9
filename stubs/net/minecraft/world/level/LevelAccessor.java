// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;

public interface LevelAccessor extends LevelReader, EntityGetter, LevelWriter {
    MinecraftServer m_7654_();

    Difficulty m_46791_();

    default DifficultyInstance m_6436_(BlockPos pos) {
        // Only the difficulty is used here, whereas Minecraft also uses time and moon phase.
        return new DifficultyInstance(m_46791_());
    }
}
