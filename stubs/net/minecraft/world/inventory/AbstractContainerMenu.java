// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** An open container screen on the server: its slots and the stack held on the cursor. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(int containerId) {
        this.f_38840_ = containerId;
    }

    /** Adds a slot; its index in the menu is its position in f_38839_. */
    protected Slot m_38897_(Slot slot) {
        this.f_38839_.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) {
        return this.f_38839_.get(index);
    }

    /** Sends changed slots to the client; nothing to send here. */
    public void m_38946_() {
    }

    /** The stack held on the cursor. */
    public ItemStack m_142621_() {
        return this.carried;
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }
}
