/*
 * Builds and recognizes two specially named item stacks: a plain item named Industrial Rebirth and
 * a potion named Stale Light. A stack is recognized when it is the same item and carries a name
 * whose plain text equals the constant exactly; the potion must also hold the same potion type.
 * Any stack given that name text is therefore treated as the special item. The inventory helpers
 * scan slots in order and take one unit from the first match.
 */
package dev.dorrario.dreamshift.dreamspace;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;

public final class DreamspaceSpecialItems {
    public static final String INDUSTRIAL_REBIRTH_NAME = "Industrial Rebirth";
    public static final String STALE_LIGHT_NAME = "Stale Light";

    private DreamspaceSpecialItems() {
    }

    public static ItemStack industrialRebirth() {
        ItemStack stack = new ItemStack(Items.f_41951_);
        stack.m_41714_(nonItalicName(INDUSTRIAL_REBIRTH_NAME));
        return stack;
    }

    public static ItemStack staleLightPotion() {
        ItemStack stack = PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43601_);
        // The name is dark gray and not italic, but isStaleLightPotion never checks styling,
        // because getString compares plain text only.
        stack.m_41714_(Component.m_237113_(STALE_LIGHT_NAME)
            .m_130938_(style -> style.m_131140_(ChatFormatting.DARK_GRAY).m_131155_(false)));
        return stack;
    }

    public static boolean isIndustrialRebirth(ItemStack stack) {
        return isNamedItem(stack, Items.f_41951_, INDUSTRIAL_REBIRTH_NAME);
    }

    public static boolean isStaleLightPotion(ItemStack stack) {
        return isNamedItem(stack, Items.f_42589_, STALE_LIGHT_NAME)
            && PotionUtils.m_43579_(stack) == Potions.f_43601_;
    }

    public static boolean hasIndustrialRebirth(Inventory inventory) {
        return findIndustrialRebirthSlot(inventory) >= 0;
    }

    /**
     * Takes one unit from the first matching slot, so a stack of 3 leaves 2 in place. Returns the
     * shared empty stack when no slot matches, which callers test to detect failure.
     */
    public static ItemStack removeOneIndustrialRebirth(Inventory inventory) {
        int slot = findIndustrialRebirthSlot(inventory);
        if (slot < 0) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = inventory.m_8020_(slot);
        ItemStack removed = stack.m_41620_(1);
        // When the split leaves the slot empty, the slot is reset to the shared empty stack
        // explicitly.
        if (stack.m_41619_()) {
            inventory.m_6836_(slot, ItemStack.f_41583_);
        }
        inventory.m_6596_();
        return removed;
    }

    /**
     * Linear scan over every slot that returns the lowest matching index, or -1 when none matches.
     */
    private static int findIndustrialRebirthSlot(Inventory inventory) {
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (isIndustrialRebirth(inventory.m_8020_(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * All three conditions must hold, and they are checked in order. The name is compared as plain
     * text, ignoring any style.
     */
    private static boolean isNamedItem(ItemStack stack, Item item, String name) {
        return stack.m_150930_(item)
            && stack.m_41788_()
            && stack.m_41786_().getString().equals(name);
    }

    /**
     * Italic is switched off explicitly so the name renders plain.
     */
    private static Component nonItalicName(String name) {
        return Component.m_237113_(name)
            .m_130938_(style -> style.m_131155_(false));
    }
}
