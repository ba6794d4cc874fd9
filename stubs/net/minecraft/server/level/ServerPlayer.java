// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import dev.architectury.event.events.common.PlayerEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;

/**
 * A player on the server: its connection (which prints the messages it is sent) and game mode.
 * teleportTo another level moves it between the levels' entity lists and fires Architectury's
 * PlayerEvent.CHANGE_DIMENSION.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_;

    private final PlayerAdvancements advancements = new PlayerAdvancements(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        // Starts at 0, 0, 0 with yaw 0; Minecraft starts at the level's shared spawn.
        super(level, new BlockPos(0, 0, 0), 0.0F, gameProfile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public PlayerAdvancements m_8960_() {
        return advancements;
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    // ---- messages ----

    @Override
    public void m_213846_(Component message) {
        m_240418_(message, false);
    }

    public void m_240418_(Component message, boolean overlay) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message, overlay));
    }

    public void m_5661_(Component message, boolean actionBar) {
        m_240418_(message, actionBar);
    }

    /**
     * Does nothing here; Minecraft sends the sound to the player's client.
     */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- teleport ----

    /**
     * Moves the player to the position in the level. Within one level it only moves; to another
     * level it leaves the old level's entity list, joins the new one, and CHANGE_DIMENSION fires.
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        ServerLevel current = m_284548_();
        if (level == current) {
            m_7678_(x, y, z, yRot, xRot);
            m_5616_(yRot);
            return;
        }
        ResourceKey<Level> from = current.m_46472_();
        current.removePlayerImmediately(this);
        setLevelForTeleport(level);
        m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
        level.addDuringTeleport(this);
        PlayerEvent.CHANGE_DIMENSION.invoker().change(this, from, level.m_46472_());
    }
}
