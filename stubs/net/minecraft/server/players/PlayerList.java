// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import dev.architectury.event.events.common.PlayerEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The players on the server. placeNewPlayer puts a player into its level and fires
 * PlayerEvent.PLAYER_JOIN; remove fires PlayerEvent.PLAYER_QUIT and takes it out of its level.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> playersByUuid = new LinkedHashMap<>();
    /**
     * Ops live only in memory, without the permission levels and saved list the game keeps.
     */
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public synchronized List<ServerPlayer> m_11314_() {
        return new ArrayList<>(playersByUuid.values());
    }

    public synchronized ServerPlayer m_11259_(UUID uuid) {
        return playersByUuid.get(uuid);
    }

    public synchronized int m_11309_() {
        return playersByUuid.size();
    }

    /**
     * Takes no network connection, unlike the game's method, and sends nothing to clients; it only
     * records the player, its profile and level, then fires the join event.
     */
    public void placeNewPlayer(ServerPlayer player) {
        synchronized (this) {
            playersByUuid.put(player.m_20148_(), player);
        }
        server.m_129927_().add(player.m_36316_());
        player.m_284548_().addNewPlayer(player);
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
    }

    public void remove(ServerPlayer player) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        player.m_284548_().removePlayerImmediately(player);
        synchronized (this) {
            playersByUuid.remove(player.m_20148_());
        }
    }

    public void removeAll() {
        for (ServerPlayer player : m_11314_()) {
            remove(player);
        }
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }
}
