/*
 * Turns heavily used workstations into temporary fracture events that pull nearby players into
 * Dreamspace slips. Opening a furnace-type menu or a 3x3 crafting menu on the server adds one use
 * for that block in the level's FracturedToolSavedData. Every configured interval, tickSelection
 * may promote one workstation at or above the usage threshold, with a player nearby, into
 * ACTIVE_EVENTS by weighted random pick. Each tick, tickActiveEvents resends start visuals, starts
 * slips for players within four blocks, and ends events whose level, block, visitors or linked
 * Dreamspace are gone. trackSlippingPlayers uses SLIPPING_FROM to link an event to the Dreamspace
 * its slipper landed in. All state is static, registered once by init and cleared when the server
 * stops.
 */
package dev.dorrario.dreamshift.fracturedtool;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.slip.SlipReason;
import dev.dorrario.dreamshift.slip.SlipTransitionManager;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceRuntimeManager;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Watches workstation interactions, selects workstation "events" that should become
 * Fractured Tools, and drives the resulting reality slips.
 */
public final class FracturedToolManager {

    /** A player within this radius makes a workstation eligible for selection. */
    private static final double PROXIMITY_RADIUS = 24.0;
    /**
     * Squared so it can be compared directly with squared distances, avoiding a square root per
     * player: 24 * 24 = 576.
     */
    private static final double PROXIMITY_RADIUS_SQR = PROXIMITY_RADIUS * PROXIMITY_RADIUS;

    /** Only players within this radius trigger fracture slips. */
    private static final double SLIP_RADIUS = 4.0;
    /**
     * 4 * 4 = 16; a player at squared distance 16 or less from the block centre counts as inside
     * the slip radius.
     */
    private static final double SLIP_RADIUS_SQR = SLIP_RADIUS * SLIP_RADIUS;

    /**
     * Limits start and stop packets and join-time replays to players within 64 blocks;
     * broadcastStartToDimension ignores it.
     */
    private static final double CLIENT_SYNC_RADIUS = 64.0;
    private static final double CLIENT_SYNC_RADIUS_SQR = CLIENT_SYNC_RADIUS * CLIENT_SYNC_RADIUS;

    /**
     * An event that no player has come within SLIP_RADIUS of is dropped 600 game ticks after it
     * was created.
     */
    private static final int NO_VISIT_CLEANUP_TICKS = 600;
    /**
     * A linked Dreamspace must stay vacant for 600 consecutive ticks before the event ends; any
     * tick with occupants resets the wait.
     */
    private static final int DREAMSPACE_VACANT_CLEANUP_TICKS = 600;
    /**
     * Each active event resends its start packet every 20 ticks, so players who move into range
     * pick up the visuals.
     */
    private static final int CLIENT_SYNC_INTERVAL_TICKS = 20;
    /**
     * Half-width of the cube searched by createDebugEventNearest: 65 × 65 × 65 = 274,625 block
     * positions.
     */
    private static final int NEAREST_SEARCH_RADIUS = 32;

    /**
     * Only these blocks count as workstations; usage, selection, debug creation and event survival
     * all check membership through isTrackedBlock.
     */
    private static final Set<Block> TRACKED_BLOCKS = Set.of(
            Blocks.f_50091_,
            Blocks.f_50094_,
            Blocks.f_50620_,
            Blocks.f_50619_
    );

    /**
     * Shared by weightedPick and the activation chance roll in tickSelection.
     */
    private static final Random RANDOM = new Random();
    /**
     * Runtime events keyed by dimension and position; held only in memory and emptied by
     * clearRuntimeState on server stop.
     */
    private static final Map<WorkstationKey, ActiveFracturedEvent> ACTIVE_EVENTS = new HashMap<>();
    /** Players mid-slip from an active event, keyed to the event's workstation. */
    private static final Map<UUID, WorkstationKey> SLIPPING_FROM = new HashMap<>();
    /**
     * Counts only ticks on which the feature is enabled, because tick returns before tickSelection
     * otherwise.
     */
    private static int selectionTickCounter;
    /**
     * Guards against registering the listeners twice if init is called again.
     */
    private static boolean initialized;

    private FracturedToolManager() {}

    /** Registers all event listeners for Fractured Tool tracking and slips. */
    public static void init() {
        if (initialized) return;
        initialized = true;

        PlayerEvent.OPEN_MENU.register(FracturedToolManager::onOpenMenu);
        PlayerEvent.PLAYER_JOIN.register(FracturedToolManager::onPlayerJoin);
        TickEvent.SERVER_POST.register(FracturedToolManager::tick);
        LifecycleEvent.SERVER_STOPPING.register(server -> clearRuntimeState());
    }

    /** Manually creates an active Fractured Tool event for debugging. */
    public static CreateResult createDebugEvent(ServerLevel level, BlockPos pos, ResourceLocation dreamspaceId) {
        // Events are keyed per dimension, so identical coordinates in two dimensions are separate
        // events.
        WorkstationKey key = new WorkstationKey(level.m_46472_(), pos.m_7949_());
        if (ACTIVE_EVENTS.containsKey(key)) {
            return CreateResult.ALREADY_ACTIVE;
        }

        BlockState state = level.m_8055_(pos);
        if (!isTrackedBlock(state)) {
            return CreateResult.UNSUPPORTED_BLOCK;
        }

        // The Dreamspace must exist and install before the event is stored, so a failed request
        // leaves ACTIVE_EVENTS unchanged.
        Optional<DreamspaceWorld> world = DreamspaceWorldManager.getWorld(level.m_7654_(), dreamspaceId);
        if (world.isEmpty()) {
            return CreateResult.UNKNOWN_DREAMSPACE;
        }
        if (!DreamspaceWorldManager.ensureInstalled(level.m_7654_(), world.get())) {
            return CreateResult.PRELOAD_FAILED;
        }

        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Creation time comes from the same server level clock that tickActiveEvents reads, so
        // fracturedAtTick and now stay comparable.
        long now = level.m_7654_().m_129783_().m_46467_();
        // Unlike activateEvent, the target world is the caller's choice rather than one selected
        // for a nearby player.
        ActiveFracturedEvent event = new ActiveFracturedEvent(blockId, now, dreamspaceId);
        ACTIVE_EVENTS.put(key, event);
        // Debug events notify every player in the dimension at once; later resends from
        // tickActiveEvents reach only players within CLIENT_SYNC_RADIUS.
        broadcastStartToDimension(level, pos);

        Dreamshift.LOGGER.info("Debug Fractured Tool created at {} in {} targeting Dreamspace {}.",
                pos, level.m_46472_().m_135782_(), dreamspaceId);
        return CreateResult.SUCCESS;
    }

    /** Manually creates a Fractured Tool event for the nearest supported workstation. */
    public static CreateResult createDebugEventNearest(ServerPlayer player, ResourceLocation dreamspaceId) {
        // Returns NO_WORKSTATION_FOUND before createDebugEvent runs, so only this entry point
        // produces that result.
        BlockPos nearest = findNearestWorkstation(player, NEAREST_SEARCH_RADIUS);
        if (nearest == null) {
            return CreateResult.NO_WORKSTATION_FOUND;
        }
        return createDebugEvent(player.m_284548_(), nearest, dreamspaceId);
    }

    /** Returns whether a workstation event is currently active. */
    public static boolean isActiveAt(ResourceKey<Level> dimension, BlockPos pos) {
        return ACTIVE_EVENTS.containsKey(new WorkstationKey(dimension, pos));
    }

    /** Finds the nearest active workstation event within the requested radius. */
    public static Optional<NearbyActiveEvent> findNearestActiveEvent(
            ResourceKey<Level> dimension,
            BlockPos origin,
            int radius
    ) {
        // Widening to double before multiplying keeps large radii from overflowing int.
        double radiusSqr = (double) radius * radius;
        WorkstationKey bestKey = null;
        ActiveFracturedEvent bestEvent = null;
        double bestDistance = Double.MAX_VALUE;
        for (var entry : ACTIVE_EVENTS.entrySet()) {
            WorkstationKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) continue;
            // This distance is compared against radiusSqr, so it is squared; for example, a radius
            // of 10 accepts events whose squared distance is at most 100.
            double distance = key.pos().m_123331_(origin);
            // The strict less-than keeps the first of equally close events, in HashMap iteration
            // order.
            if (distance <= radiusSqr && distance < bestDistance) {
                bestDistance = distance;
                bestKey = key;
                bestEvent = entry.getValue();
            }
        }
        // A null bestKey means no event in this dimension lies within the radius.
        if (bestKey == null) {
            return Optional.empty();
        }
        return Optional.of(new NearbyActiveEvent(bestKey.pos(), bestEvent.targetWorldId));
    }

    /** Resolves a user-provided Dreamspace id or bare path into a namespaced id. */
    public static ResourceLocation resolveDreamspaceId(String raw) {
        // "a:b" is parsed as a full id, while a bare "b" is passed to Dreamshift.id.
        if (raw.contains(":")) {
            return new ResourceLocation(raw);
        }
        return Dreamshift.id(raw);
    }

    /** Searches a cubic area for the nearest tracked workstation block. */
    private static BlockPos findNearestWorkstation(ServerPlayer player, int radius) {
        BlockPos center = player.m_20183_();
        BlockPos bestPos = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -radius, -radius),
                center.m_7918_(radius, radius, radius))) {
            // Reads the block state at every position in the cube, so cost grows with the cube of
            // the radius.
            if (!isTrackedBlock(player.m_284548_().m_8055_(pos))) continue;
            double distance = pos.m_123331_(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                // Stores pos.m_7949_() rather than the loop variable itself as the best position.
                bestPos = pos.m_7949_();
            }
        }
        return bestPos;
    }

    /** Tracks workstation usage when the player opens a supported container screen. */
    private static void onOpenMenu(Player player, AbstractContainerMenu menu) {
        // OPEN_MENU hands over a plain Player; anything that is not a ServerPlayer is skipped, so
        // only the server counts usage.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!DreamshiftConfig.get().enableFracturedTool) return;
        // Menus opened while inside a Dreamspace never add usage.
        if (RealitySlipManager.isInDreamspace(serverPlayer)) return;

        BlockPos pos = resolveWorkstationPos(serverPlayer, menu);
        // Null means the menu could not be tied to a block, as with the player's own crafting
        // grid.
        if (pos == null) return;

        ServerLevel level = serverPlayer.m_284548_();
        BlockState state = level.m_8055_(pos);
        // Re-checks the block at the resolved position, since the crafting-table path only
        // searched nearby blocks.
        if (!isTrackedBlock(state)) return;

        ResourceLocation blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        FracturedToolSavedData.get(level).incrementUsage(pos, blockId);
    }

    /** Syncs nearby active events to a player when they join. */
    private static void onPlayerJoin(ServerPlayer player) {
        syncNearbyActiveEvents(player);
    }

    /** Drives selection, active-event ticking, and slip tracking each server tick. */
    private static void tick(net.minecraft.server.MinecraftServer server) {
        // Active events and pending slip links keep updating while the feature is disabled, so
        // existing events can still expire and clean up; only new selection stops.
        tickActiveEvents(server);
        trackSlippingPlayers(server);

        if (!DreamshiftConfig.get().enableFracturedTool) return;
        tickSelection(server);
    }

    /** Periodically considers promoting a heavily-used workstation into an active event. */
    private static void tickSelection(net.minecraft.server.MinecraftServer server) {
        DreamshiftConfig config = DreamshiftConfig.get();
        selectionTickCounter++;
        // With an interval of N the body runs once every N enabled ticks; an interval of 0 or less
        // lets it run every tick.
        if (selectionTickCounter < config.fracturedToolSelectionIntervalTicks) return;
        selectionTickCounter = 0;

        int maxActive = config.fracturedToolMaxActiveEvents;
        // At most one event is added per selection round, so the cap is never overshot here.
        if (ACTIVE_EVENTS.size() >= maxActive) return;

        List<SelectionCandidate> candidates = collectSelectionCandidates(server, config.fracturedToolUsageThreshold);
        if (candidates.isEmpty()) return;

        SelectionCandidate chosen = weightedPick(candidates);
        if (chosen == null) return;

        // Scales the chance by the chosen weight over the largest weight. Example with weights 1
        // and 9: picking the weight-1 entry gives 1/9 of the base chance, picking the weight-9
        // entry gives the full base chance.
        double relativeWeight = (double) chosen.weight / candidates.stream()
                .mapToInt(SelectionCandidate::weight)
                .max()
                .orElse(1);
        double chance = config.fracturedToolSelectionBaseChance * relativeWeight;
        // nextDouble lies in [0, 1), so a chance of 1 or more always activates.
        if (RANDOM.nextDouble() > chance) return;

        activateEvent(server, chosen);
    }

    /** Updates active workstation events, sync state, and cleanup conditions. */
    private static void tickActiveEvents(net.minecraft.server.MinecraftServer server) {
        long now = server.m_129783_().m_46467_();

        var iterator = ACTIVE_EVENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            WorkstationKey key = entry.getKey();
            ActiveFracturedEvent event = entry.getValue();
            ServerLevel level = server.m_129880_(key.dimension());
            // Ends the event when its dimension no longer exists or the position check fails; the
            // same check gates promotion in collectSelectionCandidates.
            if (level == null || !level.m_46749_(key.pos())) {
                cleanupEvent(server, key, event);
                iterator.remove();
                continue;
            }

            BlockState state = level.m_8055_(key.pos());
            // A broken or replaced workstation ends the event, and cleanupEvent also drops its
            // usage record.
            if (!isTrackedBlock(state)) {
                cleanupEvent(server, key, event);
                iterator.remove();
                continue;
            }

            event.syncCounter++;
            if (event.syncCounter >= CLIENT_SYNC_INTERVAL_TICKS) {
                event.syncCounter = 0;
                broadcastStart(level, key.pos());
            }

            // Rebuilt every tick and compared with the previous tick's set, so leaving the radius
            // can be detected.
            Set<UUID> currentlyInSlipRadius = new HashSet<>();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (!player.m_284548_().m_46472_().equals(key.dimension())) continue;
                double distanceSqr = player.m_20238_(Vec3.m_82512_(key.pos()));
                if (distanceSqr <= SLIP_RADIUS_SQR) {
                    // Set even when no slip starts, and never cleared, so any visit disables the
                    // no-visit cleanup below.
                    event.slipRadiusEntered = true;
                    currentlyInSlipRadius.add(player.m_20148_());
                    // A player who already slipped from this event and is still inside is not
                    // retried; a failed attempt is retried on each tick they remain.
                    if (!event.slippedPlayers.contains(player.m_20148_())
                            && maybeTriggerSlip(player, key)) {
                        event.slippedPlayers.add(player.m_20148_());
                    }
                }
            }
            // Players who left the radius since last tick lose their slipped mark, so re-entering
            // can trigger another slip.
            for (UUID previous : event.playersInSlipRadius) {
                if (!currentlyInSlipRadius.contains(previous)) {
                    event.slippedPlayers.remove(previous);
                }
            }
            event.playersInSlipRadius.clear();
            event.playersInSlipRadius.addAll(currentlyInSlipRadius);

            // Example: an event created at tick 1000 that nobody has entered by tick 1600 is
            // removed at that tick.
            if (!event.slipRadiusEntered && now - event.fracturedAtTick >= NO_VISIT_CLEANUP_TICKS) {
                cleanupEvent(server, key, event);
                iterator.remove();
                continue;
            }

            // Stays null until trackSlippingPlayers records the Dreamspace a slipped player
            // reached.
            if (event.dreamspaceDimension != null) {
                if (DreamspaceRuntimeManager.isVacant(event.dreamspaceDimension)) {
                    // -1 means not currently vacant; the first vacant tick records the start of
                    // the wait.
                    if (event.dreamspaceVacantSinceTick < 0) {
                        event.dreamspaceVacantSinceTick = now;
                    } else if (now - event.dreamspaceVacantSinceTick >= DREAMSPACE_VACANT_CLEANUP_TICKS) {
                        releaseLinkedDreamspace(server, event);
                        cleanupEvent(server, key, event);
                        iterator.remove();
                    }
                } else {
                    event.dreamspaceVacantSinceTick = -1;
                }
            }
        }
    }

    /** Links the Dreamspace dimension a player slipped into to the originating workstation event. */
    private static void trackSlippingPlayers(net.minecraft.server.MinecraftServer server) {
        var iterator = SLIPPING_FROM.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            WorkstationKey key = entry.getValue();
            ActiveFracturedEvent event = ACTIVE_EVENTS.get(key);
            if (player == null || event == null) {
                iterator.remove();
                continue;
            }
            // Pending entries wait here, tick after tick, until the slip has actually placed the
            // player in a Dreamspace.
            if (!RealitySlipManager.isInDreamspace(player)) continue;

            // If no session is found the entry is still dropped, leaving the event unlinked; when
            // several players slip from one event, the last to arrive sets the dimension.
            DreamspaceSessionManager.sessionForPlayer(player.m_20148_())
                    .ifPresent(session -> event.dreamspaceDimension = session.dimension());
            iterator.remove();
        }
    }

    /** Starts a reality slip when a player steps into a high-usage workstation event. */
    private static boolean maybeTriggerSlip(ServerPlayer player, WorkstationKey key) {
        ActiveFracturedEvent event = ACTIVE_EVENTS.get(key);
        // Re-reads the event from ACTIVE_EVENTS, so a key with no stored event never starts a
        // slip.
        if (event == null || !canTriggerSlip(player)) return false;

        // targetWorldId may be null when activation found no preferred world; it is passed through
        // unchanged.
        boolean started = SlipTransitionManager.startSlip(
                player,
                SlipReason.FRACTURED_TOOL,
                event.targetWorldId,
                true
        );
        if (started) {
            // Recorded only after a slip has actually started, so trackSlippingPlayers never waits
            // on a slip that was refused.
            SLIPPING_FROM.put(player.m_20148_(), key);
        }
        return started;
    }

    /** Returns true when a player is eligible for a fractured-tool reality slip. */
    private static boolean canTriggerSlip(ServerPlayer player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        // Every condition must hold, including both config switches, a natural-slip cooldown at
        // zero or below, and not already being inside a Dreamspace or mid-transition.
        return config.enableRealitySlips
                && config.enableDreamspaceTransitions
                && player.m_6084_()
                && !player.m_5833_()
                && !RealitySlipManager.isInDreamspace(player)
                && !SlipTransitionManager.isShifting(player)
                && NaturalSlipCooldowns.getTicks(player) <= 0
                && RealitySlipManager.canSlip(player);
    }

    /** Promotes a high-usage workstation candidate into an active event. */
    private static void activateEvent(net.minecraft.server.MinecraftServer server, SelectionCandidate candidate) {
        WorkstationKey key = new WorkstationKey(candidate.dimension, candidate.pos);
        // Guards against a candidate that became active since candidates were collected.
        if (ACTIVE_EVENTS.containsKey(key)) return;

        ServerLevel level = server.m_129880_(candidate.dimension);
        ResourceLocation targetWorldId = null;
        // The Dreamspace is chosen for the closest player within 24 blocks; with none, or no
        // selectable world, the target stays null.
        ServerPlayer preferencePlayer = nearestPlayerWithin(level, candidate.pos, PROXIMITY_RADIUS_SQR);
        if (preferencePlayer != null) {
            targetWorldId = DreamspaceWorldManager.selectForOrdinarySlip(
                    preferencePlayer, SlipReason.FRACTURED_TOOL, null)
                    .map(DreamspaceWorld::id)
                    .orElse(null);
        }
        long now = server.m_129783_().m_46467_();
        ActiveFracturedEvent event = new ActiveFracturedEvent(candidate.blockId, now, targetWorldId);
        // Stored even if level is null; the next tickActiveEvents then finds the level missing and
        // cleans the event up.
        ACTIVE_EVENTS.put(key, event);

        if (level != null) {
            broadcastStart(level, candidate.pos);
        }
        Dreamshift.LOGGER.debug("Fractured Tool activated at {} in {} ({} uses).",
                candidate.pos, candidate.dimension.m_135782_(), candidate.uses);
    }

    /** Removes an active event and notifies nearby clients to stop visuals. */
    private static void cleanupEvent(
            net.minecraft.server.MinecraftServer server,
            WorkstationKey key,
            ActiveFracturedEvent event
    ) {
        // Without a level, neither the usage record nor the client visuals can be cleared.
        ServerLevel level = server.m_129880_(key.dimension());
        if (level != null) {
            // Removing the usage record means the workstation starts from zero uses and must cross
            // the threshold again to be reselected.
            FracturedToolSavedData.get(level).remove(key.pos());
            broadcastStop(level, key.pos());
        }

        if (event.dreamspaceDimension != null) {
            releaseLinkedDreamspace(server, event);
        }

        // Drops pending links from players slipping out of this event so they are not attached to
        // an event that no longer exists.
        SLIPPING_FROM.values().removeIf(key::equals);
    }

    /** Releases vacant Dreamspace sessions when the event is linked to a Dreamspace dimension. */
    private static void releaseLinkedDreamspace(
            net.minecraft.server.MinecraftServer server,
            ActiveFracturedEvent event
    ) {
        if (event.dreamspaceDimension == null) return;

        // Dimensions not known to DreamspaceRegistry are left alone.
        if (!DreamspaceRegistry.isDreamspaceDimension(event.dreamspaceDimension)) {
            return;
        }

        // The release call is given only the server, not this event's dimension.
        DreamspaceSessionManager.releaseVacantSessions(server);
    }

    /** Builds weighted workstation candidates eligible for promotion. */
    private static List<SelectionCandidate> collectSelectionCandidates(
            net.minecraft.server.MinecraftServer server,
            int threshold
    ) {
        List<SelectionCandidate> candidates = new ArrayList<>();
        // Active keys are packed once into longs so each usage entry is checked against active
        // events with one set lookup.
        Set<Long> activePositions = new HashSet<>();
        for (WorkstationKey key : ACTIVE_EVENTS.keySet()) {
            activePositions.add(packDimensionPos(key));
        }

        for (ServerLevel level : server.m_129785_()) {
            ResourceKey<Level> dimension = level.m_46472_();
            for (WorkstationUsageEntry entry : FracturedToolSavedData.get(level).all().values()) {
                // The threshold is inclusive: with a threshold of 10, an entry with 10 uses
                // qualifies.
                if (entry.uses() < threshold) continue;
                WorkstationKey key = new WorkstationKey(dimension, entry.pos());
                if (activePositions.contains(packDimensionPos(key))) continue;
                if (!level.m_46749_(entry.pos())) continue;

                BlockState state = level.m_8055_(entry.pos());
                if (!isTrackedBlock(state)) continue;
                // A workstation is only promoted while some player in the same level is within 24
                // blocks of it.
                if (!hasPlayerWithin(level, entry.pos(), PROXIMITY_RADIUS_SQR)) continue;

                int weight = selectionWeight(entry.uses(), threshold);
                candidates.add(new SelectionCandidate(
                        dimension,
                        entry.pos(),
                        entry.blockId(),
                        entry.uses(),
                        weight
                ));
            }
        }
        return candidates;
    }

    /** Converts raw usage counts into a quadratic promotion weight. */
    private static int selectionWeight(int uses, int threshold) {
        // Weight grows with the square of uses above the threshold. With a threshold of 10: 10
        // uses gives 1, 12 uses gives 3 × 3 = 9. The floor of 1 keeps every weight positive.
        int excess = Math.max(1, uses - threshold + 1);
        return excess * excess;
    }

    /** Picks a weighted random candidate from collected workstation entries. */
    private static SelectionCandidate weightedPick(List<SelectionCandidate> candidates) {
        int totalWeight = candidates.stream().mapToInt(SelectionCandidate::weight).sum();
        // Guards nextInt, which requires a positive bound.
        if (totalWeight <= 0) return null;

        // Example with weights 1 and 9: total 10, a roll of 0 picks the first, and rolls 1 to 9
        // pick the second, so the chances are 1/10 and 9/10.
        int roll = RANDOM.nextInt(totalWeight);
        int cumulative = 0;
        for (SelectionCandidate candidate : candidates) {
            cumulative += candidate.weight;
            if (roll < cumulative) {
                return candidate;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /** Returns whether any player is close enough to consider the workstation active. */
    private static boolean hasPlayerWithin(ServerLevel level, BlockPos pos, double radiusSqr) {
        return nearestPlayerWithin(level, pos, radiusSqr) != null;
    }

    /** Finds the closest player within a squared radius of a workstation. */
    private static ServerPlayer nearestPlayerWithin(ServerLevel level, BlockPos pos, double radiusSqr) {
        // activateEvent may pass a null level for a missing dimension; that case simply means no
        // player.
        if (level == null) return null;
        Vec3 center = Vec3.m_82512_(pos);
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Only players in this level are checked, so other dimensions never count as nearby.
        for (ServerPlayer player : level.m_6907_()) {
            double distance = player.m_20238_(center);
            // Ties keep the first player found.
            if (distance <= radiusSqr && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** Sends workstation visual start packets to players in client sync range. */
    private static void broadcastStart(ServerLevel level, BlockPos pos) {
        Vec3 center = Vec3.m_82512_(pos);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(center) <= CLIENT_SYNC_RADIUS_SQR) {
                DreamshiftNetwork.sendFracturedToolStart(player, level.m_46472_(), pos);
            }
        }
    }

    /** Sends workstation visual start packets to all players in a dimension. */
    private static void broadcastStartToDimension(ServerLevel level, BlockPos pos) {
        // No distance filter here, unlike broadcastStart and broadcastStop.
        for (ServerPlayer player : level.m_6907_()) {
            DreamshiftNetwork.sendFracturedToolStart(player, level.m_46472_(), pos);
        }
    }

    /** Sends workstation visual stop packets to nearby players. */
    private static void broadcastStop(ServerLevel level, BlockPos pos) {
        Vec3 center = Vec3.m_82512_(pos);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20238_(center) <= CLIENT_SYNC_RADIUS_SQR) {
                DreamshiftNetwork.sendFracturedToolStop(player, level.m_46472_(), pos);
            }
        }
    }

    /** Replays all active nearby workstation events to a joining player. */
    private static void syncNearbyActiveEvents(ServerPlayer player) {
        // Only events in the joining player's current dimension and within 64 blocks are replayed;
        // events elsewhere reach them through the periodic resend.
        ServerLevel level = player.m_284548_();
        ResourceKey<Level> dimension = level.m_46472_();
        for (var entry : ACTIVE_EVENTS.entrySet()) {
            WorkstationKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) continue;
            if (player.m_20238_(Vec3.m_82512_(key.pos())) <= CLIENT_SYNC_RADIUS_SQR) {
                DreamshiftNetwork.sendFracturedToolStart(player, dimension, key.pos());
            }
        }
    }

    /** Resolves the workstation position associated with the opened menu. */
    private static BlockPos resolveWorkstationPos(ServerPlayer player, AbstractContainerMenu menu) {
        if (menu instanceof AbstractFurnaceMenu) {
            // A furnace-type menu is tied to the block entity found behind one of its slots; if
            // none is found the menu is not counted.
            for (Slot slot : menu.f_38839_) {
                if (slot.f_40218_ instanceof AbstractFurnaceBlockEntity furnace) {
                    return furnace.m_58899_();
                }
            }
            return null;
        }

        // The crafting menu holds no block position here, so the closest matching block near the
        // player is used instead.
        if (menu instanceof CraftingMenu craftingMenu && isCraftingTableMenu(craftingMenu)) {
            return findNearestCraftingTable(player);
        }

        return null;
    }

    /** Distinguishes 3x3 crafting tables from inventory crafting grids. */
    private static boolean isCraftingTableMenu(CraftingMenu menu) {
        // The player's own inventory slots are skipped; a table menu is recognised by a slot whose
        // container reports 9 from m_6643_, the size of a 3x3 grid.
        for (Slot slot : menu.f_38839_) {
            if (slot.f_40218_ instanceof Inventory) continue;
            if (slot.f_40218_.m_6643_() == 9) {
                return true;
            }
        }
        return false;
    }

    /** Finds a nearby crafting table to associate with a crafting menu. */
    private static BlockPos findNearestCraftingTable(ServerPlayer player) {
        BlockPos center = player.m_20183_();
        BlockPos bestPos = null;
        double bestDistance = Double.MAX_VALUE;
        // Searches 11 × 5 × 11 = 605 positions: five blocks out horizontally and two up or down.
        // When several matching blocks are in range, the closest one gets the count.
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-5, -2, -5),
                center.m_7918_(5, 2, 5))) {
            if (!player.m_284548_().m_8055_(pos).m_60713_(Blocks.f_50091_)) continue;
            double distance = pos.m_123331_(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPos = pos.m_7949_();
            }
        }
        return bestPos;
    }

    /** Returns whether the block participates in Fractured Tool tracking. */
    private static boolean isTrackedBlock(BlockState state) {
        return TRACKED_BLOCKS.contains(state.m_60734_());
    }

    /** Encodes a dimension/position key into a compact long for set membership checks. */
    private static long packDimensionPos(WorkstationKey key) {
        // Combines the position's packed long with the dimension id's hash shifted into the upper
        // 32 bits, giving the long used by collectSelectionCandidates' activePositions set.
        return key.pos().m_121878_() ^ ((long) key.dimension().m_135782_().hashCode() << 32);
    }

    /** Clears all runtime event state, such as on server shutdown. */
    private static void clearRuntimeState() {
        // Only runtime state is cleared here; usage counts in FracturedToolSavedData are left
        // untouched.
        ACTIVE_EVENTS.clear();
        SLIPPING_FROM.clear();
        selectionTickCounter = 0;
    }

    /** Outcome of a manual Fractured Tool creation request. */
    public enum CreateResult {
        /**
         * Returned by createDebugEvent once the event is stored and announced; the other values
         * each mark the check that stopped creation.
         */
        SUCCESS,
        UNSUPPORTED_BLOCK,
        ALREADY_ACTIVE,
        UNKNOWN_DREAMSPACE,
        PRELOAD_FAILED,
        NO_WORKSTATION_FOUND
    }

    /** Dimension-qualified workstation position used as a runtime map key. */
    public record WorkstationKey(ResourceKey<Level> dimension, BlockPos pos) {}

    /** Nearest active fracture event and the Dreamspace it targets. */
    public record NearbyActiveEvent(BlockPos pos, ResourceLocation targetWorldId) {}

    /** Live state for a currently active workstation event. */
    private static final class ActiveFracturedEvent {
        private final ResourceLocation blockId;
        private final long fracturedAtTick;
        private final ResourceLocation targetWorldId;
        /**
         * Latches true on the first tick any player is within SLIP_RADIUS and then disables the
         * no-visit cleanup.
         */
        private boolean slipRadiusEntered;
        /**
         * Null until a slipped player's session is found; once set, cleanup releases vacant
         * Dreamspace sessions.
         */
        private ResourceKey<Level> dreamspaceDimension;
        /**
         * -1 means the linked Dreamspace is not currently vacant; otherwise it holds the tick its
         * vacancy began.
         */
        private long dreamspaceVacantSinceTick = -1;
        /**
         * Counts up to CLIENT_SYNC_INTERVAL_TICKS and then resets when the start packet is resent.
         */
        private int syncCounter;
        /**
         * Players inside the slip radius on the previous tick, used to detect who has left.
         */
        private final Set<UUID> playersInSlipRadius = new HashSet<>();
        /**
         * Players who slipped and have stayed inside since, so they are not slipped again until
         * they step out.
         */
        private final Set<UUID> slippedPlayers = new HashSet<>();

        private ActiveFracturedEvent(ResourceLocation blockId, long fracturedAtTick, ResourceLocation targetWorldId) {
            this.blockId = blockId;
            this.fracturedAtTick = fracturedAtTick;
            this.targetWorldId = targetWorldId;
        }
    }

    /** Candidate workstation considered for promotion to an active event. */
    private record SelectionCandidate(
            ResourceKey<Level> dimension,
            BlockPos pos,
            ResourceLocation blockId,
            int uses,
            int weight
    ) {}
}
