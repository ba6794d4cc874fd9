/*
 * Keeps Immersive Portals' GlobalPortalUpdate decoding from failing on dimension IDs the local
 * record cannot resolve. The constructor's world-ID read is redirected to read the raw int and
 * look it up with getDimFromIntOptional. On a miss, the instance is flagged, the ID is stored, and
 * a fixed placeholder key is returned so construction can finish. When handle later runs on that
 * same instance, a flagged update is marked handled, logged and answered with true at the head, so
 * the original handling never sees the placeholder.
 */
package dev.dorrario.dreamshift.forge.mixin.client;

import dev.dorrario.dreamshift.Dreamshift;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.q_misc_util.dimension.DimensionIdRecord;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.platform_specific.forge.networking.GlobalPortalUpdate", remap = false)
public abstract class ImmersivePortalsGlobalPortalGuardMixin {
	/**
	 * Per-packet state: it is set only while the constructor reads the ID and is read in handle.
	 */
	@Unique
	private boolean dreamshift$dropUnknownDimensionUpdate;

	@Unique
	private int dreamshift$missingDimensionId;

	/**
	 * Reads the world ID without failing on IDs the local dimension record does not know; such an
	 * update is flagged and then dropped in {@code handle}.
	 */
	@Redirect(
			method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V",
			at = @At(value = "INVOKE", target = "Lqouteall/q_misc_util/dimension/DimId;readWorldId(Lnet/minecraft/network/FriendlyByteBuf;Z)Lnet/minecraft/resources/ResourceKey;"),
			remap = false
	)
	private ResourceKey<Level> dreamshift$readWorldIdOrGuard(FriendlyByteBuf buf, boolean clientSide) {
		// The original readWorldId is not called, so this line must consume the int world ID from
		// the buffer itself.
		int intId = buf.readInt();
		DimensionIdRecord record = clientSide ? DimensionIdRecord.clientRecord : DimensionIdRecord.serverRecord;
		// A missing record is treated the same way as an unknown ID.
		ResourceKey<Level> dimension = record == null ? null : record.getDimFromIntOptional(intId);
		if (dimension != null) {
			return dimension;
		}

		this.dreamshift$dropUnknownDimensionUpdate = true;
		this.dreamshift$missingDimensionId = intId;
		// Placeholder dimension; handle() below drops the flagged update.
		return Level.f_46428_;
	}

	@Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
	private void dreamshift$dropGuardedUpdate(Supplier<NetworkEvent.Context> supplier, CallbackInfoReturnable<Boolean> cir) {
		if (!this.dreamshift$dropUnknownDimensionUpdate) {
			return;
		}

		NetworkEvent.Context context = supplier.get();
		// Marking the packet handled and returning true reports it as consumed without running the
		// original body.
		context.setPacketHandled(true);
		Dreamshift.LOGGER.warn(
				"Ignored an out-of-order Immersive Portals GlobalPortalUpdate for unknown dimension ID {}.",
				this.dreamshift$missingDimensionId
		);
		cir.setReturnValue(true);
	}
}
