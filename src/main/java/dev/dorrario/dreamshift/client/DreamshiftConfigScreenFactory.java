/*
 * Builds the AutoConfig settings screen for DreamshiftConfig, with parent as the screen it was
 * opened from.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.config.DreamshiftConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.client.gui.screens.Screen;

public final class DreamshiftConfigScreenFactory {
    private DreamshiftConfigScreenFactory() {
    }

    public static Screen create(Screen parent) {
        return AutoConfig.getConfigScreen(DreamshiftConfig.class, parent).get();
    }
}
