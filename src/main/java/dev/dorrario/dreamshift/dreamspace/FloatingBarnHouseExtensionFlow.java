/*
 * Moves a dreamspace player along a fixed chain of worlds when they touch a particular block. It
 * also gives the three later worlds of that chain a scripted return policy. On each server tick,
 * tick walks the player list and tickPlayer does one of two things: it advances the player's
 * existing PendingDive, or, on fresh contact, records a new one and calls tryDive. PENDING_DIVES
 * is the state these methods share, and it is pruned on quit, on server stop and at the end of
 * every tick. All hooks are registered only in init, so none of this runs until init is called.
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
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicyRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class FloatingBarnHouseExtensionFlow {
    public static final ResourceLocation MOSAIC_METERS_ID = Dreamshift.id("mosaic_meters");
    public static final ResourceLocation FLOATING_BARN_HOUSE_ID = Dreamshift.id("floating_barn_house");
    public static final ResourceLocation IT_WAS_COLD_ID = Dreamshift.id("it_was_cold");
    public static final ResourceLocation AND_YOU_WERE_HERE_FOR_ME_ID = Dreamshift.id("and_you_were_here_for_me");
    private static final double CONTACT_MARGIN = 0.05;
    /**
     * 20 * 35 = 700 ticks, which is 35 seconds at the standard 20 ticks per second. A pending dive
     * older than this is dropped with a retry message.
     */
    private static final int PENDING_DIVE_TIMEOUT_TICKS = 20 * 35;
    /**
     * Holds at most one entry per player UUID. An entry is added on a new contact. It is removed
     * on a source-world change, a timeout, a missing target world, a quit, a server stop, or when
     * the server's lookup no longer finds the id.
     */
    private static final Map<UUID, PendingDive> PENDING_DIVES = new HashMap<>();
    /**
     * One shared instance serves all three worlds registered in init.
     */
    private static final DreamspaceReturnPolicy BED_ONLY_RETURN_POLICY = new BedOnlyReturnPolicy();

    private FloatingBarnHouseExtensionFlow() {}

    /**
     * Registers the bed-only policy for every world after MOSAIC_METERS_ID in the chain, but not
     * for MOSAIC_METERS_ID itself. It then hooks the tick and the two cleanup callbacks.
     */
    public static void init() {
        DreamspaceReturnPolicyRegistry.register(FLOATING_BARN_HOUSE_ID, BED_ONLY_RETURN_POLICY);
        DreamspaceReturnPolicyRegistry.register(IT_WAS_COLD_ID, BED_ONLY_RETURN_POLICY);
        DreamspaceReturnPolicyRegistry.register(AND_YOU_WERE_HERE_FOR_ME_ID, BED_ONLY_RETURN_POLICY);
        TickEvent.SERVER_POST.register(FloatingBarnHouseExtensionFlow::tick);
        // A player who rejoins starts with no pending dive and must make contact again.
        PlayerEvent.PLAYER_QUIT.register(player -> PENDING_DIVES.remove(player.m_20148_()));
        LifecycleEvent.SERVER_STOPPING.register(server -> PENDING_DIVES.clear());
    }

    /**
     * Encodes the chain mosaic_meters, floating_barn_house, it_was_cold, and_you_were_here_for_me.
     * The last world, an unknown id or null all give empty, which tickPlayer treats as having no
     * exit.
     */
    static Optional<ResourceLocation> nextWorldAfter(ResourceLocation worldId) {
        if (MOSAIC_METERS_ID.equals(worldId)) {
            return Optional.of(FLOATING_BARN_HOUSE_ID);
        }
        if (FLOATING_BARN_HOUSE_ID.equals(worldId)) {
            return Optional.of(IT_WAS_COLD_ID);
        }
        if (IT_WAS_COLD_ID.equals(worldId)) {
            return Optional.of(AND_YOU_WERE_HERE_FOR_ME_ID);
        }
        return Optional.empty();
    }

    static DreamspaceReturnPolicy bedOnlyReturnPolicy() {
        return BED_ONLY_RETURN_POLICY;
    }

    private static void tick(MinecraftServer server) {
        // Read once per tick, so every player in this pass is measured against the same time
        // value.
        long now = server.m_129783_().m_46467_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            tickPlayer(player, now);
        }
        // Backstop to the quit hook: any entry whose id the server lookup returns null for is
        // dropped, so stale entries cannot pile up.
        PENDING_DIVES.keySet().removeIf(playerId -> server.m_6846_().m_11259_(playerId) == null);
    }

    private static void tickPlayer(ServerPlayer player, long now) {
        Optional<ResourceLocation> currentWorld = DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_());
        PendingDive pending = PENDING_DIVES.get(player.m_20148_());
        // An existing pending dive takes priority. While one exists, contact is not checked again,
        // so touching repeatedly does not restart the timer.
        if (pending != null) {
            // A pending dive only stays alive while the player remains in its source world.
            if (currentWorld.isEmpty() || !pending.sourceWorldId().equals(currentWorld.get())) {
                PENDING_DIVES.remove(player.m_20148_());
                return;
            }
            // The comparison is strict: with startedGameTime 1000, the dive survives at now 1700
            // (age 700) and expires at 1701.
            if (now - pending.startedGameTime() > PENDING_DIVE_TIMEOUT_TICKS) {
                PENDING_DIVES.remove(player.m_20148_());
                player.m_213846_(Component.m_237113_("The next dream would not open. Touch it again to retry."));
                return;
            }
            // Retries every tick while no transfer is under way. A failed attempt is repeated
            // until it succeeds, the player leaves the source world, or the timeout hits.
            if (!DreamshiftTransitionMaskManager.isTransferPending(player)) {
                tryDive(player, pending);
            }
            return;
        }

        // Only players in the dreamspace, standing in a world the registry knows, can start a new
        // dive.
        if (!RealitySlipManager.isInDreamspace(player) || currentWorld.isEmpty()) {
            return;
        }

        Optional<ResourceLocation> targetWorld = nextWorldAfter(currentWorld.get());
        if (targetWorld.isEmpty() || !isTouchingTransitionConcrete(player)) {
            return;
        }

        // The dive is recorded before the first attempt, so if diveIntoWorldGlitched returns
        // false, the next tick retries it through the pending branch.
        PendingDive requested = new PendingDive(currentWorld.get(), targetWorld.get(), now);
        PENDING_DIVES.put(player.m_20148_(), requested);
        tryDive(player, requested);
    }

    private static void tryDive(ServerPlayer player, PendingDive pending) {
        // Retrying cannot fix a missing target world, so the entry is dropped at once rather than
        // waiting out the timeout. The player gets no message; only the log records it.
        if (DreamspaceWorldManager.getWorld(player.m_20194_(), pending.targetWorldId()).isEmpty()) {
            PENDING_DIVES.remove(player.m_20148_());
            Dreamshift.LOGGER.error(
                "Dreamspace extension from {} cannot find target world {}.",
                pending.sourceWorldId(), pending.targetWorldId()
            );
            return;
        }
        // Only a true result is logged. The entry stays in place either way and is cleared once
        // the player's world no longer matches sourceWorldId.
        if (DreamspaceChainManager.diveIntoWorldGlitched(player, SlipReason.STRUCTURE_TRIGGER, pending.targetWorldId())) {
            Dreamshift.LOGGER.info(
                "Dreamspace extension contact for {} started transfer from {} to {}.",
                player.m_36316_().getName(), pending.sourceWorldId(), pending.targetWorldId()
            );
        }
    }

    /**
     * Walks every block position between the corners of contactBounds and returns true at the
     * first one that holds Blocks.f_50505_ and whose unit box passes the m_82381_ test against
     * contactBounds. Returns false if none does.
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
     * Ties a dive to the world it started from, so tickPlayer can cancel it when the player leaves
     * that world. It also stamps the game time that the timeout is measured from.
     */
    private record PendingDive(ResourceLocation sourceWorldId, ResourceLocation targetWorldId, long startedGameTime) {}

    /**
     * Answers isScripted with true, and answers ScriptedAction.HANDLED to the fall, void damage,
     * login and dimension change hooks, whatever the player or destination.
     */
    private static final class BedOnlyReturnPolicy implements DreamspaceReturnPolicy {
        @Override
        public boolean isScripted() {
            return true;
        }

        @Override
        public ScriptedAction onFatalFall(ServerPlayer player) {
            return ScriptedAction.HANDLED;
        }

        @Override
        public ScriptedAction onVoidDamage(ServerPlayer player) {
            return ScriptedAction.HANDLED;
        }

        @Override
        public ScriptedAction onLogin(ServerPlayer player) {
            return ScriptedAction.HANDLED;
        }

        @Override
        public ScriptedAction onDimensionChangeAttempt(ServerPlayer player, ResourceKey<Level> destination) {
            return ScriptedAction.HANDLED;
        }
    }
}
