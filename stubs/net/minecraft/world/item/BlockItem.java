// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/** The item form of a block; making one links the block to it. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.putIfAbsent(block, this);
    }

    public Block m_40614_() {
        return this.block;
    }

    /** Block items use the block's key, "block.<namespace>.<path>". */
    @Override
    public String m_5524_() {
        return descriptionId("block", BuiltInRegistries.f_256975_.m_7981_(this.block));
    }
}
