/*
 * Replaces the whole in-game HUD render with a pocket horizon HUD while Pe061Ui reports active.
 * The head injection draws the custom HUD from the shadowed client, chat and int fields. It then
 * draws the debug overlay, only when the options flag is set, and the subtitles itself. Finally it
 * cancels, so none of the normal Gui.render body runs.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.pockethorizon.Pe061Ui;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonHudRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.SubtitleOverlay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class PocketHorizonGuiMixin {
    @Shadow
    @Final
    protected Minecraft f_92986_;

    @Shadow
    @Final
    protected ChatComponent f_92988_;

    @Shadow
    @Final
    protected DebugScreenOverlay f_92995_;

    @Shadow
    @Final
    protected SubtitleOverlay f_92996_;

    /**
     * Shadowed int field forwarded unchanged to the HUD renderer.
     */
    @Shadow
    protected int f_92989_;

    @Inject(
            method = "render",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void dreamshift$renderPocketHorizonHud(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        if (!Pe061Ui.active()) {
            return;
        }

        PocketHorizonHudRenderer.render(graphics, this.f_92986_, this.f_92988_, this.f_92989_);
        // The debug overlay and subtitles have to be drawn here because ci.cancel() below skips
        // the vanilla code that would otherwise render them.
        if (this.f_92986_.f_91066_.f_92063_) {
            this.f_92995_.m_94056_(graphics);
        }
        this.f_92996_.m_280227_(graphics);
        ci.cancel();
    }
}
