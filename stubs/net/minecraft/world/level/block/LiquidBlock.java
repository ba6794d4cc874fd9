// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A source block of a fluid (water, lava). */
public class LiquidBlock extends Block {
    private final FluidState fluid;

    public LiquidBlock(FluidState fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // Ignores state, unlike Minecraft's level-dependent fluid.
        return this.fluid;
    }
}
