// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message; overlay = true shows it on the action bar. */
public record ClientboundSystemChatPacket(Component content, boolean overlay)
        implements Packet<ClientGamePacketListener> {
}
