// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * The player this client controls, in the client's level. Its game mode is set by the server;
 * messages shown to it go to the chat (or are printed as the action bar).
 */
public class LocalPlayer extends Player {
    public final ClientLevel f_108545_;
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.f_108545_ = level;
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public ClientPacketListener connection() {
        return connection;
    }

    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Shows a message: in the chat, or on the action bar (printed). */
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            System.out.println("[action bar] " + message.getString());
        } else if (minecraft.f_91065_ != null) {
            minecraft.f_91065_.m_93076_().addMessage(message);
        }
    }

    /** Closes the open container: back to the inventory menu and no screen. */
    public void m_6915_() {
        // No close packet is sent here; the game tells the server before switching menus.
        this.f_36096_ = this.f_36095_;
        minecraft.m_91152_(null);
    }
}
