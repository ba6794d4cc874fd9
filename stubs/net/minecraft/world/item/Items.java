// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the mod names, registered under their minecraft: ids in
 * BuiltInRegistries.f_257033_. Ids were worked out from how the mod uses each field; those that
 * could not be told use a neutral id "minecraft:srg/<field>". Every vanilla block from Blocks also
 * gets its block item, and a few further items the mod only looks up by id are registered
 * without a field.
 */
public final class Items {
    /**
     * Air here is a plain Item tied to no block, unlike Minecraft, where it is an AirItem for the
     * air block; Item.m_41439_ still yields it for any unmatched block through its default.
     */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41909_ = blockItem(Blocks.f_50130_);
    public static final Item f_41951_ = blockItem("wither_rose");
    public static final Item f_41952_ = blockItem(Blocks.f_50072_);
    public static final Item f_41953_ = blockItem(Blocks.f_50073_);
    public static final Item f_41982_ = blockItem(Blocks.f_50128_);
    public static final Item f_42046_ = blockItem("pumpkin");
    public static final Item f_42342_ = register("oak_door", new DoubleHighBlockItem(Blocks.f_50154_, new Item.Properties()));
    /**
     * Items made here are plain Item objects with only a stack size, unlike Minecraft, where
     * tools, the bow, the shield, potions and others have their own classes, durability and use
     * behavior.
     */
    public static final Item f_42390_ = item("diamond_pickaxe", 1);
    public static final Item f_42399_ = item("bowl", 64);
    public static final Item f_42402_ = item("feather", 64);
    public static final Item f_42411_ = item("bow", 1);
    public static final Item f_42412_ = item("arrow", 64);
    public static final Item f_42417_ = item("gold_ingot", 64);
    public static final Item f_42430_ = item("golden_sword", 1);
    public static final Item f_42487_ = item("painting", 64);
    public static final Item f_42500_ = item("bone", 64);
    public static final Item f_42502_ = register("cake", new BlockItem(block("cake"), new Item.Properties().m_41487_(1)));
    public static final Item f_42516_ = item("paper", 64);
    public static final Item f_42517_ = item("book", 64);
    public static final Item f_42521_ = item("egg", 16);
    public static final Item f_42525_ = item("glowstone_dust", 64);
    public static final Item f_42570_ = register("red_bed", new BlockItem(block("red_bed"), new Item.Properties().m_41487_(1)));
    public static final Item f_42573_ = register("filled_map", new MapItem(new Item.Properties()));
    public static final Item f_42578_ = item("melon_seeds", 64);
    public static final Item f_42584_ = item("ender_pearl", 16);
    public static final Item f_42585_ = item("blaze_rod", 64);
    public static final Item f_42589_ = item("potion", 1);
    public static final Item f_42594_ = blockItem(Blocks.f_50652_);
    public static final Item f_42612_ = item("experience_bottle", 64);
    public static final Item f_42692_ = item("quartz", 64);
    public static final Item f_42736_ = item("splash_potion", 1);
    public static final Item f_42737_ = item("spectral_arrow", 64);
    public static final Item f_42740_ = item("shield", 1);
    public static final Item f_151049_ = item("srg/f_151049_", 64);
    public static final Item f_151052_ = item("srg/f_151052_", 64);
    public static final Item f_220211_ = item("srg/f_220211_", 64);
    public static final Item f_220224_ = item("srg/f_220224_", 64);

    static {
        item("wheat_seeds", 64);
        item("bone_meal", 64);
        item("iron_hoe", 1);
        item("iron_sword", 1);
        // Every other vanilla block gets a plain BlockItem here, unlike Minecraft, where many
        // blocks, such as wall variants and potted plants, have no item and others use special
        // item classes.
        for (Map.Entry<ResourceKey<Block>, Block> entry : BuiltInRegistries.f_256975_.m_6579_()) {
            ResourceLocation id = entry.getKey().m_135782_();
            Block block = entry.getValue();
            boolean vanilla = "minecraft".equals(id.m_135827_());
            boolean hasNoItem = block == Blocks.f_50016_ || block == Blocks.f_49990_ || block == Blocks.f_49991_;
            if (vanilla && !hasNoItem && !Item.BY_BLOCK.containsKey(block)) {
                register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
            }
        }
    }

    private Items() {
    }

    private static Item register(String path, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", path), item);
    }

    private static Item item(String path, int maxStackSize) {
        return register(path, new Item(new Item.Properties().m_41487_(maxStackSize)));
    }

    private static Block block(String path) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", path));
        if (block == null) {
            throw new IllegalStateException("Missing vanilla block minecraft:" + path);
        }
        return block;
    }

    /** The block item of a vanilla block, registered under the block's id. */
    private static Item blockItem(Block block) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        return register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
    }

    private static Item blockItem(String path) {
        return blockItem(block(path));
    }
}
