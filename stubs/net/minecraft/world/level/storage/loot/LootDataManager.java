// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * The server's loot tables by id (also named as a parameter of Fabric's loot-table hook). The
 * stand-in reads no loot_tables data: it starts with a few built-in chest tables made in code
 * (every minecraft:chests/village/village_* table gives one gold ingot, minecraft:chests/
 * simple_dungeon one bone); more can be added with {@link #register}.
 */
public class LootDataManager {
    private static final String[] VILLAGE_CHESTS = {
        "armorer", "butcher", "cartographer", "desert_house", "fisher", "fletcher", "mason",
        "plains_house", "savanna_house", "shepherd", "snowy_house", "taiga_house", "tannery",
        "temple", "toolsmith", "weaponsmith"
    };

    private final Map<ResourceLocation, LootTable> tables = new LinkedHashMap<>();

    public LootDataManager() {
        for (String name : VILLAGE_CHESTS) {
            register(new ResourceLocation("minecraft", "chests/village/village_" + name), oneItemTable(Items.f_42417_));
        }
        register(new ResourceLocation("minecraft", "chests/simple_dungeon"), oneItemTable(Items.f_42500_));
    }

    private static LootTable oneItemTable(Item item) {
        return LootTable.m_79147_()
                .m_79161_(LootPool.m_79043_().m_165133_(ConstantValue.m_165692_(1.0F)).m_79076_(LootItem.m_79579_(item)))
                .m_79167_();
    }

    /** Holds the table under the id (replacing any table of that id) and gives the table its id. */
    public void register(ResourceLocation id, LootTable table) {
        table.setLootTableId(id);
        tables.put(id, table);
    }

    /** The table of that id, or null when there is none. */
    public LootTable getLootTable(ResourceLocation id) {
        // A missing id gives null here, while the game's LootDataManager gives LootTable.EMPTY.
        return tables.get(id);
    }
}
