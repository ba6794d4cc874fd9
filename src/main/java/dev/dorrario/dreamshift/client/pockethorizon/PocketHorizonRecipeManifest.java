/*
 * Fixed list of allowed recipe result ids, each with a display position, a category number and a
 * stonecutter flag. ENTRIES is built once from ORDER when the class loads: list position becomes
 * order, and category and isStonecutter derive the other two fields from the path text alone.
 * Lookups go through entry and isAllowed, and orderedIds gives the ids back in list order.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PocketHorizonRecipeManifest {
    private static final List<String> ORDER = List.of("oak_planks", "stick", "crafting_table",
            "chest", "furnace", "stonecutter", "torch", "bowl", "mushroom_stew", "bread", "sugar",
            "melon", "melon_seeds", "paper", "book", "bookshelf", "painting", "ladder", "oak_sign",
            "oak_door", "oak_trapdoor", "oak_fence", "oak_fence_gate", "red_bed", "glass_pane",
            "tnt", "snow_block", "clay", "bricks", "glowstone", "white_wool", "orange_wool",
            "magenta_wool", "light_blue_wool", "yellow_wool", "lime_wool", "pink_wool", "blue_wool",
            "green_wool", "red_wool", "cyan_wool", "purple_wool", "yellow_dye", "white_dye",
            "pink_dye", "orange_dye", "lime_dye", "light_blue_dye", "cyan_dye", "purple_dye",
            "magenta_dye", "flint_and_steel", "shears", "bow", "arrow", "wooden_pickaxe",
            "wooden_shovel", "wooden_axe", "wooden_hoe", "wooden_sword", "stone_pickaxe",
            "stone_shovel", "stone_axe", "stone_hoe", "stone_sword", "iron_pickaxe", "iron_shovel",
            "iron_axe", "iron_hoe", "iron_sword", "golden_pickaxe", "golden_shovel", "golden_axe",
            "golden_hoe", "golden_sword", "diamond_pickaxe", "diamond_shovel", "diamond_axe",
            "diamond_hoe", "diamond_sword", "leather_helmet", "leather_chestplate",
            "leather_leggings", "leather_boots", "iron_helmet", "iron_chestplate", "iron_leggings",
            "iron_boots", "golden_helmet", "golden_chestplate", "golden_leggings", "golden_boots",
            "diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots",
            "iron_block", "gold_block", "diamond_block", "lapis_block", "iron_ingot", "gold_ingot",
            "diamond", "lapis_lazuli", "sandstone", "smooth_sandstone", "chiseled_sandstone",
            "stone_bricks", "smooth_stone_slab", "cobblestone_slab", "sandstone_slab",
            "brick_slab", "stone_brick_slab", "oak_slab", "cobblestone_stairs", "oak_stairs",
            "brick_stairs", "sandstone_stairs", "stone_brick_stairs", "nether_brick_stairs",
            "quartz_stairs", "nether_bricks", "quartz_block", "quartz_pillar",
            "chiseled_quartz_block", "nether_reactor_core");
    private static final Map<ResourceLocation, Entry> ENTRIES = createEntries();

    private PocketHorizonRecipeManifest() {
    }

    /**
     * Returns null for an id not in the list. Because the map comes from Map.copyOf, a null id
     * throws NullPointerException here and in isAllowed.
     */
    public static Entry entry(ResourceLocation id) { return ENTRIES.get(id); }
    public static boolean isAllowed(ResourceLocation id) { return ENTRIES.containsKey(id); }
    public static int size() { return ENTRIES.size(); }

    public static List<ResourceLocation> orderedIds() {
        // Sorting by order is needed because Map.copyOf does not keep the LinkedHashMap insertion
        // order, so iterating ENTRIES directly would give an unspecified order.
        return ENTRIES.entrySet().stream()
                .sorted(Map.Entry.comparingByValue((first, second) ->
                        Integer.compare(first.order(), second.order())))
                .map(Map.Entry::getKey)
                .toList();
    }

    private static Map<ResourceLocation, Entry> createEntries() {
        Map<ResourceLocation, Entry> entries = new LinkedHashMap<>();
        for (int index = 0; index < ORDER.size(); index++) {
            String path = ORDER.get(index);
            // Only nether_reactor_core gets the dreamshift namespace; every other path becomes a
            // minecraft id.
            ResourceLocation id = new ResourceLocation(path.equals("nether_reactor_core")
                    ? "dreamshift" : "minecraft", path);
            // A path listed twice in ORDER would keep only its last index, and size() counts
            // distinct ids rather than list entries.
            entries.put(id, new Entry(index, category(path), isStonecutter(path)));
        }
        return Map.copyOf(entries);
    }

    // Tools map to 1, armour and weapons to 2, food and crafting materials to 3, everything else to 0
    private static int category(String path) {
        // Checks run in order and the first match wins. contains("axe") also matches every
        // pickaxe, and golden_hoe gives 1 through contains("hoe"). iron_boots reaches the second
        // test and gives 2, white_dye matches _dye and gives 3, and diamond matches nothing and
        // gives 0.
        if (path.contains("pickaxe") || path.contains("shovel") || path.contains("axe")
                || path.contains("hoe") || path.equals("shears") || path.equals("flint_and_steel")) return 1;
        if (path.contains("sword") || path.contains("helmet") || path.contains("chestplate")
                || path.contains("leggings") || path.contains("boots") || path.equals("bow")
                || path.equals("arrow")) return 2;
        if (path.equals("mushroom_stew") || path.equals("bread") || path.equals("sugar")
                || path.equals("melon") || path.equals("melon_seeds") || path.equals("paper")
                || path.equals("book") || path.endsWith("_dye")) return 3;
        return 0;
    }

    private static boolean isStonecutter(String path) {
        // Only exact names match, so any path not listed gives false, including other slabs and
        // stairs such as oak_slab and oak_stairs.
        return switch (path) {
            case "sandstone", "smooth_sandstone", "chiseled_sandstone", "stone_bricks",
                    "smooth_stone_slab", "cobblestone_slab", "sandstone_slab", "brick_slab",
                    "stone_brick_slab", "cobblestone_stairs", "brick_stairs", "sandstone_stairs",
                    "stone_brick_stairs", "nether_brick_stairs", "quartz_stairs", "nether_bricks",
                    "quartz_block", "quartz_pillar", "chiseled_quartz_block" -> true;
            default -> false;
        };
    }

    /**
     * order is the 0-based position in ORDER, category is 0 to 3 from category, and stonecutter
     * comes from isStonecutter.
     */
    public record Entry(int order, int category, boolean stonecutter) {
    }
}
