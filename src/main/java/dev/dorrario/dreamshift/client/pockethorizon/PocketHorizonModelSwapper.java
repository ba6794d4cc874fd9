/*
 * Swaps baked block models for Pocket Horizon variants while the model set loads.
 * registerAdditionalModels clears cached state and asks the loader for eight extra model ids. wrap
 * then either records those extra models in volatile fields or wraps namespace-matched block
 * models in PocketHorizonBakedModel, giving some of them a supplier for a matching replacement.
 * Suppliers read the fields when called, so a replacement stored after its wrapper was built is
 * still seen. chestModel and wrapOverride serve the cached chest models and per-model wrappers to
 * other callers.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class PocketHorizonModelSwapper {
    public static final ResourceLocation STONECUTTER_MODEL = Dreamshift.id("block/pocket_horizon_stonecutter");
    public static final ResourceLocation GRASS_MODEL = Dreamshift.id("block/pocket_horizon_grass_block");
    public static final ResourceLocation SNOWY_GRASS_MODEL = Dreamshift.id("block/pocket_horizon_grass_block_snowy");
    public static final ResourceLocation STONE_MODEL = Dreamshift.id("block/pocket_horizon_stone");
    public static final ResourceLocation COBBLESTONE_MODEL = Dreamshift.id("block/pocket_horizon_cobblestone");
    public static final ResourceLocation CHEST_SINGLE_MODEL = Dreamshift.id("block/pocket_horizon_alpha_chest_single");
    public static final ResourceLocation CHEST_LEFT_MODEL = Dreamshift.id("block/pocket_horizon_alpha_chest_left");
    public static final ResourceLocation CHEST_RIGHT_MODEL = Dreamshift.id("block/pocket_horizon_alpha_chest_right");

    /**
     * Replacement models are null until wrap meets their id; volatile makes a stored model visible
     * to reads from other threads.
     */
    private static volatile BakedModel stonecutterModel;
    private static volatile BakedModel grassModel;
    private static volatile BakedModel snowyGrassModel;
    private static volatile BakedModel stoneModel;
    private static volatile BakedModel cobblestoneModel;
    private static volatile BakedModel chestSingleModel;
    private static volatile BakedModel chestLeftModel;
    private static volatile BakedModel chestRightModel;

    /**
     * Keyed by object identity rather than equals, and synchronized so concurrent lookups share
     * one map.
     */
    private static final Map<BakedModel, BakedModel> OVERRIDE_MODELS = Collections.synchronizedMap(new IdentityHashMap<>());

    private PocketHorizonModelSwapper() {
    }

    /**
     * Ids matching one of the eight extra models are stored and returned unwrapped, so they are
     * never wrapped themselves.
     */
    public static BakedModel wrap(BakedModel model, ResourceLocation id) {
        if (STONECUTTER_MODEL.equals(id)) {
            stonecutterModel = model;
            return model;
        }
        if (GRASS_MODEL.equals(id)) {
            grassModel = model;
            return model;
        }
        if (SNOWY_GRASS_MODEL.equals(id)) {
            snowyGrassModel = model;
            return model;
        }
        if (STONE_MODEL.equals(id)) {
            stoneModel = model;
            return model;
        }
        if (COBBLESTONE_MODEL.equals(id)) {
            cobblestoneModel = model;
            return model;
        }
        if (CHEST_SINGLE_MODEL.equals(id)) {
            chestSingleModel = model;
            return model;
        }
        if (CHEST_LEFT_MODEL.equals(id)) {
            chestLeftModel = model;
            return model;
        }
        if (CHEST_RIGHT_MODEL.equals(id)) {
            chestRightModel = model;
            return model;
        }
        // Only models identified by a ModelResourceLocation are wrapped; null models and plain ids
        // pass through.
        if (model == null || !(id instanceof ModelResourceLocation modelId)) {
            return model;
        }
        // Returning existing wrappers prevents a model from being wrapped twice.
        if (model instanceof PocketHorizonBakedModel) {
            return model;
        }
        // Models outside the minecraft and dreamshift namespaces are left untouched.
        if (!"minecraft".equals(modelId.m_135827_()) && !"dreamshift".equals(modelId.m_135827_())) {
            return model;
        }
        if ("stonecutter".equals(modelId.m_135815_())) {
            return new PocketHorizonBakedModel(model, () -> stonecutterModel);
        }
        if ("stone".equals(modelId.m_135815_())) {
            return new PocketHorizonBakedModel(model, () -> stoneModel);
        }
        if ("cobblestone".equals(modelId.m_135815_())) {
            return new PocketHorizonBakedModel(model, () -> cobblestoneModel);
        }
        if ("grass_block".equals(modelId.m_135815_())) {
            return new PocketHorizonBakedModel(
                    model,
                    "snowy=true".equals(modelId.m_119448_()) ? () -> snowyGrassModel : () -> grassModel
            );
        }
        // Other matching models are wrapped with no replacement supplier.
        return new PocketHorizonBakedModel(model);
    }

    public static void registerAdditionalModels(Consumer<ResourceLocation> registrar) {
        stonecutterModel = null;
        grassModel = null;
        snowyGrassModel = null;
        stoneModel = null;
        cobblestoneModel = null;
        chestSingleModel = null;
        chestLeftModel = null;
        chestRightModel = null;
        // Clearing first ensures no replacement or cached wrapper from a previous model set
        // survives until wrap records the new ones.
        OVERRIDE_MODELS.clear();
        registrar.accept(STONECUTTER_MODEL);
        registrar.accept(GRASS_MODEL);
        registrar.accept(SNOWY_GRASS_MODEL);
        registrar.accept(STONE_MODEL);
        registrar.accept(COBBLESTONE_MODEL);
        registrar.accept(CHEST_SINGLE_MODEL);
        registrar.accept(CHEST_LEFT_MODEL);
        registrar.accept(CHEST_RIGHT_MODEL);
    }

    // Left and right halves are deliberately swapped.
    public static BakedModel chestModel(ChestType type) {
        // Returns null for any half whose model wrap has not yet stored.
        return switch (type) {
            case LEFT -> chestRightModel;
            case RIGHT -> chestLeftModel;
            case SINGLE -> chestSingleModel;
        };
    }

    public static BakedModel wrapOverride(BakedModel model) {
        // Null and already wrapped models are returned as they are.
        if (model == null || model instanceof PocketHorizonBakedModel) {
            return model;
        }
        // Repeated calls with the same model instance return the same wrapper until
        // registerAdditionalModels clears the map.
        return OVERRIDE_MODELS.computeIfAbsent(model, PocketHorizonBakedModel::new);
    }
}
