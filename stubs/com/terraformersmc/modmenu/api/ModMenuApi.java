// Stand-in for Mod Menu (com.terraformersmc.modmenu): only what Dreamshift uses.
package com.terraformersmc.modmenu.api;

/** The "modmenu" entrypoint: hands Mod Menu the factory of the mod's config screen. */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
