// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A game state change (weather here) with its parameter. */
public class ClientboundGameEventPacket implements Packet<ClientGamePacketListener> {
    /** Rain starts. */
    public static final Type f_132154_ = new Type(1, "start_raining");
    /** Rain stops. */
    public static final Type f_132155_ = new Type(2, "stop_raining");
    /** Rain level change (parameter 0..1). */
    public static final Type f_132160_ = new Type(7, "rain_level_change");
    /** Thunder level change (parameter 0..1). */
    public static final Type f_132161_ = new Type(8, "thunder_level_change");

    private final Type event;
    private final float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    @Override
    public String toString() {
        return "ClientboundGameEventPacket[" + event + ", " + param + "]";
    }

    public static class Type {
        private final int id;
        private final String name;

        public Type(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name + "(" + id + ")";
        }
    }
}
