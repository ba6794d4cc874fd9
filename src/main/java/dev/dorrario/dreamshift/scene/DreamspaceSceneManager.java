/*
 * Loads scene definitions from the dreamspace_scenes server data directory and serves lookups,
 * weighted random picks and a default pick. init registers a reload listener. On each data reload,
 * apply parses every JSON entry, logs and skips entries that fail, and then swaps the static
 * scenes map for an immutable copy in one assignment. Until the first reload the map is empty, so
 * every query returns empty results. The query methods read whichever map is current at the time
 * of the call.
 */
package dev.dorrario.dreamshift.scene;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import dev.architectury.registry.ReloadListenerRegistry;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;

public final class DreamspaceSceneManager {
    private static final Gson GSON = new Gson();
    private static final String DIRECTORY = "dreamspace_scenes";
    private static final ResourceLocation LISTENER_ID = Dreamshift.id(DIRECTORY);
    private static final ResourceLocation DEFAULT_SCENE_ID = Dreamshift.id("test_scene");

    /**
     * Replaced as a whole on each reload and never mutated in place. Keyed by the data file's id.
     */
    private static Map<ResourceLocation, DreamspaceScene> scenes = Map.of();

    private DreamspaceSceneManager() {
    }

    public static void init() {
        ReloadListenerRegistry.register(PackType.SERVER_DATA, new ReloadListener(), LISTENER_ID);
    }

    /**
     * Empty when the id is unknown, including ids whose file failed to parse.
     */
    public static Optional<DreamspaceScene> getScene(ResourceLocation id) {
        return Optional.ofNullable(scenes.get(id));
    }

    /**
     * Picks among enabled scenes with positive weight, in proportion to weight. With weights 3 and
     * 1 (total 4), a draw of 2 drops to -1 at the first scene and picks it. A draw of 3 drops to 0
     * and then to -1, picking the second. Returns empty when no scene qualifies.
     */
    public static Optional<DreamspaceScene> getRandomScene(RandomSource random) {
        List<DreamspaceScene> enabledScenes = scenes.values().stream()
                .filter(DreamspaceScene::enabled)
                .filter(scene -> scene.weight() > 0)
                .toList();
        int totalWeight = enabledScenes.stream().mapToInt(DreamspaceScene::weight).sum();
        if (totalWeight <= 0) {
            return Optional.empty();
        }

        int selectedWeight = random.m_188503_(totalWeight);
        for (DreamspaceScene scene : enabledScenes) {
            selectedWeight -= scene.weight();
            if (selectedWeight < 0) {
                return Optional.of(scene);
            }
        }
        // Reached only when the drawn value is at least totalWeight.
        return Optional.empty();
    }

    /**
     * Prefers the enabled scene with id test_scene. Otherwise it falls back to the enabled scene
     * whose id string sorts first, so the same data always yields the same default. Weight is not
     * checked, so a zero-weight scene can still be the default.
     */
    public static Optional<DreamspaceScene> getDefaultScene() {
        DreamspaceScene configuredDefault = scenes.get(DEFAULT_SCENE_ID);
        if (configuredDefault != null && configuredDefault.enabled()) {
            return Optional.of(configuredDefault);
        }
        return scenes.values().stream()
                .filter(DreamspaceScene::enabled)
                .min(Comparator.comparing(scene -> scene.id().toString()));
    }

    /**
     * Snapshot list whose order follows the current map's iteration order.
     */
    public static List<DreamspaceScene> getScenes() {
        return List.copyOf(scenes.values());
    }

    /**
     * Builds one scene from a JSON object. spawnPos wins over spawnOffset, and ambience wins over
     * ambienceKey, when both are present. exitPos and ambience may end up null. A negative weight,
     * a non-object root, or a bad position or resource location throws, and the reload loop
     * catches and logs it.
     */
    private static DreamspaceScene parseScene(ResourceLocation id, JsonElement element) {
        JsonObject object = GsonHelper.m_13918_(element, "dreamspace scene");
        ResourceLocation structureId = readResourceLocation(object, "structureId");
        BlockPos spawnPos = object.has("spawnPos")
                ? readBlockPos(object.get("spawnPos"), "spawnPos")
                : readBlockPos(GsonHelper.m_289747_(object, "spawnOffset"), "spawnOffset");
        BlockPos exitPos = object.has("exitPos")
                ? readBlockPos(object.get("exitPos"), "exitPos")
                : null;
        ResourceLocation ambience = object.has("ambience")
                ? readResourceLocation(object, "ambience")
                : readOptionalResourceLocation(object, "ambienceKey");
        String fogPreset = GsonHelper.m_13851_(object, "fogPreset", "default");
        int weight = GsonHelper.m_13824_(object, "weight", 1);
        boolean enabled = GsonHelper.m_13855_(object, "enabled", true);
        // Zero passes, so a scene can load but never be drawn at random.
        if (weight < 0) {
            throw new JsonParseException("Scene weight must be 0 or greater");
        }
        return new DreamspaceScene(id, structureId, spawnPos, exitPos, ambience, fogPreset, weight, enabled);
    }

    /**
     * Throws instead of returning null, so an unparsable id fails the whole scene rather than
     * leaving a null field.
     */
    private static ResourceLocation readResourceLocation(JsonObject object, String key) {
        String value = GsonHelper.m_13906_(object, key);
        ResourceLocation location = ResourceLocation.m_135820_(value);
        if (location == null) {
            throw new JsonParseException("Invalid resource location for " + key + ": " + value);
        }
        return location;
    }

    private static ResourceLocation readOptionalResourceLocation(JsonObject object, String key) {
        if (!object.has(key)) {
            return null;
        }
        return readResourceLocation(object, key);
    }

    /**
     * Rejects null or non-object elements with a message naming the key.
     */
    private static BlockPos readBlockPos(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(key + " must be an object with x, y, and z values");
        }
        JsonObject object = element.getAsJsonObject();
        return new BlockPos(
                GsonHelper.m_13927_(object, "x"),
                GsonHelper.m_13927_(object, "y"),
                GsonHelper.m_13927_(object, "z")
        );
    }

    private static final class ReloadListener extends SimpleJsonResourceReloadListener {
        private ReloadListener() {
            super(GSON, DIRECTORY);
        }

        /**
         * Parses in id string order, so skipped-scene errors appear in the log in a consistent
         * order. A failing entry never stops later ones. Only JsonParseException and
         * IllegalArgumentException are caught, so any other exception escapes before the map is
         * swapped, and the previous scenes stay in place.
         */
        protected void apply(Map<ResourceLocation, JsonElement> preparedScenes, ResourceManager resourceManager, ProfilerFiller profiler) {
            Map<ResourceLocation, DreamspaceScene> loadedScenes = new LinkedHashMap<>();
            List<ResourceLocation> sortedIds = new ArrayList<>(preparedScenes.keySet());
            sortedIds.sort(Comparator.comparing(ResourceLocation::toString));

            for (ResourceLocation id : sortedIds) {
                try {
                    loadedScenes.put(id, parseScene(id, preparedScenes.get(id)));
                } catch (JsonParseException | IllegalArgumentException exception) {
                    Dreamshift.LOGGER.error("Skipping invalid Dreamspace scene {}", id, exception);
                }
            }

            // Published in one assignment, so readers never see a map that is still being filled.
            scenes = Map.copyOf(loadedScenes);
            Dreamshift.LOGGER.info("Loaded {} Dreamspace scene(s).", scenes.size());
        }

        /**
         * Receives the prepared data as Object and casts it to the map type to reach the typed
         * apply above.
         */
        @SuppressWarnings("unchecked")
        protected void m_5787_(Object preparedScenes, ResourceManager resourceManager, ProfilerFiller profiler) {
            apply((Map<ResourceLocation, JsonElement>) preparedScenes, resourceManager, profiler);
        }
    }
}
