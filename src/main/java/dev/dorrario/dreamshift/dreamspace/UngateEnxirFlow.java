/*
 * Moves a dreamspace player from the_ungate to enxir when they touch a particular block. On each
 * server tick, tick walks the players and tickPlayer either advances the player's PendingDive from
 * PENDING_DIVES or records a new one on contact, and tryDive asks DreamspaceChainManager for the
 * transfer. The chain has a single step and no return policy is registered here. All hooks are set
 * only in init, and entries are pruned on quit, on server stop and after every tick.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionMaskManager;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.world.DreamspaceChainManager;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class UngateEnxirFlow {
    public static final ResourceLocation THE_UNGATE_ID = Dreamshift.id("the_ungate");
    public static final ResourceLocation ENXIR_ID = Dreamshift.id("enxir");
    /**
     * Passed with the player's bounds to derive contactBounds in isTouchingTransitionConcrete.
     */
    private static final double CONTACT_MARGIN = 0.05;
    /**
     * 20 * 35 = 700 ticks, 35 seconds at 20 ticks per second, after which a pending dive is
     * abandoned with a retry message.
     */
    private static final int PENDING_DIVE_TIMEOUT_TICKS = 20 * 35;
    /**
     * At most one entry per player UUID. It is added on contact and removed on a world change, a
     * timeout, a missing target, a quit, a server stop or a failed server lookup.
     */
    private static final Map<UUID, PendingDive> PENDING_DIVES = new HashMap<>();

    private UngateEnxirFlow() {}

    public static void init() {
        TickEvent.SERVER_POST.register(UngateEnxirFlow::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> PENDING_DIVES.remove(player.m_20148_()));
        LifecycleEvent.SERVER_STOPPING.register(server -> PENDING_DIVES.clear());
    }

    /**
     * Only THE_UNGATE_ID has a successor; any other id, or null, gives empty and so never starts a
     * dive.
     */
    static Optional<ResourceLocation> nextWorldAfter(ResourceLocation worldId) {
        return THE_UNGATE_ID.equals(worldId)
            ? Optional.of(ENXIR_ID)
            : Optional.empty();
    }

    private static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            tickPlayer(player, now);
        }
        // Removes entries for ids the server lookup returns null for, in case the quit hook did
        // not fire for them.
        PENDING_DIVES.keySet().removeIf(playerId -> server.m_6846_().m_11259_(playerId) == null);
    }

    private static void tickPlayer(ServerPlayer player, long now) {
        Optional<ResourceLocation> currentWorld = DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_());
        PendingDive pending = PENDING_DIVES.get(player.m_20148_());
        // A pending dive takes priority and skips the contact check, so repeated touching does not
        // restart the timer.
        if (pending != null) {
            // A pending dive only stays alive while the player remains in its source world.
            if (currentWorld.isEmpty() || !pending.sourceWorldId().equals(currentWorld.get())) {
                PENDING_DIVES.remove(player.m_20148_());
                return;
            }

            // Strict comparison: with startedGameTime 1000, the dive is kept at 1700 and dropped
            // at 1701.
            if (now - pending.startedGameTime() > PENDING_DIVE_TIMEOUT_TICKS) {
                PENDING_DIVES.remove(player.m_20148_());
                player.m_213846_(Component.m_237113_("Enxir would not open. Touch it again to retry."));
                return;
            }
            // Retries every tick while no transfer is under way, until one succeeds, the player
            // leaves the source world, or the timeout fires.
            if (!DreamshiftTransitionMaskManager.isTransferPending(player)) {
                tryDive(player, pending);
            }
            return;
        }

        // A new dive can start only for a dreamspace player in a world the registry recognises.
        if (!RealitySlipManager.isInDreamspace(player) || currentWorld.isEmpty()) {
            return;
        }

        Optional<ResourceLocation> targetWorld = nextWorldAfter(currentWorld.get());
        if (targetWorld.isEmpty() || !isTouchingTransitionConcrete(player)) {
            return;
        }

        // Stored before the first attempt, so a false result from diveIntoWorldGlitched is retried
        // by the pending branch on later ticks.
        PendingDive requested = new PendingDive(currentWorld.get(), targetWorld.get(), now);
        PENDING_DIVES.put(player.m_20148_(), requested);
        tryDive(player, requested);
    }

    private static void tryDive(ServerPlayer player, PendingDive pending) {
        // A missing target world is unrecoverable, so the entry is removed at once and only the
        // log records it; the player is not told.
        if (DreamspaceWorldManager.getWorld(player.m_20194_(), pending.targetWorldId()).isEmpty()) {
            PENDING_DIVES.remove(player.m_20148_());
            Dreamshift.LOGGER.error(
                "Dreamspace continuation from {} cannot find target world {}.",
                pending.sourceWorldId(),
                pending.targetWorldId()
            );
            return;
        }

        // Only success is logged. The entry stays until the player's world no longer equals
        // sourceWorldId.
        if (DreamspaceChainManager.diveIntoWorldGlitched(player, SlipReason.STRUCTURE_TRIGGER, pending.targetWorldId())) {
            Dreamshift.LOGGER.info(
                "Dreamspace continuation contact for {} started transfer from {} to {}.",
                player.m_36316_().getName(),
                pending.sourceWorldId(),
                pending.targetWorldId()
            );
        }
    }

    /**
     * Scans every block position between the corners of contactBounds in the player's own level.
     * It returns true at the first position holding Blocks.f_50505_ whose unit box passes the
     * m_82381_ test, and false if none does.
     */
    private static boolean isTouchingTransitionConcrete(ServerPlayer player) {
        AABB contactBounds = player.m_20191_().m_82400_(CONTACT_MARGIN);
        BlockPos minimum = BlockPos.m_274561_(contactBounds.f_82288_, contactBounds.f_82289_, contactBounds.f_82290_);
        BlockPos maximum = BlockPos.m_274561_(contactBounds.f_82291_, contactBounds.f_82292_, contactBounds.f_82293_);
        for (BlockPos cursor : BlockPos.m_121940_(minimum, maximum)) {
            if (player.m_284548_().m_8055_(cursor).m_60713_(Blocks.f_50505_)
                && contactBounds.m_82381_(new AABB(cursor))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the source world for the stay-in-world check and the start time for the 700-tick
     * timeout.
     */
    private record PendingDive(ResourceLocation sourceWorldId, ResourceLocation targetWorldId, long startedGameTime) {}
}
