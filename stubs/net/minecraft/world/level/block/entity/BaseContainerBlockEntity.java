// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity with slots, saved as an "Items" list of stacks with a "Slot" byte. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(String typeId, BlockPos pos, BlockState state, int size) {
        super(typeId, pos, state);
        this.items = new ItemStack[size];
        Arrays.fill(this.items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return this.items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        // A slot out of range gives the empty stack here, where vanilla's slot lists throw.
        return slot >= 0 && slot < this.items.length ? this.items[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // An out-of-range slot is skipped silently, yet the change mark still runs.
        if (slot >= 0 && slot < this.items.length) {
            this.items[slot] = stack;
        }
        this.m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        Arrays.fill(this.items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < this.items.length) {
                this.items[slot] = ItemStack.m_41712_(entry);
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < this.items.length; slot++) {
            if (!this.items[slot].m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) slot);
                this.items[slot].m_41739_(entry);
                list.add(entry);
            }
        }
        tag.m_128365_("Items", list);
    }
}
