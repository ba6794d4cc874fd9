// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Two containers seen as one (a double chest): the first one's slots, then the second's. */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }

    /** Whether the given container is one of the two halves. */
    public boolean m_18927_(Container container) {
        return this.container1 == container || this.container2 == container;
    }

    @Override
    public int m_6643_() {
        return this.container1.m_6643_() + this.container2.m_6643_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int first = this.container1.m_6643_();
        return slot >= first ? this.container2.m_8020_(slot - first) : this.container1.m_8020_(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int first = this.container1.m_6643_();
        if (slot >= first) {
            this.container2.m_6836_(slot - first, stack);
        } else {
            this.container1.m_6836_(slot, stack);
        }
    }

    @Override
    public void m_6596_() {
        this.container1.m_6596_();
        this.container2.m_6596_();
    }
}
