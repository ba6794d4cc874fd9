/*
 * Before launch, adds an extra mixin configuration only when sodium, embeddium or rubidium is
 * loaded, and skips it otherwise.
 */
package dev.dorrario.dreamshift.fabric;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.spongepowered.asm.mixin.Mixins;

public final class DreamshiftPreLaunch implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        FabricLoader loader = FabricLoader.getInstance();
        if (loader.isModLoaded("sodium") || loader.isModLoaded("embeddium") || loader.isModLoaded("rubidium")) {
            Mixins.addConfiguration("dreamshift-sodium.mixins.json");
        }
    }
}
