/*
 * Holds one workstation's position, block id and use count, and converts them to and from a
 * compound tag with x, y, z, block and uses keys.
 */
package dev.dorrario.dreamshift.fracturedtool;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class WorkstationUsageEntry {
    private final BlockPos pos;
    private final ResourceLocation blockId;
    private int uses;

    public WorkstationUsageEntry(BlockPos pos, ResourceLocation blockId, int uses) {
        this.pos = pos.m_7949_();
        this.blockId = blockId;
        // Negative counts are clamped to zero.
        this.uses = Math.max(0, uses);
    }

    public BlockPos pos() {
        return pos;
    }

    public ResourceLocation blockId() {
        return blockId;
    }

    public int uses() {
        return uses;
    }

    public void incrementUses() {
        // Called once per use by the saved data's incrementUsage.
        uses++;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        tag.m_128359_("block", blockId.toString());
        tag.m_128405_("uses", uses);
        return tag;
    }

    public static WorkstationUsageEntry fromTag(CompoundTag tag) {
        BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
        ResourceLocation blockId = new ResourceLocation(tag.m_128461_("block"));
        int uses = tag.m_128451_("uses");
        // Loaded counts pass through the constructor, so the zero clamp applies to them as well.
        return new WorkstationUsageEntry(pos, blockId, uses);
    }
}
