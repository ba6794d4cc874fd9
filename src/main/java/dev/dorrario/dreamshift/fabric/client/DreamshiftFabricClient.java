/*
 * Wires Dreamshift's client features into Fabric and Architectury registries in one pass when the
 * client initializes. It sets render types for two blocks, model layers and renderers, and Pocket
 * Horizon resource swapping, fluid handlers and model wrapping. It then sets up packet handlers
 * and the world render hook. Each call registers layers, handlers or callbacks that take effect
 * later, not during this method.
 */
package dev.dorrario.dreamshift.fabric.client;

import dev.architectury.registry.client.rendering.RenderTypeRegistry;
import dev.dorrario.dreamshift.client.DreamshiftEntityRenderers;
import dev.dorrario.dreamshift.client.DreamshiftPhasingClient;
import dev.dorrario.dreamshift.client.DreamshiftWindowBranding;
import dev.dorrario.dreamshift.client.ScriptedBookClient;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonModelSwapper;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceSwapClient;
import dev.dorrario.dreamshift.client.render.PocketZombiePigmanModel;
import dev.dorrario.dreamshift.client.render.StillLifeModel;
import dev.dorrario.dreamshift.registry.ModBlocks;

import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.minecraft.client.renderer.RenderType;

public final class DreamshiftFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        DreamshiftWindowBranding.registerConfigListener();
        RenderTypeRegistry.register(RenderType.m_110463_(), ModBlocks.CUTOUT.get());
        RenderTypeRegistry.register(RenderType.m_110463_(), ModBlocks.PALE_OAK_DOOR.get());
        // Each supplier runs when its layer is built, and the boolean passed to it ties
        // CLASSIC_LAYER to false and SLIM_LAYER to true.
        EntityModelLayerRegistry.registerModelLayer(StillLifeModel.CLASSIC_LAYER, () -> StillLifeModel.createBodyLayer(false));
        EntityModelLayerRegistry.registerModelLayer(StillLifeModel.SLIM_LAYER, () -> StillLifeModel.createBodyLayer(true));
        EntityModelLayerRegistry.registerModelLayer(PocketZombiePigmanModel.LAYER, PocketZombiePigmanModel::createBodyLayer);
        DreamshiftEntityRenderers.init();
        PocketHorizonResourceSwapClient.init();
        PocketHorizonFabricFluids.register();
        // The plugin adds the extra model ids supplied by PocketHorizonModelSwapper for loading.
        // After baking, each model is passed with its id to wrap, and the model wrap returns is
        // the one used.
        ModelLoadingPlugin.register(context -> {
            Objects.requireNonNull(context);
            PocketHorizonModelSwapper.registerAdditionalModels(modelId -> context.addModels(modelId));
            context.modifyModelAfterBake().register((model, bakeContext) -> PocketHorizonModelSwapper.wrap(model, bakeContext.id()));
        });
        DreamshiftPhasingClient.registerPacketHandlers();
        ScriptedBookClient.registerPacketHandlers();
        SlippageWorldRenderHookFabric.register();
    }
}
