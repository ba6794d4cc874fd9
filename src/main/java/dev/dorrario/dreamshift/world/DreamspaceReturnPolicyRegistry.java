/*
 * Resolves the return policy for a player's current dreamspace, preferring an explicitly
 * registered policy and otherwise deriving one from the world's encounters and the session's entry
 * kind. The dreamspace id comes from the current dimension, then the session's world id, then the
 * raw dimension location.
 */
package dev.dorrario.dreamshift.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Maps dreamspaces to return-handling policies. Unscripted worlds use the random
 * safety timer; worlds with encounters are treated as scripted.
 */
public final class DreamspaceReturnPolicyRegistry {
    /**
     * Keyed by dreamspace world id; registering the same id again replaces the earlier policy.
     */
    private static final Map<ResourceLocation, DreamspaceReturnPolicy> POLICIES = new HashMap<>();

    private DreamspaceReturnPolicyRegistry() {
    }

    /**
     * Unscripted policies are rejected, so unscripted worlds always rely on the derived default.
     */
    public static void register(ResourceLocation dreamspaceId, DreamspaceReturnPolicy policy) {
        if (!policy.isScripted()) {
            throw new IllegalArgumentException("Custom dreamspace return policies must be scripted");
        }
        POLICIES.put(dreamspaceId, policy);
    }

    public static void unregister(ResourceLocation dreamspaceId) {
        POLICIES.remove(dreamspaceId);
    }

    public static DreamspaceReturnPolicy resolve(ServerPlayer player) {
        Optional<DreamspaceSessionManager.DreamspaceSession> session = DreamspaceSessionManager.sessionForPlayer(player.m_20148_());
        Optional<ResourceLocation> dimensionWorld = DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_());
        // Priority: DreamspaceRegistry's mapping of the dimension, then the session's world id,
        // then the dimension's own location, so a player in an unmapped dimension with an active
        // session resolves to the session's world.
        ResourceLocation dreamspaceId = dimensionWorld
            .or(() -> session.map(DreamspaceSessionManager.DreamspaceSession::worldId))
            .orElseGet(() -> player.m_284548_().m_46472_().m_135782_());
        DreamspaceReturnPolicy registered = POLICIES.get(dreamspaceId);
        if (registered != null) {
            return registered;
        }
        // When the id names no known world, the loaded world for the current dimension is tried
        // instead.
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(player.m_20194_(), dreamspaceId);
        if (world.isEmpty()) {
            world = DreamspaceWorldManager.getLoadedWorld(player.m_20194_(), player.m_284548_().m_46472_());
        }
        // Any encounter makes a world scripted; a world that cannot be found counts as unscripted.
        boolean scriptedWorld = world.map(value -> !value.encounters().isEmpty()).orElse(false);
        boolean slippageEntry = session.map(value -> value.entryKind() == DreamspaceSessionManager.DreamspaceEntryKind.SLIPPAGE)
            .orElse(false);
        return resolvePolicy(registered, scriptedWorld, slippageEntry);
    }

    /**
     * Precedence is registered, scripted world, slippage entry, unscripted: a slippage entry into
     * a world with encounters gets SCRIPTED, not SLIPPAGE_PORTAL. resolve always passes null for
     * registered, having returned earlier when one exists.
     */
    static DreamspaceReturnPolicy resolvePolicy(
        DreamspaceReturnPolicy registered,
        boolean scriptedWorld,
        boolean slippageEntry
    ) {
        if (registered != null) {
            return registered;
        }
        if (scriptedWorld) {
            return DreamspaceReturnPolicy.scripted();
        }
        if (slippageEntry) {
            return DreamspaceReturnPolicy.slippagePortal();
        }
        return DreamspaceReturnPolicy.unscripted();
    }
}
