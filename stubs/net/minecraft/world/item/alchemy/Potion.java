// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item.alchemy;

/** A potion type, known by its name. */
public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    /** The name as stored in a stack's "Potion" tag. */
    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return "Potion{" + this.name + "}";
    }
}
