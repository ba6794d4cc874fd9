// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTimePacket implements Packet<ClientGamePacketListener> {
    private final long gameTime;
    private final long dayTime;

    /** A false daylight cycle sends the day time negated, which stops the client's clock. */
    public ClientboundSetTimePacket(long gameTime, long dayTime, boolean daylightCycle) {
        this.gameTime = gameTime;
        long time = dayTime;
        if (!daylightCycle) {
            time = -time;
            if (time == 0L) {
                time = -1L;
            }
        }
        this.dayTime = time;
    }

    @Override
    public String toString() {
        return "ClientboundSetTimePacket[gameTime=" + gameTime + ", dayTime=" + dayTime + "]";
    }
}
