// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The profiles of players seen by this server, by UUID (in memory only).
 */
public class GameProfileCache {
    private final Map<UUID, GameProfile> profilesByUuid = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        profilesByUuid.put(profile.getId(), profile);
    }

    public Optional<GameProfile> m_11002_(UUID uuid) {
        return Optional.ofNullable(profilesByUuid.get(uuid));
    }
}
