// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Extra data attached to one placed block (a chest's items, a furnace's slots). Saved as a tag
 * holding its type id ("id") and position ("x", "y", "z") next to its own data.
 */
public abstract class BlockEntity {
    private final String typeId;
    private final BlockPos worldPosition;
    private BlockState blockState;
    private Level level;

    protected BlockEntity(String typeId, BlockPos pos, BlockState state) {
        this.typeId = typeId;
        this.worldPosition = pos.m_7949_();
        this.blockState = state;
    }

    /** Makes a block entity for a state from a saved tag; null when the tag does not fit the block. */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        if (!(state.m_60734_() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntity blockEntity = entityBlock.m_142194_(pos, state);
        if (blockEntity == null || !blockEntity.typeId.equals(tag.m_128461_("id"))) {
            return null;
        }
        blockEntity.m_142466_(tag);
        return blockEntity;
    }

    public BlockPos m_58899_() {
        return this.worldPosition;
    }

    public BlockState m_58900_() {
        return this.blockState;
    }

    /**
     * The level field is private and never assigned, so this always gives null; Minecraft sets it
     * on joining a level.
     */
    public Level m_58904_() {
        return this.level;
    }

    /** Marks the block entity as changed, so it gets saved. */
    public void m_6596_() {
    }

    /** Reads the block entity's own data. */
    public void m_142466_(CompoundTag tag) {
    }

    /** Writes the block entity's own data. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** The full save: own data plus "id", "x", "y", "z". */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        tag.m_128359_("id", this.typeId);
        tag.m_128405_("x", this.worldPosition.m_123341_());
        tag.m_128405_("y", this.worldPosition.m_123342_());
        tag.m_128405_("z", this.worldPosition.m_123343_());
        return tag;
    }
}
