/*
 * Fabric entry point: runs the shared Dreamshift.init() and then logs that the Fabric bootstrap
 * has loaded.
 */
package dev.dorrario.dreamshift.fabric;

import dev.dorrario.dreamshift.Dreamshift;

import net.fabricmc.api.ModInitializer;

public final class DreamshiftFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Dreamshift.init();
        Dreamshift.LOGGER.info("{} Fabric bootstrap loaded.", "Dreamshift");
    }
}
