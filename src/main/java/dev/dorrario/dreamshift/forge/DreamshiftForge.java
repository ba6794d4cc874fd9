/*
 * Mod loader entry for the "dreamshift" mod: it takes the mod event bus, registers it with
 * Architectury under the same id and hands it to the loot setup, registers the config screen only
 * on the client, then runs the shared Dreamshift.init and logs that loading finished.
 */
package dev.dorrario.dreamshift.forge;

import dev.architectury.platform.forge.EventBuses;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.forge.DreamshiftForgeLootInit;
import dev.dorrario.dreamshift.forge.client.DreamshiftForgeClient;

import java.io.Serializable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("dreamshift")
public final class DreamshiftForge {
    public DreamshiftForge() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        EventBuses.registerModEventBus("dreamshift", modBus);
        DreamshiftForgeLootInit.register(modBus);
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> (DistExecutor.SafeRunnable & Serializable) DreamshiftForgeClient::registerConfigScreen);
        Dreamshift.init();
        Dreamshift.LOGGER.info("{} Forge bootstrap loaded.", "Dreamshift");
    }
}
