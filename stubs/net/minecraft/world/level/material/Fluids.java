// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.material;

/** The vanilla fluids: water and lava, each still and flowing. */
public class Fluids {
    /** FLOWING_WATER */
    public static final Fluid f_76192_ = new Named("minecraft:flowing_water");
    /** WATER */
    public static final Fluid f_76193_ = new Named("minecraft:water");
    /** FLOWING_LAVA */
    public static final Fluid f_76194_ = new Named("minecraft:flowing_lava");
    /** LAVA */
    public static final Fluid f_76195_ = new Named("minecraft:lava");

    private static final class Named extends Fluid {
        private final String name;

        private Named(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
