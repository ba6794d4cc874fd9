// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, backed by a slot of a container. */
public class Slot {
    public final Container f_40218_;
    private final int slot;

    /**
     * x and y are dropped here; the real Slot keeps them as its screen position.
     */
    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
    }

    public ItemStack m_7993_() {
        return this.f_40218_.m_8020_(this.slot);
    }

    public boolean m_6657_() {
        return !this.m_7993_().m_41619_();
    }

    /** The index of the slot in its container. */
    public int m_150661_() {
        return this.slot;
    }

    /** Whether a stack may be put here; any stack by default. */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    /** How many of the stack this slot holds: the stack's own limit, at most 64. */
    public int m_5866_(ItemStack stack) {
        return Math.min(64, stack.m_41741_());
    }
}
