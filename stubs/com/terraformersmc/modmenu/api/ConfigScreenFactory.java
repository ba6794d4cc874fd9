// Stand-in for Mod Menu (com.terraformersmc.modmenu): only what Dreamshift uses.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/** Builds a mod's config screen when the user opens it from Mod Menu. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
