// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.common.loot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads the global loot modifiers from data/<namespace>/loot_modifiers/: the file
 * forge:global_loot_modifiers lists modifier ids ("entries"); each listed id names a file
 * <namespace>:loot_modifiers/<path>.json whose "type" picks the codec (from the
 * GLOBAL_LOOT_MODIFIER_SERIALIZERS registry) that decodes it. The modifiers apply in list order.
 * A file that cannot be read or decoded is reported and skipped. Only the top pack's list is read
 * (lists of several packs are not merged).
 */
public final class LootModifierManager extends SimpleJsonResourceReloadListener {
    private static final ResourceLocation GLOBAL_LIST = new ResourceLocation("forge", "global_loot_modifiers");

    private List<IGlobalLootModifier> modifiers = List.of();

    public LootModifierManager() {
        super(new Gson(), "loot_modifiers");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void m_5787_(Object prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> files = (Map<ResourceLocation, JsonElement>) prepared;
        List<IGlobalLootModifier> loaded = new ArrayList<>();
        JsonElement list = files.get(GLOBAL_LIST);
        if (list != null) {
            // A "replace" flag in the list is not read here; Forge merges the lists of all packs
            // unless one sets it.
            for (JsonElement entry : list.getAsJsonObject().getAsJsonArray("entries")) {
                ResourceLocation id = new ResourceLocation(entry.getAsString());
                try {
                    loaded.add(decode(id, files.get(id)));
                } catch (RuntimeException exception) {
                    System.err.println("Couldn't load loot modifier " + id + ": " + exception);
                }
            }
        }
        modifiers = List.copyOf(loaded);
    }

    private static IGlobalLootModifier decode(ResourceLocation id, JsonElement json) {
        if (json == null) {
            throw new IllegalStateException("No file data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json");
        }
        JsonObject object = json.getAsJsonObject();
        ResourceLocation type = new ResourceLocation(object.get("type").getAsString());
        Codec<? extends IGlobalLootModifier> codec = serializers().m_7745_(type);
        if (codec == null) {
            throw new IllegalStateException("Unknown loot modifier type " + type);
        }
        return codec.decode(object);
    }

    @SuppressWarnings("unchecked")
    private static Registry<Codec<? extends IGlobalLootModifier>> serializers() {
        Registry<Codec<? extends IGlobalLootModifier>> registry = (Registry<Codec<? extends IGlobalLootModifier>>)
                BuiltInRegistries.f_257047_.m_7745_(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS.m_135782_());
        if (registry == null) {
            throw new IllegalStateException("Nothing is registered for " + ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS.m_135782_());
        }
        return registry;
    }

    /** The loaded modifiers, in the order they apply. */
    public List<IGlobalLootModifier> getAllLootMods() {
        return modifiers;
    }
}
