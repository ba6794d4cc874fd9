// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Custom payload channels. Receivers are kept per side and channel id. There is no client
 * connection in this stand-in, so packets sent to a player go nowhere.
 */
public final class NetworkManager {
    private static final Map<Side, Map<ResourceLocation, NetworkReceiver>> RECEIVERS = new ConcurrentHashMap<>();

    private NetworkManager() {
    }

    public static Side s2c() {
        return Side.S2C;
    }

    public static Side c2s() {
        return Side.C2S;
    }

    public static void registerReceiver(Side side, ResourceLocation id, NetworkReceiver receiver) {
        RECEIVERS.computeIfAbsent(side, ignored -> new ConcurrentHashMap<>()).put(id, receiver);
    }

    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        // No client is connected to a stand-in server: the payload is dropped.
    }

    public enum Side {
        S2C,
        C2S
    }

    @FunctionalInterface
    public interface NetworkReceiver {
        void receive(FriendlyByteBuf buf, PacketContext context);
    }

    /**
     * The receiving side of one packet: who sent it, and the game thread to run work on.
     */
    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);
    }
}
