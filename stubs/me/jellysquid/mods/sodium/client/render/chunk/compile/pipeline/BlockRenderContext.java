// Stand-in for Sodium (me.jellysquid.mods.sodium): only what Dreamshift uses.
package me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;

/**
 * What Sodium's chunk builder knows about the block it is meshing: its position and the model it
 * resolved for it ({@code model()} is the target of the mod's Sodium mixin). Filled with
 * {@link #update}.
 */
public class BlockRenderContext {
    private BlockPos pos;
    private BakedModel model;

    public void update(BlockPos pos, BakedModel model) {
        this.pos = pos;
        this.model = model;
    }

    public BlockPos pos() {
        return pos;
    }

    public BakedModel model() {
        return model;
    }
}
