/*
 * Takes over the in-game HUD on the Forge bus while Pe061Ui.active() is true. It draws
 * PocketHorizonHudRenderer's HUD, then the debug screen when the option flag is set and the
 * subtitle overlay, reaching both through the GuiAccessor mixin, and cancels the event so the
 * normal HUD is skipped. When the UI is inactive, the event passes through untouched.
 */
package dev.dorrario.dreamshift.forge.client;

import dev.dorrario.dreamshift.client.pockethorizon.Pe061Ui;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonHudRenderer;
import dev.dorrario.dreamshift.mixin.client.GuiAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dreamshift", value = Dist.CLIENT)
public final class PocketHorizonForgeHud {
    private PocketHorizonForgeHud() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        if (!Pe061Ui.active()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Gui gui = minecraft.f_91065_;
        PocketHorizonHudRenderer.render(
                event.getGuiGraphics(),
                minecraft,
                gui.m_93076_(),
                gui.m_93079_());
        GuiAccessor accessor = (GuiAccessor) gui;
        if (minecraft.f_91066_.f_92063_) {
            accessor.dreamshift$getDebugScreen().m_94056_(event.getGuiGraphics());
        }
        // Subtitles are drawn every time; the debug screen only when the option above holds.
        accessor.dreamshift$getSubtitleOverlay().m_280227_(event.getGuiGraphics());
        event.setCanceled(true);
    }
}
