// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection. Nothing goes over a network: sent packets are kept in order, and a
 * system message (chat or action bar) is printed to stdout as "[to name] text".
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private String actionBar = "";

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        synchronized (sent) {
            sent.add(packet);
        }
        if (packet instanceof ClientboundSystemChatPacket chat) {
            String text = chat.content().getString();
            // The action bar is resent every tick while it shows: only a change is printed.
            if (chat.overlay() && text.equals(actionBar)) {
                return;
            }
            if (chat.overlay()) {
                actionBar = text;
            }
            System.out.println("[to " + f_9743_.m_36316_().getName() + "] " + (chat.overlay() ? "(action bar) " : "") + text);
        }
    }

    /** Stand-in: every packet sent so far, oldest first. */
    public List<Packet<?>> sentPackets() {
        synchronized (sent) {
            return Collections.unmodifiableList(new ArrayList<>(sent));
        }
    }
}
