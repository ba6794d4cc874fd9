// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.IExtensionPoint;

/**
 * Config screens of mods, opened from the mods list.
 */
public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /**
     * Builds a mod's config screen from the game and the screen to return to.
     */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction)
            implements IExtensionPoint<ConfigScreenFactory> {
    }
}
