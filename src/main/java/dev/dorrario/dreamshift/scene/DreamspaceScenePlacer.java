/*
 * Places a scene's structure template into the dreamspace level at one fixed origin and tracks
 * what has been placed, so each scene is built at most once per server run. ensureScenePlaced is
 * synchronized with clearPlacedScenes. clearPlacedScenes runs when the server is stopping and
 * resets both the placed set and the origin owner. Only one scene can own the origin until that
 * reset.
 */
package dev.dorrario.dreamshift.scene;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class DreamspaceScenePlacer {
    public static final BlockPos SCENE_ORIGIN = new BlockPos(0, 64, 0);

    private static final Set<ResourceLocation> PLACED_SCENES = new HashSet<>();
    /**
     * Id of the scene whose structure occupies SCENE_ORIGIN. Null until the first successful
     * placement.
     */
    private static ResourceLocation placedSceneAtOrigin;

    private DreamspaceScenePlacer() {
    }

    public static void init() {
        LifecycleEvent.SERVER_STOPPING.register(server -> clearPlacedScenes());
    }

    /**
     * Checks run in order: already placed, origin owned by another scene, template missing,
     * placement failed. State is recorded only after success, so a missing or failed template can
     * be retried on a later call.
     */
    public static synchronized PlacementResult ensureScenePlaced(ServerLevel dreamspace, DreamspaceScene scene) {
        if (PLACED_SCENES.contains(scene.id())) {
            return PlacementResult.ALREADY_PLACED;
        }
        if (placedSceneAtOrigin != null && !placedSceneAtOrigin.equals(scene.id())) {
            Dreamshift.LOGGER.warn(
                    "Could not place Dreamspace scene {} because scene {} already owns the fixed Dreamspace origin.",
                    scene.id(),
                    placedSceneAtOrigin
            );
            return PlacementResult.ORIGIN_OCCUPIED;
        }

        Optional<StructureTemplate> template = dreamspace.m_215082_().m_230407_(scene.structureId());
        if (template.isEmpty()) {
            Dreamshift.LOGGER.warn("Could not place Dreamspace scene {} because structure template {} was not found.", scene.id(), scene.structureId());
            return PlacementResult.MISSING_STRUCTURE;
        }

        StructurePlaceSettings settings = new StructurePlaceSettings();
        boolean placed = template.get().m_230328_(
                dreamspace,
                SCENE_ORIGIN,
                SCENE_ORIGIN,
                settings,
                dreamspace.m_213780_(),
                2
        );
        if (!placed) {
            Dreamshift.LOGGER.warn("Structure template {} failed to place for Dreamspace scene {}.", scene.structureId(), scene.id());
            return PlacementResult.PLACEMENT_FAILED;
        }

        // Both are set together. After this, any other scene gets ORIGIN_OCCUPIED until the server
        // stops.
        PLACED_SCENES.add(scene.id());
        placedSceneAtOrigin = scene.id();
        Dreamshift.LOGGER.info("Placed Dreamspace scene {} structure {} at {}.", scene.id(), scene.structureId(), SCENE_ORIGIN);
        return PlacementResult.PLACED;
    }

    /**
     * Combines SCENE_ORIGIN with the scene's spawnPos. It does not check that the scene has been
     * placed.
     */
    public static BlockPos resolveSpawnPos(DreamspaceScene scene) {
        return SCENE_ORIGIN.m_121955_(scene.spawnPos());
    }

    private static synchronized void clearPlacedScenes() {
        PLACED_SCENES.clear();
        placedSceneAtOrigin = null;
    }

    public enum PlacementResult {
        PLACED,
        ALREADY_PLACED,
        MISSING_STRUCTURE,
        PLACEMENT_FAILED,
        ORIGIN_OCCUPIED
    }
}
