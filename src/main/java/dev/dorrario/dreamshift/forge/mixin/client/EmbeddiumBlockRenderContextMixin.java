/*
 * Hooks the return of the render context's model() and may swap the model chosen for the current
 * block position. Fracture suppression comes first, and when it changes the model, slit wrapping
 * is skipped. Otherwise, when any slits exist on the client, the original model may be wrapped
 * according to the slit direction at that position.
 */
package dev.dorrario.dreamshift.forge.mixin.client;

import dev.dorrario.dreamshift.client.render.FractureSuppressedBakedModel;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageCutout;
import dev.dorrario.dreamshift.client.slippage.SlitBakedModel;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the model resolved by the Sodium/Embeddium block render context with the
 * fracture-suppressed model or, where a slit is present, the slit-wrapped model.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderContext", remap = false)
public abstract class EmbeddiumBlockRenderContextMixin {
	@Shadow
	public abstract BlockPos pos();

	@Inject(
			method = "model",
			at = @At("RETURN"),
			cancellable = true,
			remap = false
	)
	private void dreamshift$wrapSlitModel(CallbackInfoReturnable<BakedModel> cir) {
		BlockPos pos = pos().m_7949_();
		BakedModel original = cir.getReturnValue();
		BakedModel fractureSuppressed = FractureSuppressedBakedModel.maybeSuppress(original, pos);
		// The reference comparison relies on maybeSuppress returning the same instance when it
		// changes nothing.
		if (fractureSuppressed != original) {
			cir.setReturnValue(fractureSuppressed);
			return;
		}

		// This cheap check skips the per-position slit lookup entirely while no slits are known.
		if (!ClientSlippageCutout.hasAnySlits()) {
			return;
		}

		Direction slit = ClientSlippageCutout.directionAt(pos);
		// Passing original here is equivalent to passing fractureSuppressed, because the two are
		// the same instance at this point.
		BakedModel wrapped = SlitBakedModel.maybeWrap(original, slit);
		if (wrapped != original) {
			cir.setReturnValue(wrapped);
		}
	}
}
