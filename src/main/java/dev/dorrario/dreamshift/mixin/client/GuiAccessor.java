/*
 * Exposes the Gui's private debug screen overlay and subtitle overlay so client code can reach the
 * exact instances the Gui holds.
 */
package dev.dorrario.dreamshift.mixin.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.SubtitleOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Gui.class)
public interface GuiAccessor {
    @Accessor("debugScreen")
    DebugScreenOverlay dreamshift$getDebugScreen();

    @Accessor("subtitleOverlay")
    SubtitleOverlay dreamshift$getSubtitleOverlay();
}
