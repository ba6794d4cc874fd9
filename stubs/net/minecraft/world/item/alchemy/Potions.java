// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item.alchemy;

/** The potion types the mod names. Which vanilla potion f_43601_ is could not be told; it has a neutral name. */
public final class Potions {
    public static final Potion f_43601_ = new Potion("minecraft:srg/f_43601_");

    private Potions() {
    }
}
