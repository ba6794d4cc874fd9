// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 main slots (0-8 the hotbar), 4 armor slots and the offhand slot, addressed as one
 * container in that order (0-35, 36-39, 40).
 */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;
    private final Player player;

    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /**
     * Adds the stack: first onto stacks of the same item and tag with room (selected slot, then
     * offhand, then main slots in order), then into the first empty main slot. The stack given
     * shrinks by what was taken; true when any of it was taken.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        mergeInto(m_36056_(), stack);
        mergeInto(f_35976_.get(0), stack);
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            mergeInto(f_35974_.get(slot), stack);
        }
        for (int slot = 0; slot < f_35974_.size() && !stack.m_41619_(); slot++) {
            if (f_35974_.get(slot).m_41619_()) {
                f_35974_.set(slot, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        // A creative player's leftover is not voided here, unlike Minecraft.
        return stack.m_41613_() < before;
    }

    private static void mergeInto(ItemStack existing, ItemStack stack) {
        if (stack.m_41619_() || existing.m_41619_() || !ItemStack.m_150942_(existing, stack)) {
            return;
        }
        int room = Math.min(existing.m_41741_(), 64) - existing.m_41613_();
        int moved = Math.min(room, stack.m_41613_());
        if (moved > 0) {
            existing.m_41764_(existing.m_41613_() + moved);
            stack.m_41764_(stack.m_41613_() - moved);
        }
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                return compartment.get(slot);
            }
            slot -= compartment.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> compartment : compartments) {
            if (slot < compartment.size()) {
                compartment.set(slot, stack);
                return;
            }
            slot -= compartment.size();
        }
    }

    /**
     * Empty here; Minecraft counts changes.
     */
    @Override
    public void m_6596_() {
    }

    public void m_6211_() {
        for (NonNullList<ItemStack> compartment : compartments) {
            for (int slot = 0; slot < compartment.size(); slot++) {
                compartment.set(slot, ItemStack.f_41583_);
            }
        }
    }
}
