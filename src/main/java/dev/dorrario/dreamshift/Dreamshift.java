/*
 * Holds the mod's shared identifiers and logger, and runs the one-time common setup. init first
 * registers the server-side network receivers. It then runs the registries for worldgen, blocks,
 * items, entity types and sounds. Next it starts the imported dreamspace, slip, encounter, index
 * and slippage subsystems in a fixed sequence, with the config loaded partway through, and logs
 * when it finishes. The initialized flag makes any later call return at once, so nothing is
 * registered twice. id builds resource locations under MOD_ID for the rest of the code.
 */
package dev.dorrario.dreamshift;

import dev.dorrario.dreamshift.command.DreamshiftCommands;
import dev.dorrario.dreamshift.complex.ComplexMemory;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;
import dev.dorrario.dreamshift.dreamspace.FloatingBarnHouseExtensionFlow;
import dev.dorrario.dreamshift.dreamspace.IndustrialRebirthLootPlatform;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.dreamspace.OpaciticLunicFruinFlow;
import dev.dorrario.dreamshift.dreamspace.UngateEnxirFlow;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounterManager;
import dev.dorrario.dreamshift.dreamspace.encounter.ParagraphAisleEncounterFlow;
import dev.dorrario.dreamshift.fracturedtool.FracturedToolManager;
import dev.dorrario.dreamshift.index.UnwrittenIndexCatalogue;
import dev.dorrario.dreamshift.music.DreamspaceMusicManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizonReactorEvent;
import dev.dorrario.dreamshift.registry.ModBlocks;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.registry.ModItems;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.registry.ModWorldgen;
import dev.dorrario.dreamshift.scene.DreamspaceSceneManager;
import dev.dorrario.dreamshift.scene.DreamspaceScenePlacer;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.DreamspaceInventoryIsolation;
import dev.dorrario.dreamshift.slip.SlipReturnAnchorTracker;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slip.trigger.FallSlipTrigger;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.slip.trigger.RandomSlipTrigger;
import dev.dorrario.dreamshift.slippage.FamiliarityTracker;
import dev.dorrario.dreamshift.slippage.SlippageClientCapabilities;
import dev.dorrario.dreamshift.slippage.SlippageManager;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredMapManager;
import dev.dorrario.dreamshift.world.DreamspaceAuthoredPortalManager;
import dev.dorrario.dreamshift.world.DreamspaceEntityPolicy;
import dev.dorrario.dreamshift.world.DreamspaceEnvironmentManager;
import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Dreamshift {
    public static final String MOD_ID = "dreamshift";
    /**
     * A second namespace string, distinct from MOD_ID; id does not use it.
     */
    public static final String CUSTOM_NAMESPACE = "dreamshiftcustom";
    public static final String MOD_NAME = "Dreamshift";
    /**
     * Named after MOD_NAME and shared across the mod; DreamshiftGlitchEffect, for one, reports
     * shader failures through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Set by the first init call and never cleared, so every later call returns without doing
     * anything.
     */
    private static boolean initialized;

    private Dreamshift() {
    }

    /**
     * Builds a location in the MOD_ID namespace; for example,
     * id("shaders/post/dreamspace_glitch.json") gives
     * dreamshift:shaders/post/dreamspace_glitch.json, which is the value DreamshiftGlitchEffect
     * uses.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }

    public static void init() {
        if (initialized) {
            return;
        }
        // The flag is set before any registration runs. If a step later in init throws, a retry
        // returns early instead of registering the earlier steps a second time.
        initialized = true;
        DreamshiftNetwork.registerServerReceivers();

        // All five content registries run before any of the managers below is started.
        ModWorldgen.init();
        ModBlocks.init();
        ModItems.init();
        ModEntityTypes.init();
        ModSoundEvents.init();

        DreamspaceSceneManager.init();
        DreamspaceScenePlacer.init();
        DreamspaceWorldManager.init();
        DreamspaceAuthoredMapManager.init();
        DreamspaceAuthoredPortalManager.init();
        DreamspaceRuntimeManager.init();
        DreamspaceEnvironmentManager.init();
        DreamspaceSessionManager.init();
        SlipReturnAnchorTracker.init();
        DreamspaceReturnFailsafeManager.init();
        DreamspaceEntityPolicy.init();
        DreamspaceMusicManager.init();
        // The config is read only after the world, session, return, entity-policy and music
        // managers have started, and before commands, cooldowns, slip triggers and slippage.
        // Moving this line changes which subsystems start before the config values are loaded.
        DreamshiftConfig.load();
        ComplexMemory.init();
        DreamshiftCommands.init();
        NaturalSlipCooldowns.init();
        DreamspaceInventoryIsolation.init();
        PocketHorizonReactorEvent.init();
        DystopicRuinsAccess.init();
        JourneyAngelicStationFlow.init();
        FloatingBarnHouseExtensionFlow.init();
        OpaciticLunicFruinFlow.init();
        UngateEnxirFlow.init();
        FracturedToolManager.init();
        IndustrialRebirthLootPlatform.init();
        DreamshiftTransitionMaskManager.init();
        SlipTransitionManager.init();
        FallSlipTrigger.init();
        RandomSlipTrigger.init();
        ParagraphAisleEncounterFlow.init();
        DreamspaceEncounterManager.init();
        FamiliarityTracker.init();
        UnwrittenIndexCatalogue.init();
        SlippageClientCapabilities.init();
        SlippageManager.init();
        
        // Because of the guard above, this message appears at most once per process.
        LOGGER.info("{} common init loaded.", MOD_NAME);
    }
}
