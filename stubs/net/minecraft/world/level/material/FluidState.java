// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.material;

/** The fluid in a block (water, lava) or none. */
public final class FluidState {
    /** No fluid. */
    public static final FluidState EMPTY = new FluidState("empty");

    private final String name;

    public FluidState(String name) {
        this.name = name;
    }

    public boolean m_76178_() {
        return this == EMPTY;
    }

    @Override
    public String toString() {
        return "FluidState{" + this.name + "}";
    }
}
