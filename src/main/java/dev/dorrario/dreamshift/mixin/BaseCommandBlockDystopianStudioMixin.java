/*
 * Adjusts how command blocks run and report output in dreamspace worlds. For the dystopic_upbring
 * world, the HEAD hook on performCommand records the block that the froglight command targets and
 * that block's current state. The RETURN hook then hands that pair to DystopicUpbringEncounterFlow
 * and clears it, so the two instance fields carry data only across one call. The server's
 * command-block setting is overridden so blocks in the dystopian_studio and dystopic_upbring
 * worlds run even when it is off. Every output path is silenced for command blocks in any
 * dreamspace dimension.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.encounter.DystopicUpbringEncounterFlow;
import dev.dorrario.dreamshift.dreamspace.encounter.DystopicUpbringFroglightCommand;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BaseCommandBlock.class)
public abstract class BaseCommandBlockDystopianStudioMixin {
    /**
     * Froglight target captured at the head of performCommand for the matching RETURN hook; null
     * when the current command names none.
     */
    @Unique
    private BlockPos dreamshift$froglightTarget;

    /**
     * State of the target block before the command ran, passed to the encounter flow together with
     * the target.
     */
    @Unique
    private BlockState dreamshift$froglightStateBefore;

    @Shadow
    public abstract ServerLevel m_5991_();

    @Shadow
    public abstract String m_45438_();

    @Inject(method = "performCommand", at = @At("HEAD"))
    private void dreamshift$captureFroglightTarget(Level commandLevel, CallbackInfoReturnable<Boolean> cir) {
        // Both fields are reset first, so values left by an earlier call whose RETURN hook never
        // ran are not reused.
        this.dreamshift$froglightTarget = null;
        this.dreamshift$froglightStateBefore = null;

        ServerLevel level = this.m_5991_();
        // Only command blocks in a loaded dystopic_upbring world are tracked; elsewhere both
        // fields stay null and the RETURN hook does nothing.
        if (level == null || !this.dreamshift$isDystopicUpbring()) {
            return;
        }

        // The stored command text is parsed for a froglight target; any command the parser does
        // not match yields null and nothing is recorded.
        BlockPos target = DystopicUpbringFroglightCommand.target(this.m_45438_());
        if (target == null) {
            return;
        }
        this.dreamshift$froglightTarget = target;
        // Read here because the HEAD injection runs before the original body, so this is the state
        // before the command can change it.
        this.dreamshift$froglightStateBefore = level.m_8055_(target);
    }

    @Inject(method = "performCommand", at = @At("RETURN"))
    private void dreamshift$playFroglightImpact(Level commandLevel, CallbackInfoReturnable<Boolean> cir) {
        BlockPos target = this.dreamshift$froglightTarget;
        BlockState before = this.dreamshift$froglightStateBefore;
        // The fields are cleared before the callback runs, so they are already empty if the
        // callback throws or if performCommand is called again.
        this.dreamshift$froglightTarget = null;
        this.dreamshift$froglightStateBefore = null;

        ServerLevel level = this.m_5991_();
        // Both values are set together at HEAD, so either one being null means nothing was
        // captured for this call.
        if (target != null && before != null && level != null) {
            DystopicUpbringEncounterFlow.onCommandBlockTargetChanged(level, target, before);
        }
    }

    @Redirect(
            method = "performCommand",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;isCommandBlockEnabled()Z")
    )
    private boolean dreamshift$allowAuthoredDreamspaceCommandBlocks(MinecraftServer server) {
        // Stands in for the server's command-block setting during performCommand. For example,
        // with the setting false in the dystopian_studio world the result is false || true ||
        // false = true, so the command still runs.
        return server.m_6993_() || this.dreamshift$isDystopianStudio() || this.dreamshift$isDystopicUpbring();
    }

    @Inject(method = "sendSystemMessage", at = @At("HEAD"), cancellable = true)
    private void dreamshift$suppressStoredOutput(Component message, CallbackInfo ci) {
        if (this.dreamshift$suppressesCommandBlockOutput()) {
            ci.cancel();
        }
    }

    @Inject(method = "acceptsSuccess", at = @At("HEAD"), cancellable = true)
    private void dreamshift$suppressSuccessFeedback(CallbackInfoReturnable<Boolean> cir) {
        if (this.dreamshift$suppressesCommandBlockOutput()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "acceptsFailure", at = @At("HEAD"), cancellable = true)
    private void dreamshift$suppressFailureFeedback(CallbackInfoReturnable<Boolean> cir) {
        if (this.dreamshift$suppressesCommandBlockOutput()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "shouldInformAdmins", at = @At("HEAD"), cancellable = true)
    private void dreamshift$suppressAdminFeedback(CallbackInfoReturnable<Boolean> cir) {
        if (this.dreamshift$suppressesCommandBlockOutput()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * True in any dreamspace dimension, not only the two authored worlds, so the four output hooks
     * above silence command blocks across all dreamspace levels.
     */
    private boolean dreamshift$suppressesCommandBlockOutput() {
        ServerLevel level = this.m_5991_();
        return level != null && DreamspaceDimensions.isDreamspaceDimension(level.m_46472_());
    }

    /**
     * Looks up the loaded dreamspace world for this level's dimension key and compares its id; a
     * dimension with no loaded world gives an empty result and therefore false.
     */
    private boolean dreamshift$isDystopianStudio() {
        ServerLevel level = this.m_5991_();
        return level != null
                && DreamspaceWorldManager.getLoadedWorld(level.m_7654_(), level.m_46472_())
                .map(world -> world.id().equals(Dreamshift.id("dystopian_studio")))
                .orElse(false);
    }

    @Unique
    private boolean dreamshift$isDystopicUpbring() {
        ServerLevel level = this.m_5991_();
        return level != null
                && DreamspaceWorldManager.getLoadedWorld(level.m_7654_(), level.m_46472_())
                .map(world -> world.id().equals(Dreamshift.id("dystopic_upbring")))
                .orElse(false);
    }
}
