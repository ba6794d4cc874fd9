/*
 * Holds a fixed, ordered list of item ids, each paired with an atlas index, and answers lookups
 * both by position in the list (the catalogue index) and by an ItemStack's registered id. The list
 * is built once when the class loads, and IDS is derived from it in the same order, so position i
 * in ids() names the same entry as index i in the other lookups. stackAt turns a catalogue index
 * into a full stack of the registered item, which PocketHorizonInventoryService uses to fill
 * hotbar slots. Lookups report an out-of-range index or an unknown item as -1 or an empty Optional
 * instead of throwing.
 */
package dev.dorrario.dreamshift.pockethorizon;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class Pocket061CreativeCatalogue {
    /**
     * The catalogue index is the position in this list, while the second argument is a separate
     * atlas index, so the two differ. For example, stone sits at index 0 but has atlas index 7,
     * and cobblestone at index 7 has atlas 0. The atlas values used here lie in 0 to 81 and 128 to
     * 148. Reordering lines shifts the catalogue index of every later entry, while editing the
     * numbers only changes the atlas lookups.
     */
    private static final List<Entry> ENTRIES = List.of(
            entry("stone", 7),
            entry("stone_bricks", 1),
            entry("mossy_stone_bricks", 2),
            entry("cracked_stone_bricks", 3),
            entry("mossy_cobblestone", 4),
            entry("oak_planks", 5),
            entry("bricks", 6),
            entry("cobblestone", 0),
            entry("dirt", 8),
            entry("grass_block", 9),
            entry("clay", 10),
            entry("sandstone", 11),
            entry("chiseled_sandstone", 12),
            entry("smooth_sandstone", 13),
            entry("sand", 14),
            entry("gravel", 15),
            entry("oak_log", 16),
            entry("spruce_log", 17),
            entry("birch_log", 18),
            entry("nether_bricks", 19),
            entry("netherrack", 20),
            entry("cobblestone_stairs", 21),
            entry("oak_stairs", 22),
            entry("brick_stairs", 23),
            entry("sandstone_stairs", 24),
            entry("stone_brick_stairs", 25),
            entry("nether_brick_stairs", 26),
            entry("quartz_stairs", 27),
            entry("smooth_stone_slab", 28),
            entry("cobblestone_slab", 32),
            entry("oak_slab", 30),
            entry("brick_slab", 29),
            entry("sandstone_slab", 31),
            entry("stone_brick_slab", 33),
            entry("quartz_block", 34),
            entry("quartz_pillar", 36),
            entry("chiseled_quartz_block", 35),
            entry("coal_ore", 37),
            entry("iron_ore", 38),
            entry("gold_ore", 39),
            entry("diamond_ore", 40),
            entry("lapis_ore", 41),
            entry("redstone_ore", 42),
            entry("gold_block", 43),
            entry("iron_block", 44),
            entry("diamond_block", 45),
            entry("lapis_block", 46),
            entry("obsidian", 47),
            entry("snow_block", 48),
            entry("glass", 49),
            entry("glowstone", 50),
            dreamshiftEntry("nether_reactor_core", 51),
            entry("white_wool", 52),
            entry("gray_wool", 53),
            entry("pink_wool", 54),
            entry("lime_wool", 55),
            entry("yellow_wool", 56),
            entry("light_blue_wool", 57),
            entry("magenta_wool", 58),
            entry("orange_wool", 59),
            entry("black_wool", 60),
            entry("red_wool", 61),
            entry("green_wool", 62),
            entry("brown_wool", 63),
            entry("blue_wool", 64),
            entry("purple_wool", 65),
            entry("cyan_wool", 66),
            entry("light_gray_wool", 67),
            entry("ladder", 128),
            entry("torch", 129),
            entry("glass_pane", 130),
            entry("oak_door", 131),
            entry("oak_trapdoor", 68),
            entry("oak_fence", 69),
            entry("oak_fence_gate", 70),
            entry("red_bed", 132),
            entry("bookshelf", 71),
            entry("painting", 133),
            entry("crafting_table", 72),
            entry("stonecutter", 73),
            entry("chest", 74),
            entry("furnace", 75),
            entry("tnt", 76),
            entry("dandelion", 134),
            entry("poppy", 135),
            entry("brown_mushroom", 136),
            entry("red_mushroom", 137),
            entry("cactus", 77),
            entry("melon", 78),
            entry("sugar_cane", 138),
            entry("oak_sapling", 139),
            entry("spruce_sapling", 140),
            entry("birch_sapling", 141),
            entry("oak_leaves", 79),
            entry("spruce_leaves", 80),
            entry("birch_leaves", 81),
            entry("wheat_seeds", 142),
            entry("melon_seeds", 143),
            entry("bone_meal", 144),
            entry("iron_hoe", 145),
            entry("iron_sword", 146),
            entry("bow", 147),
            entry("oak_sign", 148)
    );
    /**
     * Built once from ENTRIES in the same order. Stream.toList gives an unmodifiable list, so
     * ids() can hand every caller this one shared instance.
     */
    private static final List<ResourceLocation> IDS = ENTRIES.stream().map(Entry::id).toList();

    private Pocket061CreativeCatalogue() {
    }

    public static int size() {
        return ENTRIES.size();
    }

    public static List<ResourceLocation> ids() {
        return IDS;
    }

    /**
     * Shared bounds check for both index-based lookups and for PocketHorizonInventoryService.
     * Valid indexes run from 0 to size() - 1.
     */
    public static boolean isValidIndex(int index) {
        return index >= 0 && index < ENTRIES.size();
    }

    /**
     * Returns -1 for an out-of-range index rather than throwing. For index 0 it returns 7, the
     * atlas index of stone.
     */
    public static int atlasIndex(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return ENTRIES.get(index).atlasIndex();
    }

    /**
     * Resolves the stack's item to its registered id and scans ENTRIES in order, returning the
     * atlas index of the first entry with an equal id. The early check returns -1 before any
     * registry lookup, and items not in the catalogue also give -1. A cobblestone stack, for
     * example, yields 0.
     */
    public static int atlasIndex(ItemStack stack) {
        if (stack.m_41619_()) {
            return -1;
        }

        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        for (Entry entry : ENTRIES) {
            if (entry.id().equals(id)) {
                return entry.atlasIndex();
            }
        }
        return -1;
    }

    public static Optional<ItemStack> stackAt(int index) {
        if (!isValidIndex(index)) {
            return Optional.empty();
        }

        // The registry lookup yields an Optional, so an id with no registered item gives an empty
        // result. The filter also drops a lookup that resolves to the excluded Items constant, and
        // only items that survive both are turned into a full stack.
        return BuiltInRegistries.f_257033_.m_6612_(ENTRIES.get(index).id())
                .filter(item -> item != Items.f_41852_)
                .map(Pocket061CreativeCatalogue::fullStack);
    }

    /**
     * Creates a one-item stack and then raises its count to the full size that stack reports, so
     * each catalogue pick fills a whole slot.
     */
    private static ItemStack fullStack(Item item) {
        ItemStack stack = new ItemStack(item);
        stack.m_41764_(stack.m_41741_());
        return stack;
    }

    private static Entry entry(String path, int atlasIndex) {
        return new Entry(new ResourceLocation("minecraft", path), atlasIndex);
    }

    /**
     * Used for the one entry that is not under the minecraft namespace. Its id comes from
     * Dreamshift.id, so it resolves only if an item is registered under that id.
     */
    private static Entry dreamshiftEntry(String path, int atlasIndex) {
        return new Entry(Dreamshift.id(path), atlasIndex);
    }

    /**
     * Equality on id is what atlasIndex(ItemStack) compares against, so two entries with the same
     * id would leave the later one unreachable by stack.
     */
    private record Entry(ResourceLocation id, int atlasIndex) {
    }
}
