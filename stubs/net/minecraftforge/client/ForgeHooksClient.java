// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge's client hooks: the client's resource loading calls them to post the mod-bus events for
 * entity layers, entity renderers and models. Mods' layer definitions are kept here until they
 * are loaded into the entity model set; entity renderers go to the game's EntityRenderers.
 */
public final class ForgeHooksClient {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYER_DEFINITIONS = new LinkedHashMap<>();
    private static final Set<ResourceLocation> ADDITIONAL_MODELS = new LinkedHashSet<>();

    private ForgeHooksClient() {
    }

    /**
     * Posts {@link EntityRenderersEvent.RegisterLayerDefinitions}.
     */
    public static void onRegisterLayerDefinitions() {
        postModEvent(new EntityRenderersEvent.RegisterLayerDefinitions());
    }

    public static synchronized void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
        LAYER_DEFINITIONS.put(layerLocation, supplier);
    }

    /**
     * Builds every registered layer definition into the entity model set.
     */
    public static synchronized void loadLayerDefinitions(EntityModelSet modelSet) {
        LAYER_DEFINITIONS.forEach((layerLocation, supplier) -> modelSet.register(layerLocation, supplier.get()));
    }

    /**
     * Posts {@link EntityRenderersEvent.RegisterRenderers}.
     */
    public static void onRegisterEntityRenderers() {
        postModEvent(new EntityRenderersEvent.RegisterRenderers());
    }

    /**
     * Posts {@link ModelEvent.RegisterAdditional}; the models named are added to the given set.
     */
    public static void onRegisterAdditionalModels(Set<ResourceLocation> additionalModels) {
        postModEvent(new ModelEvent.RegisterAdditional(additionalModels));
        synchronized (ADDITIONAL_MODELS) {
            ADDITIONAL_MODELS.addAll(additionalModels);
        }
    }

    /**
     * Posts {@link ModelEvent.ModifyBakingResult} over the baked models, which listeners may
     * replace in the map.
     */
    public static void onModifyBakingResult(Map<ResourceLocation, BakedModel> models) {
        postModEvent(new ModelEvent.ModifyBakingResult(models));
    }

    private static void postModEvent(Event event) {
        // This posts to the current mod's bus only, while Forge's ModLoader posts such events to
        // every mod's bus.
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
    }
}
