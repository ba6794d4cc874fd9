/*
 * After the client finishes handling a vanilla time packet or game event packet, notifies the
 * dreamspace environment client so it acts after vanilla has applied that packet.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamspaceEnvironmentClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerEnvironmentMixin {
    @Inject(method = "handleSetTime", at = @At("TAIL"))
    private void dreamshift$restoreDreamspaceTime(ClientboundSetTimePacket packet, CallbackInfo ci) {
        DreamspaceEnvironmentClient.onVanillaEnvironmentPacket();
    }

    /**
     * Fires for every game event packet whatever its event type, since the packet is never
     * inspected.
     */
    @Inject(method = "handleGameEvent", at = @At("TAIL"))
    private void dreamshift$restoreDreamspaceWeather(ClientboundGameEventPacket packet, CallbackInfo ci) {
        DreamspaceEnvironmentClient.onVanillaEnvironmentPacket();
    }
}
