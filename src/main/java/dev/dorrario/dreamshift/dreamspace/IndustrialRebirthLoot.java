package dev.dorrario.dreamshift.dreamspace;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetNameFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/**
 * Which loot tables get the industrial rebirth item, and the pool that adds it where a loader
 * edits tables directly. The chance matches the Forge loot modifier.
 */
public final class IndustrialRebirthLoot {
    /**
     * 0.15 means 15 percent of chest fills; the Forge loot modifier uses the same chance, so
     * change both together.
     */
    public static final float VILLAGE_CHEST_CHANCE = 0.15F;

    private static final String VILLAGE_CHEST_PREFIX = "chests/village/";

    private IndustrialRebirthLoot() {
    }

    /**
     * True for the vanilla village chest tables, such as minecraft:chests/village/village_weaponsmith.
     */
    public static boolean isVillageChestTable(ResourceLocation tableId) {
        // Only the minecraft namespace matches; another namespace with the same path does not.
        return "minecraft".equals(tableId.m_135827_()) && tableId.m_135815_().startsWith(VILLAGE_CHEST_PREFIX);
    }

    /**
     * One roll that, at the village chest chance, adds one item named like
     * DreamspaceSpecialItems.industrialRebirth().
     */
    public static LootPool.Builder createIndustrialRebirthLootPoolBuilder() {
        // The chance is a condition on the whole pool with a single roll, so a chest gets at most
        // one item.
        return LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79080_(LootItemRandomChanceCondition.m_81927_(VILLAGE_CHEST_CHANCE))
                .m_79076_(LootItem.m_79579_(Items.f_41951_)
                        .m_79078_(SetNameFunction.m_165457_(DreamspaceSpecialItems.industrialRebirth().m_41786_())));
    }
}
