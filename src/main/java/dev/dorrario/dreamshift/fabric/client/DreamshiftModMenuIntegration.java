/*
 * Gives Mod Menu a config screen factory as a method reference to
 * DreamshiftConfigScreenFactory.create, so the Dreamshift config screen is built there.
 */
package dev.dorrario.dreamshift.fabric.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.dorrario.dreamshift.client.DreamshiftConfigScreenFactory;

public final class DreamshiftModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return DreamshiftConfigScreenFactory::create;
    }
}
