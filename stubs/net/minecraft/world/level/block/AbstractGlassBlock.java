// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Glass-like full blocks. */
public abstract class AbstractGlassBlock extends Block {
    protected AbstractGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
