// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryCodecs {
    // A holder set is written as a JSON array of entry ids. Read back without a registry at hand,
    // each id becomes a reference holder that knows its key but has no value bound.
    public static <E> Codec<HolderSet<E>> m_206277_(ResourceKey<? extends Registry<E>> registry) {
        return Codec.of(set -> {
            JsonArray array = new JsonArray();
            set.m_203614_().forEach(holder -> holder.m_203543_()
                    .ifPresent(key -> array.add(new JsonPrimitive(key.m_135782_().toString()))));
            return array;
        }, json -> {
            List<Holder<E>> holders = new ArrayList<>();
            JsonArray array = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
            if (!json.isJsonArray()) {
                array.add(json);
            }
            for (JsonElement element : array) {
                // Unlike vanilla, a "#name" string is passed on as an entry id here and is never
                // read as a tag.
                ResourceKey<E> key = ResourceKey.m_135785_(registry, new ResourceLocation(element.getAsString()));
                holders.add(new Holder.Reference<>(key, null));
            }
            return HolderSet.m_205800_(holders);
        });
    }
}
