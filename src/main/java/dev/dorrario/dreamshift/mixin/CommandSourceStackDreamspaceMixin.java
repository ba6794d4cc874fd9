/*
 * Silences output sent through a command source stack when its source is a command block and its
 * level is a dreamspace dimension. System messages, success reports and failure reports all go to
 * one shared check, which cancels the call at its head so the original sending code never runs.
 * This covers output routed through the stack, alongside the block-level hooks in
 * BaseCommandBlockDystopianStudioMixin.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.world.DreamspaceDimensions;

import java.util.function.Supplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseCommandBlock;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CommandSourceStack.class)
public abstract class CommandSourceStackDreamspaceMixin {
    @Shadow
    @Final
    private CommandSource f_81288_;

    @Shadow
    @Final
    private ServerLevel f_81290_;

    @Inject(method = "sendSystemMessage", at = @At("HEAD"), cancellable = true)
    private void dreamshift$filterCommandBlockSystemMessage(Component message, CallbackInfo ci) {
        this.dreamshift$filterDreamspaceCommandBlockOutput(ci);
    }

    @Inject(method = "sendSuccess", at = @At("HEAD"), cancellable = true)
    private void dreamshift$filterCommandBlockSuccess(Supplier<Component> message, boolean allowLogging, CallbackInfo ci) {
        this.dreamshift$filterDreamspaceCommandBlockOutput(ci);
    }

    @Inject(method = "sendFailure", at = @At("HEAD"), cancellable = true)
    private void dreamshift$filterCommandBlockFailure(Component message, CallbackInfo ci) {
        this.dreamshift$filterDreamspaceCommandBlockOutput(ci);
    }

    private void dreamshift$filterDreamspaceCommandBlockOutput(CallbackInfo ci) {
        // Both conditions must hold. Commands run by players inside dreamspace still get feedback,
        // and so do command blocks outside dreamspace.
        if (this.f_81288_ instanceof BaseCommandBlock && DreamspaceDimensions.isDreamspaceDimension(this.f_81290_.m_46472_())) {
            ci.cancel();
        }
    }
}
