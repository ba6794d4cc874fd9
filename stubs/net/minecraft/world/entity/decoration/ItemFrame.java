// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A frame holding one item (a copy of one from the stack it is given). */
public class ItemFrame extends Entity {
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    @Override
    protected void m_8097_() {
    }

    public ItemStack m_31822_() {
        return item;
    }

    /**
     * updateNeighbours is ignored; Minecraft then updates comparators next to it.
     */
    public void m_31789_(ItemStack stack, boolean updateNeighbours) {
        ItemStack copy = stack.m_41777_();
        if (!copy.m_41619_()) {
            copy.m_41764_(1);
        }
        this.item = copy;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }
}
