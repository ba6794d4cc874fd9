/*
 * Hooks the return of Sodium's BlockRenderContext.model() so the model it picked can be swapped
 * before rendering. The model goes first to FractureSuppressedBakedModel.maybeSuppress, and a
 * different result is used at once. Otherwise, if any slits exist, the slit direction at the
 * block's position goes to SlitBakedModel.maybeWrap, and the model is replaced only when a
 * different object comes back. Two static flags let each diagnostic message log once.
 */
package dev.dorrario.dreamshift.fabric.mixin.sodium;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.client.render.FractureSuppressedBakedModel;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageCutout;
import dev.dorrario.dreamshift.client.slippage.SlitBakedModel;

import me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlockRenderContext.class, remap = false)
public abstract class BlockRenderContextSlitMixin {

    /**
     * Static, so shared by every BlockRenderContext instance: the message logs once per class
     * load, not once per context.
     */
    @Unique private static volatile boolean dreamshift$loggedFirstInvocation = false;
    @Unique private static volatile boolean dreamshift$loggedSuccessfulWrap = false;

    /**
     * Injecting at RETURN with cancellable set lets the handler read Sodium's chosen model and
     * replace it through setReturnValue.
     */
    @Inject(method = "model", at = @At("RETURN"), cancellable = true, remap = false)
    private void dreamshift$wrapSlitModel(CallbackInfoReturnable<BakedModel> cir) {
        BlockRenderContext self = (BlockRenderContext) (Object) this;
        BakedModel original = cir.getReturnValue();

        // Fracture suppression takes precedence over slit wrapping.
        BakedModel fractureSuppressed = FractureSuppressedBakedModel.maybeSuppress(original, self.pos().m_7949_());
        // An identity check: maybeSuppress signals no change by returning the same instance.
        if (fractureSuppressed != original) {
            cir.setReturnValue(fractureSuppressed);
            return;
        }

        // An early exit that skips the per-position lookup when no slits exist.
        if (!ClientSlippageCutout.hasAnySlits()) {
            return;
        }

        Direction slit = ClientSlippageCutout.directionAt(self.pos().m_7949_());
        // Logged before wrapping, so it fires even when the lookup leads to no wrap.
        dreamshift$logFirstInvocationOnce(self.pos().m_7949_(), slit);
        BakedModel wrapped = SlitBakedModel.maybeWrap(original, slit);
        // An unchanged model leaves the return value as is and skips the success log.
        if (wrapped == original) {
            return;
        }

        dreamshift$logSuccessfulWrapOnce(self.pos().m_7949_(), slit);
        cir.setReturnValue(wrapped);
    }

    @Unique
    private static void dreamshift$logFirstInvocationOnce(BlockPos pos, Direction slit) {
        if (dreamshift$loggedFirstInvocation) return;
        dreamshift$loggedFirstInvocation = true;
        Dreamshift.LOGGER.info(
                "Dreamshift Sodium BlockRenderContext.model() slit hook first invocation; pos {} slit {}",
                pos, slit);
    }

    @Unique
    private static void dreamshift$logSuccessfulWrapOnce(BlockPos pos, Direction slit) {
        if (dreamshift$loggedSuccessfulWrap) return;
        dreamshift$loggedSuccessfulWrap = true;
        Dreamshift.LOGGER.info(
                "Dreamshift applied Sodium slippage slit model via BlockRenderContext.model() at {} on face {}.",
                pos, slit);
    }
}
