/*
 * Sends a dreamspace player from opacitic_lunic to opacitic_fruin once their block position lies
 * inside a fixed box of coordinates. On each server tick, tick walks the players, tickPlayer keeps
 * or starts a PendingDive in PENDING_DIVES, and tryDive asks DreamspaceChainManager for the
 * transfer. The chain has a single step, so nextWorldAfter yields empty for every other world, and
 * no return policy is registered here.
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

public final class OpaciticLunicFruinFlow {
    public static final ResourceLocation OPACITIC_LUNIC_ID = Dreamshift.id("opacitic_lunic");
    public static final ResourceLocation OPACITIC_FRUIN_ID = Dreamshift.id("opacitic_fruin");
    /**
     * Both corners are inclusive, so the box covers x -13..-11, y 182..185 and z -49..-45. That is
     * 3 * 4 * 5 = 60 block positions.
     */
    static final BlockPos TRIGGER_MIN = new BlockPos(-13, 182, -49);
    static final BlockPos TRIGGER_MAX = new BlockPos(-11, 185, -45);
    /**
     * 700 ticks, or 35 seconds at 20 ticks per second, before an unfinished dive is abandoned.
     */
    private static final int PENDING_DIVE_TIMEOUT_TICKS = 20 * 35;
    /**
     * At most one entry per player UUID. It is cleared on a world change, a timeout, a missing
     * target, a quit, a server stop, or when the server lookup fails.
     */
    private static final Map<UUID, PendingDive> PENDING_DIVES = new HashMap<>();

    private OpaciticLunicFruinFlow() {}

    public static void init() {
        TickEvent.SERVER_POST.register(OpaciticLunicFruinFlow::tick);
        PlayerEvent.PLAYER_QUIT.register(player -> PENDING_DIVES.remove(player.m_20148_()));
        LifecycleEvent.SERVER_STOPPING.register(server -> PENDING_DIVES.clear());
    }

    static Optional<ResourceLocation> nextWorldAfter(ResourceLocation worldId) {
        return OPACITIC_LUNIC_ID.equals(worldId)
            ? Optional.of(OPACITIC_FRUIN_ID)
            : Optional.empty();
    }

    /**
     * Each axis is checked inclusively against both corners. For example, (-12, 183, -47) is
     * inside, while (-10, 183, -47) fails because x is above -11. This assumes each TRIGGER_MIN
     * coordinate is not above its TRIGGER_MAX counterpart; otherwise no position passes.
     */
    static boolean isInsideTriggerRegion(BlockPos pos) {
        return pos.m_123341_() >= TRIGGER_MIN.m_123341_() && pos.m_123341_() <= TRIGGER_MAX.m_123341_()
            && pos.m_123342_() >= TRIGGER_MIN.m_123342_() && pos.m_123342_() <= TRIGGER_MAX.m_123342_()
            && pos.m_123343_() >= TRIGGER_MIN.m_123343_() && pos.m_123343_() <= TRIGGER_MAX.m_123343_();
    }

    private static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            tickPlayer(player, now);
        }
        // Drops entries whose id the server lookup no longer resolves, covering anything the quit
        // hook missed.
        PENDING_DIVES.keySet().removeIf(playerId -> server.m_6846_().m_11259_(playerId) == null);
    }

    private static void tickPlayer(ServerPlayer player, long now) {
        Optional<ResourceLocation> currentWorld = DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_());
        PendingDive pending = PENDING_DIVES.get(player.m_20148_());
        // While a dive is pending, the region is not tested again, so staying inside does not
        // reset the timer.
        if (pending != null) {
            // A pending dive only stays alive while the player remains in its source world.
            if (currentWorld.isEmpty() || !pending.sourceWorldId().equals(currentWorld.get())) {
                PENDING_DIVES.remove(player.m_20148_());
                return;
            }

            // Strict comparison: started at 1000, the dive is still alive at 1700 and expires at
            // 1701.
            if (now - pending.startedGameTime() > PENDING_DIVE_TIMEOUT_TICKS) {
                PENDING_DIVES.remove(player.m_20148_());
                player.m_213846_(Component.m_237113_("Opacitic Fruin would not open. Enter the region again to retry."));
                return;
            }
            // Re-attempts every tick until a transfer is under way, the player leaves the source
            // world, or the timeout ends it.
            if (!DreamshiftTransitionMaskManager.isTransferPending(player)) {
                tryDive(player, pending);
            }
            return;
        }

        if (!RealitySlipManager.isInDreamspace(player) || currentWorld.isEmpty()) {
            return;
        }

        Optional<ResourceLocation> targetWorld = nextWorldAfter(currentWorld.get());
        // A single BlockPos from the player is tested, not their bounds, so only that one position
        // has to fall inside the box.
        if (targetWorld.isEmpty() || !isInsideTriggerRegion(player.m_20183_())) {
            return;
        }

        PendingDive requested = new PendingDive(currentWorld.get(), targetWorld.get(), now);
        // Recorded before the attempt, so a false result from diveIntoWorldGlitched is retried on
        // later ticks.
        PENDING_DIVES.put(player.m_20148_(), requested);
        tryDive(player, requested);
    }

    private static void tryDive(ServerPlayer player, PendingDive pending) {
        // A missing target world is not retried. The entry is dropped at once and only the log
        // reports it.
        if (DreamspaceWorldManager.getWorld(player.m_20194_(), pending.targetWorldId()).isEmpty()) {
            PENDING_DIVES.remove(player.m_20148_());
            Dreamshift.LOGGER.error(
                "Dreamspace continuation from {} cannot find target world {}.",
                pending.sourceWorldId(),
                pending.targetWorldId()
            );
            return;
        }

        // Only a true result is logged; the entry is cleared later, once the player's world
        // differs from sourceWorldId.
        if (DreamspaceChainManager.diveIntoWorldGlitched(player, SlipReason.STRUCTURE_TRIGGER, pending.targetWorldId())) {
            Dreamshift.LOGGER.info(
                "Dreamspace continuation region for {} started transfer from {} to {}.",
                player.m_36316_().getName(),
                pending.sourceWorldId(),
                pending.targetWorldId()
            );
        }
    }

    /**
     * Stores the source world for the stay-in-world check and the start time that the timeout is
     * measured from.
     */
    private record PendingDive(ResourceLocation sourceWorldId, ResourceLocation targetWorldId, long startedGameTime) {}
}
