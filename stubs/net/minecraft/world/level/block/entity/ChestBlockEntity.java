// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest: 27 slots. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final ContainerSlots slots = new ContainerSlots(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super("minecraft:chest", pos, state);
    }

    @Override
    public int m_6643_() {
        return this.slots.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.slots.get(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.slots.set(slot, stack);
        this.m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        this.slots.load(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        this.slots.save(tag);
    }
}
