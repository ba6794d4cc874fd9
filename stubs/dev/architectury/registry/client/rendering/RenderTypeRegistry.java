// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.registry.client.rendering;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

/**
 * The render type (layer) each block is drawn in, where it is not the solid default.
 */
public final class RenderTypeRegistry {
    private static final Map<Block, RenderType> BLOCK_TYPES = new ConcurrentHashMap<>();

    private RenderTypeRegistry() {
    }

    /**
     * Only recorded here; Architectury also sets the block's render layer.
     */
    public static void register(RenderType type, Block... blocks) {
        for (Block block : blocks) {
            BLOCK_TYPES.put(block, type);
        }
    }
}
