// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;

/**
 * Changes the loot a loot table generated. Modifiers are read from data with their codec.
 */
public interface IGlobalLootModifier {
    /**
     * The "conditions" array of a modifier. This stand-in reads only the condition type
     * "minecraft:random_chance" (with "chance"); conditions cannot be written back.
     */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.of(conditions -> {
        // An empty array still encodes, as []; Forge's codec writes conditions of any type.
        if (conditions.length != 0) {
            throw new UnsupportedOperationException("Loot conditions cannot be encoded");
        }
        return new JsonArray();
    }, json -> {
        JsonArray array = json.getAsJsonArray();
        LootItemCondition[] conditions = new LootItemCondition[array.size()];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = readCondition(array.get(i));
        }
        return conditions;
    });

    private static LootItemCondition readCondition(JsonElement element) {
        JsonObject object = element.getAsJsonObject();
        String type = object.get("condition").getAsString();
        if (type.equals("minecraft:random_chance") || type.equals("random_chance")) {
            return LootItemRandomChanceCondition.m_81927_(object.get("chance").getAsFloat()).m_6409_();
        }
        throw new JsonParseException("Unknown loot condition " + type);
    }

    Codec<? extends IGlobalLootModifier> codec();

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
