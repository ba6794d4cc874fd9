// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Reads and writes the potion type of a stack (the string "Potion" in its tag). */
public final class PotionUtils {
    private static final Potion NONE = new Potion("minecraft:empty");

    private PotionUtils() {
    }

    /** Sets the potion type and returns the same stack. */
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.m_41784_().m_128359_("Potion", potion.name());
        return stack;
    }

    /** The potion type of a stack; an empty potion when none is set or known. */
    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        String name = tag == null ? "" : tag.m_128461_("Potion");
        // Only f_43601_ is known here; vanilla looks any name up in the potion registry.
        return Potions.f_43601_.name().equals(name) ? Potions.f_43601_ : NONE;
    }
}
