// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.networking;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Custom payload channels. Receivers are kept per side and channel id; each delivery gets its own
 * copy of the payload.
 * <p>Server to client: a payload reaches the client receiver only when this game is the client
 * (it runs the server in-process) and plays as the addressed player; on a dedicated server it goes
 * nowhere. Its work is queued on the client for its next tick, and the context's player is the
 * client's.
 * <p>Client to server: a payload reaches the receiver of the running server (the one that fired
 * SERVER_STARTING) as sent by the server player with the client player's id; its work is queued
 * on the server for the next tick.
 */
public final class NetworkManager {
    private static final Map<Side, Map<ResourceLocation, NetworkReceiver>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile MinecraftServer server;

    static {
        LifecycleEvent.SERVER_STARTING.register(started -> server = started);
        LifecycleEvent.SERVER_STOPPED.register(stopped -> {
            if (server == stopped) {
                server = null;
            }
        });
    }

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

    /**
     * Unlike Architectury, which sends this over the network, the stub calls the client receiver
     * in-process, so on a dedicated server nothing arrives.
     */
    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        NetworkReceiver receiver = receiver(Side.S2C, id);
        if (receiver == null || Platform.getEnvironment() != Env.CLIENT) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        if (local != null && !local.m_20148_().equals(player.m_20148_())) {
            return;
        }
        receiver.receive(copy(buf), new Context(local, minecraft::execute));
    }

    /**
     * True when the server this client plays on has a receiver for the channel.
     */
    public static boolean canServerReceive(ResourceLocation id) {
        return server != null && receiver(Side.C2S, id) != null;
    }

    /**
     * Architectury sends this as a packet; here the in-process server's receiver is called
     * directly, and nothing happens when this game runs no server.
     */
    public static void sendToServer(ResourceLocation id, FriendlyByteBuf buf) {
        MinecraftServer running = server;
        NetworkReceiver receiver = receiver(Side.C2S, id);
        if (running == null || receiver == null) {
            return;
        }
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        ServerPlayer sender = local == null ? null : running.m_6846_().m_11259_(local.m_20148_());
        if (sender == null) {
            return;
        }
        receiver.receive(copy(buf), new Context(sender, running));
    }

    private static NetworkReceiver receiver(Side side, ResourceLocation id) {
        Map<ResourceLocation, NetworkReceiver> receivers = RECEIVERS.get(side);
        return receivers == null ? null : receivers.get(id);
    }

    private static FriendlyByteBuf copy(FriendlyByteBuf buf) {
        return new FriendlyByteBuf(buf.copy());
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

    private record Context(Player player, Executor executor) implements PacketContext {
        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public void queue(Runnable runnable) {
            executor.execute(runnable);
        }
    }
}
