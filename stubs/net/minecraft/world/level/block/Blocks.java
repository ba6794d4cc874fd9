// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.block;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FluidState;

/**
 * The vanilla blocks the mod names, registered under their minecraft: ids in
 * BuiltInRegistries.f_256975_. Ids were worked out from how the mod uses each field; the few that
 * could not be told use a neutral id "minecraft:srg/<field>". A handful of further vanilla blocks
 * that the mod only looks up by id (the Pocket Edition catalogue) are registered without a field.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", props(p -> p.m_60910_().m_60996_().m_280170_()));
    public static final Block f_50069_ = register("stone", stone(1.5F, 6.0F));
    public static final Block f_50440_ = register("grass_block", props(p -> p.m_60978_(0.6F).m_60918_(SoundType.f_56740_)));
    public static final Block f_50493_ = register("dirt", props(p -> p.m_60978_(0.5F).m_60918_(SoundType.f_56739_)));
    public static final Block f_50652_ = register("cobblestone", stone(2.0F, 6.0F));
    public static final Block f_50705_ = register("oak_planks", wood(2.0F, 3.0F));
    public static final Block f_50752_ = register("bedrock", stone(-1.0F, 3600000.0F));
    public static final Block f_49990_ = register("water", new LiquidBlock(new FluidState("water"),
            props(p -> p.m_60910_().m_280170_().m_60978_(100.0F))));
    public static final Block f_49991_ = register("lava", new LiquidBlock(new FluidState("lava"),
            props(p -> p.m_60910_().m_280170_().m_60978_(100.0F).m_60953_(state -> 15))));
    public static final Block f_49992_ = register("sand", props(p -> p.m_60978_(0.5F).m_60918_(SoundType.f_56746_)));
    public static final Block f_49994_ = register("gravel", props(p -> p.m_60978_(0.6F).m_60918_(SoundType.f_56739_)));
    public static final Block f_49995_ = register("gold_ore", stone(3.0F, 3.0F));
    public static final Block f_49996_ = register("iron_ore", stone(3.0F, 3.0F));
    public static final Block f_49997_ = register("coal_ore", stone(3.0F, 3.0F));
    public static final Block f_49999_ = register("oak_log", wood(2.0F, 2.0F));
    public static final Block f_50000_ = register("spruce_log", wood(2.0F, 2.0F));
    public static final Block f_50001_ = register("birch_log", wood(2.0F, 2.0F));
    public static final Block f_50044_ = register("stripped_oak_wood", wood(2.0F, 2.0F));
    public static final Block f_50050_ = register("oak_leaves", leaves());
    public static final Block f_50051_ = register("spruce_leaves", leaves());
    public static final Block f_50052_ = register("birch_leaves", leaves());
    public static final Block f_50059_ = register("lapis_ore", stone(3.0F, 3.0F));
    public static final Block f_50062_ = register("sandstone", stone(0.8F, 0.8F));
    public static final Block f_50034_ = register("grass", plant(true));
    public static final Block f_50072_ = register("brown_mushroom", plant(false));
    public static final Block f_50073_ = register("red_mushroom", plant(false));
    public static final Block f_50074_ = register("gold_block", props(p -> p.m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_)));
    public static final Block f_50080_ = register("obsidian", stone(50.0F, 1200.0F));
    public static final Block f_50089_ = register("diamond_ore", stone(3.0F, 3.0F));
    public static final Block f_50091_ = register("crafting_table", wood(2.5F, 2.5F));
    public static final Block f_50094_ = register("furnace", new AbstractFurnaceBlock("minecraft:furnace", stone(3.5F, 3.5F)));
    public static final Block f_50111_ = register("dandelion", plant(false));
    public static final Block f_50112_ = register("poppy", plant(false));
    public static final Block f_50125_ = register("snow", new SnowLayerBlock(props(p -> p.m_60978_(0.1F).m_60918_(SoundType.f_56747_).m_280170_())));
    public static final Block f_50126_ = register("ice", props(p -> p.m_60978_(0.5F).m_60955_()));
    public static final Block f_50128_ = register("cactus", props(p -> p.m_60978_(0.4F)));
    public static final Block f_50129_ = register("clay", props(p -> p.m_60978_(0.6F).m_60918_(SoundType.f_56739_)));
    public static final Block f_50130_ = register("sugar_cane", plant(false));
    public static final Block f_50134_ = register("netherrack", stone(0.4F, 0.4F));
    public static final Block f_50154_ = register("oak_door", new DoorBlock(wood(3.0F, 3.0F), net.minecraft.world.level.block.state.properties.BlockSetType.f_271198_));
    public static final Block f_50155_ = register("ladder", new ThinBlock(ThinBlock.WALL, props(p -> p.m_60978_(0.4F).m_60955_())));
    public static final Block f_50173_ = register("redstone_ore", stone(3.0F, 3.0F));
    public static final Block f_50183_ = register("iron_bars", new IronBarsBlock(props(p -> p.m_60913_(5.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60955_())));
    public static final Block f_50322_ = register("anvil", new ThinBlock(ThinBlock.ANVIL, props(p -> p.m_60913_(5.0F, 1200.0F).m_60918_(SoundType.f_56743_).m_60955_())));
    public static final Block f_50386_ = register("sea_lantern", props(p -> p.m_60978_(0.3F).m_60953_(state -> 15)));
    public static final Block f_50453_ = register("bone_block", stone(2.0F, 2.0F));
    public static final Block f_50470_ = register("smooth_stone", stone(2.0F, 6.0F));
    public static final Block f_50471_ = register("smooth_sandstone", stone(2.0F, 6.0F));
    public static final Block f_50489_ = register("end_rod", new ThinBlock(ThinBlock.ROD, props(p -> p.m_60955_().m_60953_(state -> 14))));
    public static final Block f_50505_ = register("black_concrete", stone(1.8F, 1.8F));
    public static final Block f_50619_ = register("smoker", new AbstractFurnaceBlock("minecraft:smoker", stone(3.5F, 3.5F)));
    public static final Block f_50620_ = register("blast_furnace", new AbstractFurnaceBlock("minecraft:blast_furnace", stone(3.5F, 3.5F)));
    /**
     * Both stairs take stone's default state as their base, whereas Minecraft bases each stair on
     * its own full block.
     */
    public static final Block f_50630_ = register("smooth_red_sandstone_stairs", new StairBlock(f_50069_.m_49966_(), stone(2.0F, 6.0F)));
    public static final Block f_50641_ = register("polished_andesite_stairs", new StairBlock(f_50069_.m_49966_(), stone(1.5F, 6.0F)));
    public static final Block f_50672_ = register("warped_door", new DoorBlock(wood(3.0F, 3.0F), net.minecraft.world.level.block.state.properties.BlockSetType.f_271198_));
    public static final Block f_220853_ = register("srg/f_220853_", new DoorBlock(wood(3.0F, 3.0F), net.minecraft.world.level.block.state.properties.BlockSetType.f_271198_));
    public static final Block f_220859_ = register("ochre_froglight", props(p -> p.m_60978_(0.3F).m_60953_(state -> 15)));
    public static final Block f_220860_ = register("verdant_froglight", props(p -> p.m_60978_(0.3F).m_60953_(state -> 15)));
    public static final Block f_220861_ = register("pearlescent_froglight", props(p -> p.m_60978_(0.3F).m_60953_(state -> 15)));
    public static final Block f_244299_ = register("chiseled_bookshelf", new ChiseledBookShelfBlock(wood(1.5F, 1.5F)));

    static {
        for (String id : new String[]{"stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "mossy_cobblestone",
                "bricks", "chiseled_sandstone", "nether_bricks", "quartz_block", "quartz_pillar", "chiseled_quartz_block",
                "iron_block", "diamond_block", "lapis_block", "snow_block", "stonecutter",
                "smooth_stone_slab", "cobblestone_slab", "brick_slab", "sandstone_slab", "stone_brick_slab"}) {
            // Each of these gets breaking time 2 and blast resistance 6. For several of them, such
            // as the iron block, snow block and quartz block, Minecraft's values differ.
            register(id, stone(2.0F, 6.0F));
        }
        for (String id : new String[]{"cobblestone_stairs", "brick_stairs", "sandstone_stairs", "stone_brick_stairs",
                "nether_brick_stairs", "quartz_stairs"}) {
            // Stone is again the base state for every one of these stairs, whereas Minecraft uses
            // the matching block, such as bricks or quartz.
            register(id, new StairBlock(f_50069_.m_49966_(), stone(2.0F, 6.0F)));
        }
        register("oak_stairs", new StairBlock(f_50705_.m_49966_(), wood(2.0F, 3.0F)));
        for (String id : new String[]{"oak_slab", "oak_trapdoor", "oak_fence", "oak_fence_gate", "bookshelf", "melon", "pumpkin"}) {
            // These are plain blocks with plank strength, so the slab, fence, gate and trapdoor
            // get no shape properties. The melon, pumpkin and bookshelf are also harder here than
            // in Minecraft.
            register(id, wood(2.0F, 3.0F));
        }
        for (String color : new String[]{"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            register(color + "_wool", props(p -> p.m_60978_(0.8F)));
        }
        for (String id : new String[]{"torch", "oak_sapling", "spruce_sapling", "birch_sapling", "wither_rose", "oak_sign"}) {
            // These are plain plant blocks: the saplings have no growth stage, and the sign has no
            // rotation and breaks at once, unlike in Minecraft.
            register(id, plant(false));
        }
        register("glass", new GlassBlock(props(p -> p.m_60978_(0.3F).m_60955_())));
        register("glass_pane", new IronBarsBlock(props(p -> p.m_60978_(0.3F).m_60955_())));
        register("glowstone", props(p -> p.m_60978_(0.3F).m_60953_(state -> 15)));
        register("tnt", props(p -> p.m_60978_(0.0F)));
        register("cake", props(p -> p.m_60978_(0.5F)));
        register("red_bed", new BedBlock(wood(0.2F, 0.2F)));
        register("chest", new ChestBlock(wood(2.5F, 2.5F)));
    }

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", path), block);
    }

    private static Block register(String path, BlockBehaviour.Properties properties) {
        return register(path, new Block(properties));
    }

    private static BlockBehaviour.Properties props(UnaryOperator<BlockBehaviour.Properties> settings) {
        return settings.apply(BlockBehaviour.Properties.m_284310_());
    }

    private static BlockBehaviour.Properties stone(float destroyTime, float explosionResistance) {
        return props(p -> p.m_60913_(destroyTime, explosionResistance));
    }

    private static BlockBehaviour.Properties wood(float destroyTime, float explosionResistance) {
        return props(p -> p.m_60913_(destroyTime, explosionResistance).m_60918_(SoundType.f_56736_));
    }

    private static BlockBehaviour.Properties leaves() {
        return props(p -> p.m_60978_(0.2F).m_60918_(SoundType.f_56740_).m_60955_());
    }

    /** Plants and other small things: no collision, broken at once. */
    private static BlockBehaviour.Properties plant(boolean replaceable) {
        return props(p -> {
            p.m_60910_().m_60918_(SoundType.f_56740_);
            return replaceable ? p.m_280170_() : p;
        });
    }
}
