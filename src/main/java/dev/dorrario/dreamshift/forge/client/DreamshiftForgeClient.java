/*
 * Client-only handlers on the mod event bus that connect the shared Dreamshift client code to
 * Forge. They register renderers and layer definitions for the mod's entity types, add extra
 * models and pass every baked model through PocketHorizonModelSwapper, and queue setup work.
 * registerConfigScreen is not an event handler; the mod constructor calls it on the client side.
 */
package dev.dorrario.dreamshift.forge.client;

import dev.architectury.registry.client.rendering.RenderTypeRegistry;
import dev.dorrario.dreamshift.client.DreamshiftConfigScreenFactory;
import dev.dorrario.dreamshift.client.DreamshiftPhasingClient;
import dev.dorrario.dreamshift.client.DreamshiftWindowBranding;
import dev.dorrario.dreamshift.client.ScriptedBookClient;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonModelSwapper;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonResourceSwapClient;
import dev.dorrario.dreamshift.client.render.DreamspaceCeilingLegRenderer;
import dev.dorrario.dreamshift.client.render.DreamspaceObserverRenderer;
import dev.dorrario.dreamshift.client.render.PocketZombiePigmanModel;
import dev.dorrario.dreamshift.client.render.PocketZombiePigmanRenderer;
import dev.dorrario.dreamshift.client.render.StillLifeModel;
import dev.dorrario.dreamshift.client.render.StillLifeRenderer;
import dev.dorrario.dreamshift.client.render.StillLifeSkinManager;
import dev.dorrario.dreamshift.registry.ModBlocks;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "dreamshift", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DreamshiftForgeClient {
    private DreamshiftForgeClient() {
    }

    /**
     * Registers a supplier that builds the factory; its client argument is ignored and only the
     * parent screen is passed to DreamshiftConfigScreenFactory.create.
     */
    public static void registerConfigScreen() {
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (client, parent) -> DreamshiftConfigScreenFactory.create(parent)));
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.DREAMSPACE_OBSERVER.get(), DreamspaceObserverRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.DREAMSPACE_CEILING_LEG.get(), DreamspaceCeilingLegRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.STILL_LIFE.get(), StillLifeRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.POCKET_ZOMBIE_PIGMAN.get(), PocketZombiePigmanRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The CLASSIC and SLIM layers come from the same builder and differ only in the boolean
        // argument.
        event.registerLayerDefinition(StillLifeModel.CLASSIC_LAYER, () -> StillLifeModel.createBodyLayer(false));
        event.registerLayerDefinition(StillLifeModel.SLIM_LAYER, () -> StillLifeModel.createBodyLayer(true));
        event.registerLayerDefinition(PocketZombiePigmanModel.LAYER, PocketZombiePigmanModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Passing event::register lets the shared swapper add models without depending on Forge's
        // event type.
        PocketHorizonModelSwapper.registerAdditionalModels(event::register);
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Every entry is replaced in place through Map.Entry.setValue, so each baked model goes
        // through wrap together with its key.
        for (Map.Entry<ResourceLocation, BakedModel> entry : event.getModels().entrySet()) {
            entry.setValue(PocketHorizonModelSwapper.wrap(entry.getValue(), entry.getKey()));
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers these calls so they run on the main thread instead of wherever the
        // setup event fires.
        event.enqueueWork(() -> {
            DreamshiftWindowBranding.registerConfigListener();
            PocketHorizonResourceSwapClient.init();
            // Both blocks get the same RenderType.m_110463_ render type.
            RenderTypeRegistry.register(RenderType.m_110463_(), ModBlocks.CUTOUT.get());
            RenderTypeRegistry.register(RenderType.m_110463_(), ModBlocks.PALE_OAK_DOOR.get());
            StillLifeSkinManager.init();
            DreamshiftPhasingClient.registerPacketHandlers();
            ScriptedBookClient.registerPacketHandlers();
        });
    }
}
