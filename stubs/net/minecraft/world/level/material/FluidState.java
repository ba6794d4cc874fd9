// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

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

    /** In the tag: water is in the water tag and lava in the lava tag; no other tag holds fluids here. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return tag == FluidTags.f_13131_ && name.equals("water") || tag == FluidTags.f_13132_ && name.equals("lava");
    }

    @Override
    public String toString() {
        return "FluidState{" + this.name + "}";
    }
}
