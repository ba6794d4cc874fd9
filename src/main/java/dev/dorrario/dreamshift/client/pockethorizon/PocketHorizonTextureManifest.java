/*
 * Builds a fixed map from block and item ids to sprite ids when the class loads, read from a JSON
 * resource with "blocks" and "items" sections. Each entry's atlas name and cell index become a
 * sprite path in the mod's own namespace. Any load or parse failure is logged and leaves the map
 * empty, so every lookup then returns null.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorrario.dreamshift.Dreamshift;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PocketHorizonTextureManifest {
    private static final String RESOURCE = "/assets/dreamshift/pocket_horizon_texture_manifest.json";
    /**
     * Filled during static initialisation, so the resource is read once, on first use of the
     * class.
     */
    private static final Map<ResourceLocation, ResourceLocation> SPRITES = load();

    private PocketHorizonTextureManifest() {
    }

    public static ResourceLocation remap(ResourceLocation original) {
        // Returns null for ids that the manifest does not list.
        return SPRITES.get(original);
    }

    public static Map<ResourceLocation, ResourceLocation> sprites() {
        // The returned map cannot be modified, since it comes from Map.copyOf or Map.of.
        return SPRITES;
    }

    private static Map<ResourceLocation, ResourceLocation> load() {
        try (var stream = PocketHorizonTextureManifest.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                // A missing resource becomes an IOException so that it reaches the same logging
                // path as parse errors.
                throw new IOException("Missing " + RESOURCE);
            }

            var root = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<ResourceLocation, ResourceLocation> result = new LinkedHashMap<>();
            addSection(result, root.getAsJsonObject("blocks"));
            addSection(result, root.getAsJsonObject("items"));
            return Map.copyOf(result);
        } catch (IOException | RuntimeException exception) {
            Dreamshift.LOGGER.error("Could not load the Pocket Horizon PE texture manifest.", exception);
            return Map.of();
        }
    }

    private static void addSection(Map<ResourceLocation, ResourceLocation> output, JsonObject section) {
        // Each key is a resource id string and each value needs "atlas" and "index"; atlas "a"
        // with index 7 gives pocket_horizon/pe061/a/cell_007, with zero padding to three digits.
        // Items are added after blocks, so an id listed in both ends up with the item mapping.
        for (var entry : section.entrySet()) {
            JsonObject mapping = entry.getValue().getAsJsonObject();
            String atlas = mapping.get("atlas").getAsString();
            int index = mapping.get("index").getAsInt();
            output.put(
                    new ResourceLocation(entry.getKey()),
                    Dreamshift.id("pocket_horizon/pe061/" + atlas + "/cell_"
                            + String.format(Locale.ROOT, "%03d", index)));
        }
    }
}
