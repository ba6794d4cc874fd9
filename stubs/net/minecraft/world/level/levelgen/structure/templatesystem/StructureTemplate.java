// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A saved block structure read from structure NBT ("size", "palette", "blocks"). Each palette
 * entry becomes its block's default state.
 */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private BlockPos size = BlockPos.f_121853_;

    public StructureTemplate() {
    }

    public BlockPos getSize() {
        return size;
    }

    public void load(CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.m_128437_("size", 3);
        if (sizeTag.size() == 3) {
            size = new BlockPos(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2));
        }
        ListTag paletteTag = tag.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            CompoundTag entry = paletteTag.m_128728_(i);
            Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(entry.m_128461_("Name")));
            palette.add(block == null ? Blocks.f_50016_.m_49966_() : block.m_49966_());
        }
        // Each palette entry takes its block's default state, and the block list is the only one
        // read here; entities and extra palettes, which Minecraft also reads, are skipped.
        ListTag blocksTag = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.m_128728_(i);
            ListTag posTag = entry.m_128437_("pos", 3);
            BlockPos pos = new BlockPos(posTag.m_128763_(0), posTag.m_128763_(1), posTag.m_128763_(2));
            int stateIndex = entry.m_128451_("state");
            BlockState state = stateIndex >= 0 && stateIndex < palette.size() ? palette.get(stateIndex) : Blocks.f_50016_.m_49966_();
            CompoundTag nbt = entry.m_128441_("nbt") ? entry.m_128469_("nbt") : null;
            blocks.add(new StructureBlockInfo(pos, state, nbt));
        }
    }

    /**
     * Places every block at pos + its offset. Returns false for an empty template.
     */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        // The pivot, settings and random are ignored, so blocks land at pos plus their saved
        // offset; Minecraft applies the rotation, mirror and processors of the settings around the
        // pivot and places entities too.
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo info : blocks) {
            BlockPos target = pos.m_121955_(info.pos());
            level.m_7731_(target, info.state(), flags);
            if (info.nbt() != null) {
                BlockEntity blockEntity = BlockEntity.m_155241_(target, info.state(), info.nbt());
                if (blockEntity != null) {
                    level.m_6018_().m_151523_(blockEntity);
                }
            }
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
