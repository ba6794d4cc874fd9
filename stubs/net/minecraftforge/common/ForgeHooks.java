// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;

/**
 * Forge's hooks into the game. Holds the one global loot modifier manager (the server reloads it
 * with its data) that every rolled loot table goes through.
 */
public final class ForgeHooks {
    private static final LootModifierManager LOOT_MODIFIER_MANAGER = new LootModifierManager();

    private ForgeHooks() {
    }

    public static LootModifierManager getLootModifierManager() {
        return LOOT_MODIFIER_MANAGER;
    }

    /**
     * Called by a loot table after it rolled: records the table id in the context (when it has
     * none yet) and runs the loaded global loot modifiers on the items, in order.
     */
    public static ObjectArrayList<ItemStack> modifyLoot(ResourceLocation lootTableId, ObjectArrayList<ItemStack> generatedLoot,
            LootContext context) {
        context.setQueriedLootTableId(lootTableId);
        ObjectArrayList<ItemStack> loot = generatedLoot;
        for (IGlobalLootModifier modifier : LOOT_MODIFIER_MANAGER.getAllLootMods()) {
            loot = modifier.apply(loot, context);
        }
        return loot;
    }
}
