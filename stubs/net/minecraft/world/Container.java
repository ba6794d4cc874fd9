// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container {
    /** Number of slots. */
    int m_6643_();

    /** The stack in a slot (the empty stack when none). */
    ItemStack m_8020_(int slot);

    /** Puts a stack in a slot. */
    void m_6836_(int slot, ItemStack stack);

    /** Marks the contents as changed. */
    void m_6596_();
}
