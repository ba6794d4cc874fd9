/*
 * Decides whether slippage slits use an overlay fallback, and reports one render capability flag
 * to the server. shouldRenderSlitOverlayFallback returns true only when the debug config flag is
 * on and neither slit mesh hook applies. It also needs one of the terrain or shader mods to be
 * loaded. sendCapabilitiesWhenReady sends a single boolean once the client is ready and the server
 * accepts the channel, and resetSentCapabilities re-arms it.
 */
package dev.dorrario.dreamshift.client.slippage;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.client.DreamshiftClientReady;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

public final class ClientSlippageRenderCompatibility {
   private static final String[] OPTIMIZED_TERRAIN_MOD_IDS = new String[]{"iris", "oculus", "sodium", "rubidium", "embeddium"};
   private static final String[] FORGE_SODIUM_FORK_IDS = new String[]{"rubidium", "embeddium"};
   private static boolean sentCapabilities;

   private ClientSlippageRenderCompatibility() {
   }

   public static boolean shouldSuppressSeamlessSlippagePortals() {
      return false;
   }

   /**
    * Example: flag on, non-Fabric with only "oculus" loaded gives no hook, then "oculus" is found,
    * so true; Fabric with "sodium" loaded gives false.
    */
   public static boolean shouldRenderSlitOverlayFallback() {
      DreamshiftConfig config = DreamshiftConfig.get();
      if (!config.debugSlippageForceOverlayFallback) {
         return false;
      } else if (fabricWithSodiumSlitMeshHook()) {
         return false;
      } else if (forgeWithEmbeddiumFamilySlitMeshHook()) {
         return false;
      } else {
         return isAnyLoaded(OPTIMIZED_TERRAIN_MOD_IDS);
      }
   }

   public static boolean fabricWithSodiumSlitMeshHook() {
      return Platform.isFabric() && Platform.isModLoaded("sodium");
   }

   /**
    * The fork ids also appear in the terrain list, but this check runs first, so on non-Fabric
    * they never cause the fallback.
    */
   public static boolean forgeWithEmbeddiumFamilySlitMeshHook() {
      return !Platform.isFabric() && isAnyLoaded(FORGE_SODIUM_FORK_IDS);
   }

   /**
    * Call repeatedly; nothing is sent until both conditions hold.
    */
   public static void sendCapabilitiesWhenReady() {
      if (!sentCapabilities && DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
         if (NetworkManager.canServerReceive(DreamshiftNetwork.SLIPPAGE_CLIENT_CAPABILITIES)) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            // The packet carries false, since shouldSuppressSeamlessSlippagePortals returns false.
            buf.writeBoolean(shouldSuppressSeamlessSlippagePortals());
            NetworkManager.sendToServer(DreamshiftNetwork.SLIPPAGE_CLIENT_CAPABILITIES, buf);
            // The flag is set only after a send, so an unready server gets a retry on a later
            // call.
            sentCapabilities = true;
         }
      }
   }

   public static void resetSentCapabilities() {
      sentCapabilities = false;
   }

   private static boolean isAnyLoaded(String[] modIds) {
      for (String modId : modIds) {
         if (Platform.isModLoaded(modId)) {
            return true;
         }
      }

      return false;
   }
}
