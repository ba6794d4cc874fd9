// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.network;

import net.minecraftforge.eventbus.api.Event;

/**
 * A packet event of Forge's network channels.
 */
public class NetworkEvent extends Event {
    private NetworkEvent() {
    }

    /**
     * The handling context of one received packet.
     */
    public static class Context {
        private boolean packetHandled;

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
