// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/** The client's connection to the server. Packets sent are recorded (and printed), not encoded. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;

    public void m_104955_(Packet<?> packet) {
        if (!connected) {
            return;
        }
        sent.add(packet);
        System.out.println("[client -> server] " + packet.getClass().getSimpleName());
    }

    /** The packets sent so far, in order. */
    public List<Packet<?>> sentPackets() {
        return List.copyOf(sent);
    }

    public void disconnect() {
        connected = false;
    }
}
