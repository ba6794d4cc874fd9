// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block.state.properties;

/** A kind of wood (signs, boats, hanging signs); here only its name. */
public record WoodType(String name) {
    public static final WoodType f_61830_ = new WoodType("oak");
}
