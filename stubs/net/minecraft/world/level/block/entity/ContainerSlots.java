// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** The slots of a container block entity, saved as an "Items" list of stacks with a "Slot" byte. */
final class ContainerSlots {
    private final ItemStack[] items;

    ContainerSlots(int size) {
        this.items = new ItemStack[size];
        Arrays.fill(this.items, ItemStack.f_41583_);
    }

    int size() {
        return this.items.length;
    }

    ItemStack get(int slot) {
        return slot >= 0 && slot < this.items.length ? this.items[slot] : ItemStack.f_41583_;
    }

    void set(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.items.length) {
            this.items[slot] = stack;
        }
    }

    void load(CompoundTag tag) {
        Arrays.fill(this.items, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            this.set(slot, ItemStack.m_41712_(entry));
        }
    }

    void save(CompoundTag tag) {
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
