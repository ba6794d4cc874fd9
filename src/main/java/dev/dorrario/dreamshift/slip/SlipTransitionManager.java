/*
 * Runs a per-player slip into a Dreamspace dimension through up to three stages held in static
 * maps keyed by player UUID: a countdown (scheduled), a wait for a generated world to finish
 * preparing (queued), and a phasing stage in which the player sinks until an entry threshold is
 * met (pending). init hooks the server tick along with join, quit, dimension-change, death, hurt
 * and stopping events. Each server tick advances queued slips first, then scheduled ones, then
 * pending ones. Leaving a stage early removes the map entry and undoes whatever physics, client
 * phasing, session entry or generator work that stage had started.
 */
package dev.dorrario.dreamshift.slip;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.DystopicRuinsAccess;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.trigger.NaturalSlipCooldowns;
import dev.dorrario.dreamshift.world.DreamspaceGenerationType;
import dev.dorrario.dreamshift.world.DreamspaceSessionManager;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Owns the temporary phase animation before a player enters a Dreamspace dimension.
 */
public final class SlipTransitionManager {
    /**
     * Entry also triggers once the player's Y drops this many blocks below the value of m_141937_
     * on their level; with -64 the cut-off is -80.
     */
    private static final double VOID_DANGER_MARGIN = 16.0D;
    /**
     * Default countdown for the short scheduleSlip overloads; 200 ticks is about ten seconds at
     * the normal 20 ticks per second.
     */
    private static final int SCHEDULED_SLIP_DELAY_TICKS = 200;
    /**
     * Slips in the phasing stage. While a player has an entry here, isCollisionBypassActive is
     * true, damage passing the phase checks is cancelled, and each tick forces their movement.
     */
    private static final Map<UUID, PendingSlip> PENDING_SLIPS = new HashMap<>();
    /**
     * Slips waiting for a generated Dreamspace to finish preparing; phasing has not been applied
     * yet, so removing one needs no physics restore.
     */
    private static final Map<UUID, QueuedSlip> QUEUED_SLIPS = new HashMap<>();
    /**
     * Countdowns that call startSlip when they reach zero; nothing is prepared before then, so
     * removing one needs no cleanup.
     */
    private static final Map<UUID, ScheduledSlip> SCHEDULED_SLIPS = new HashMap<>();

    private SlipTransitionManager() {
    }

    /**
     * Registers the listeners that drive and clean up slips; without this call no stored slip ever
     * advances.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(SlipTransitionManager::tick);
        // If a pending slip is found at join, the client phasing flag is sent again so the client
        // matches the server state.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            if (PENDING_SLIPS.containsKey(player.m_20148_())) {
                DreamshiftNetwork.sendPhasing(player, true);
            }
        });
        // Quitting drops the slip from all three stages; a pending slip also gets its physics and
        // client phasing restored.
        PlayerEvent.PLAYER_QUIT.register(player -> {
            SCHEDULED_SLIPS.remove(player.m_20148_());
            removeSlipAndRestorePhysics(player);
        });
        // Leaving the origin dimension mid-slip aborts it, and a pending slip counts as a failed
        // natural slip for cooldown purposes. A change that lands back in the origin dimension key
        // leaves the slip alone.
        PlayerEvent.CHANGE_DIMENSION.register((player, oldLevel, newLevel) -> {
            PendingSlip pending = PENDING_SLIPS.get(player.m_20148_());
            if (pending != null && !pending.originDimension().equals(newLevel)) {
                startCooldownAfterFailedNaturalSlip(player, pending);
                removeSlipAndRestorePhysics(player);
            }
            QueuedSlip queued = QUEUED_SLIPS.get(player.m_20148_());
            if (queued != null && !queued.originDimension().equals(newLevel)) {
                removeSlipAndRestorePhysics(player);
            }
        });
        // Death clears every stage, and cancelPendingEntry is called even when the player had no
        // queued or pending slip.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                SCHEDULED_SLIPS.remove(player.m_20148_());
                DreamspaceSessionManager.cancelPendingEntry(player);
                removeSlipAndRestorePhysics(player);
            }
            return EventResult.pass();
        });
        // The checks run only while collision bypass is active, which means during phasing or
        // while the transition mask reports a transfer pending.
        EntityEvent.LIVING_HURT.register((entity, source, amount) -> {
            if (entity instanceof ServerPlayer player && isCollisionBypassActive(player)) {
                // Damage of the f_268612_ type, or damage in the f_268549_ tag, gets
                // interruptFalse, so the hurt is cancelled instead of applied.
                if (isPhaseDamage(source.m_276093_(DamageTypes.f_268612_), source.m_269533_(DamageTypeTags.f_268549_))) {
                    return EventResult.interruptFalse();
                }

                // Other damage cancels the slip only when slipCancelOnDamage is on. If the player
                // is still in the origin dimension, cancelSlip then returns them to their captured
                // return target.
                if (isShifting(player) && DreamshiftConfig.get().slipCancelOnDamage) {
                    cancelSlip(player);
                }
            }

            return EventResult.pass();
        });
        LifecycleEvent.SERVER_STOPPING.register(SlipTransitionManager::clear);
    }

    /**
     * Every public overload ends in the private five-argument method with immediate false. A
     * missing target becomes null, and a missing quiet flag becomes false.
     */
    public static boolean startSlip(ServerPlayer player, SlipReason reason) {
        return startSlip(player, reason, false);
    }

    public static boolean startSlip(ServerPlayer player, SlipReason reason, boolean quiet) {
        return startSlip(player, reason, null, quiet);
    }

    public static boolean startSlip(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId) {
        return startSlip(player, reason, targetWorldId, false);
    }

    public static boolean startSlip(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId, boolean quiet) {
        return startSlip(player, reason, targetWorldId, quiet, false);
    }

    /**
     * Checks run in this order: already queued or phasing, then m_5833_, then the
     * RealitySlipManager entry rules, then another slipping player. Each refusal returns false and
     * messages the player unless quiet. A scheduled countdown for the same player is not checked
     * here.
     */
    private static boolean startSlip(
            ServerPlayer player,
            SlipReason reason,
            ResourceLocation targetWorldId,
            boolean quiet,
            boolean immediate
    ) {
        UUID uuid = player.m_20148_();
        if (PENDING_SLIPS.containsKey(uuid) || QUEUED_SLIPS.containsKey(uuid)) {
            if (!quiet) {
                player.m_213846_(Component.m_237115_("command.dreamshift.slip.already_shifting"));
            }
            return false;
        }

        if (player.m_5833_()) {
            if (!quiet) {
                player.m_213846_(Component.m_237115_("command.dreamshift.slip.spectator"));
            }
            return false;
        }

        if (!RealitySlipManager.validateCanEnterDreamspace(player, quiet)) {
            return false;
        }
        if (DreamspaceSessionManager.isAnotherPlayerSlipping(uuid)) {
            if (!quiet) {
                player.m_213846_(Component.m_237113_("Another player is already slipping nearby. Wait a moment."));
            }
            return false;
        }

        // prepareTarget may replace the requested id, for example with a packaged fallback, so
        // targetWorldId is reassigned from its result.
        PreparedTarget preparedTarget = prepareTarget(player, reason, targetWorldId, quiet);
        if (!preparedTarget.success()) {
            return false;
        }
        targetWorldId = preparedTarget.worldId();

        // The return target is captured before any queue wait, so the player returns to where they
        // stood when the slip was requested, not where phasing later began.
        RealitySlipManager.ReturnTarget returnTarget = RealitySlipManager.captureReturnTarget(player);

        // Generated targets must be prepared first. The combined test fails when the world is
        // missing, when it is Familiar Backrooms with no per-player context, or when
        // prepareGeneratedSlip refuses. Because && binds tighter than ||, and the first test
        // short-circuits, get() is only reached when the world is present.
        if (preparedTarget.prepareGenerated()) {
            Optional<DreamspaceWorld> generatedWorld = DreamspaceWorldManager.getWorld(player.m_20194_(), targetWorldId);
            FamiliarBackroomsGenerator.GenerationContext familiarContext = generatedWorld.isPresent()
                    && generatedWorld.get().generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS
                    ? FamiliarBackroomsGenerator.contextForPlayer(uuid).orElse(null)
                    : null;
            if (generatedWorld.isEmpty()
                    || generatedWorld.get().generationType() == DreamspaceGenerationType.FAMILIAR_BACKROOMS
                    && familiarContext == null
                    || !DreamspaceSessionManager.prepareGeneratedSlip(player, generatedWorld.get(), familiarContext)) {
                // Discards any Familiar Backrooms generation that prepareTarget started for this
                // player.
                FamiliarBackroomsGenerator.cancelForPlayer(uuid);
                if (!quiet) {
                    player.m_213846_(Component.m_237113_("Could not prepare the generated Dreamspace instance."));
                }
                return false;
            }

            // The origin dimension is stored so tickQueuedSlips can drop the slip if the player
            // leaves that dimension while waiting.
            QUEUED_SLIPS.put(uuid, new QueuedSlip(
                    player.m_284548_().m_46472_(),
                    reason,
                    returnTarget,
                    targetWorldId,
                    quiet,
                    immediate
            ));
            Dreamshift.LOGGER.info("Queued reality slip for {} until generated Dreamspace {} is ready.",
                    player.m_36316_().getName(), targetWorldId);
            return true;
        }

        beginPhasing(player, reason, returnTarget, targetWorldId, quiet, immediate);
        return true;
    }

    /**
     * Moves a slip into the phasing stage and informs the session manager and the client. The
     * startY and f_19794_ values saved here are what fall distance and restorePhysics later use.
     */
    private static void beginPhasing(
            ServerPlayer player,
            SlipReason reason,
            RealitySlipManager.ReturnTarget returnTarget,
            ResourceLocation targetWorldId,
            boolean quiet,
            boolean immediate
    ) {
        player.m_8127_();
        // An immediate slip starts out holding still and attempts entry on the first tick
        PENDING_SLIPS.put(player.m_20148_(), new PendingSlip(
                player.m_284548_().m_46472_(),
                reason,
                returnTarget,
                player.m_20186_(),
                0,
                player.f_19794_,
                targetWorldId,
                quiet,
                immediate
        ));
        // The entry is stored before this call, so collision bypass and isShifting already report
        // the slip to anything this call triggers.
        DreamspaceSessionManager.onSlipStarted(player, returnTarget, targetWorldId, reason);
        applyPhasing(player);
        DreamshiftNetwork.sendPhasing(player, true);
        Dreamshift.LOGGER.debug(
                "Reality slip transition started for {}. Reason={}, targetWorld={}, origin dimension={}, startY={}",
                player.m_36316_().getName(),
                reason,
                targetWorldId,
                player.m_284548_().m_46472_().m_135782_(),
                player.m_20186_()
        );
    }

    /**
     * Runs the same checks as startSlip. The immediate flag reaches PendingSlip as awaitingInstall
     * once phasing begins, including after a queued wait.
     */
    public static boolean startImmediateSlip(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId) {
        return startSlip(player, reason, targetWorldId, false, true);
    }

    /**
     * Uses the 200-tick delay and quiet true, so refusals from the entry rules send no message.
     */
    public static boolean scheduleSlip(ServerPlayer player, SlipReason reason) {
        return scheduleSlip(player, reason, SCHEDULED_SLIP_DELAY_TICKS, true);
    }

    public static boolean scheduleSlip(ServerPlayer player, SlipReason reason, int delayTicks, boolean quiet) {
        return scheduleSlip(player, reason, null, delayTicks, quiet);
    }

    public static boolean scheduleSlip(ServerPlayer player, SlipReason reason, ResourceLocation targetWorldId) {
        return scheduleSlip(player, reason, targetWorldId, SCHEDULED_SLIP_DELAY_TICKS, true);
    }

    /**
     * Refuses if the player already has a slip in any stage, is m_5833_, or fails the entry rules.
     * Negative delays are clamped to 0, and the target is not resolved until the countdown ends.
     */
    public static boolean scheduleSlip(
            ServerPlayer player,
            SlipReason reason,
            ResourceLocation targetWorldId,
            int delayTicks,
            boolean quiet
    ) {
        UUID uuid = player.m_20148_();
        if (SCHEDULED_SLIPS.containsKey(uuid)
                || PENDING_SLIPS.containsKey(uuid)
                || QUEUED_SLIPS.containsKey(uuid)
                || player.m_5833_()
                || !RealitySlipManager.validateCanEnterDreamspace(player, quiet)) {
            return false;
        }

        SCHEDULED_SLIPS.put(uuid, new ScheduledSlip(reason, targetWorldId, Math.max(0, delayTicks), quiet));
        Dreamshift.LOGGER.debug("Reality slip scheduled for {}. Reason={}, targetWorld={}, delayTicks={}",
                player.m_36316_().getName(), reason, targetWorldId, Math.max(0, delayTicks));
        return true;
    }

    public static boolean expectsClientPhasingSync(ServerPlayer player) {
        return isCollisionBypassActive(player);
    }

    /**
     * True when a pending slip has already met a fall, duration or void threshold; awaitingInstall
     * is not considered.
     */
    public static boolean wouldTransferNow(ServerPlayer player) {
        PendingSlip pending = PENDING_SLIPS.get(player.m_20148_());
        return pending != null && shouldEnterDreamspace(player, pending);
    }

    /**
     * Covers queued and pending slips but not scheduled countdowns.
     */
    public static boolean isShifting(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        return PENDING_SLIPS.containsKey(uuid) || QUEUED_SLIPS.containsKey(uuid);
    }

    public static SlipReason getSlipReason(ServerPlayer player) {
        PendingSlip pending = PENDING_SLIPS.get(player.m_20148_());
        if (pending != null) {
            return pending.reason();
        }
        QueuedSlip queued = QUEUED_SLIPS.get(player.m_20148_());
        return queued == null ? null : queued.reason();
    }

    public static int getPhaseTicksElapsed(ServerPlayer player) {
        PendingSlip pending = PENDING_SLIPS.get(player.m_20148_());
        return pending == null ? 0 : pending.ticksElapsed();
    }

    /**
     * With no pending slip this returns the current Y, so any fall distance a caller computes from
     * it is zero.
     */
    public static double getPhaseStartY(ServerPlayer player) {
        PendingSlip pending = PENDING_SLIPS.get(player.m_20148_());
        return pending == null ? player.m_20186_() : pending.startY();
    }

    public static double getPhaseFallDistance(ServerPlayer player) {
        PendingSlip pending = PENDING_SLIPS.get(player.m_20148_());
        return pending == null ? 0.0D : getFallDistance(player, pending);
    }

    /**
     * Also true while DreamshiftTransitionMaskManager reports a transfer pending, independent of
     * this class's maps.
     */
    public static boolean isCollisionBypassActive(ServerPlayer player) {
        return PENDING_SLIPS.containsKey(player.m_20148_())
                || DreamshiftTransitionMaskManager.isTransferPending(player);
    }

    /**
     * Cancels a pending slip, or a queued one if there is none; scheduled countdowns are left
     * alone. Returns false if neither existed.
     */
    public static boolean cancelSlip(ServerPlayer player) {
        PendingSlip pending = PENDING_SLIPS.remove(player.m_20148_());
        if (pending == null) {
            QueuedSlip queued = QUEUED_SLIPS.remove(player.m_20148_());
            if (queued == null) {
                return false;
            }
            // A queued slip never started phasing, so only the session entry and the generation
            // are undone.
            DreamspaceSessionManager.cancelPendingEntry(player);
            FamiliarBackroomsGenerator.cancelForPlayer(player.m_20148_());
            return true;
        }

        DreamspaceSessionManager.cancelPendingEntry(player);
        FamiliarBackroomsGenerator.cancelForPlayer(player.m_20148_());
        DystopicRuinsAccess.restorePendingTransferItem(player);
        restorePhysics(player, pending);
        DreamshiftTransitionMaskManager.endNow(player);
        // The teleport back happens only in the origin dimension; after a dimension change the
        // player stays where they are.
        if (pending.originDimension().equals(player.m_284548_().m_46472_())) {
            RealitySlipManager.teleportToExactPosition(player, player.m_284548_(), pending.returnTarget());
        }
        return true;
    }

    /**
     * Runs on server stop. Queued slips use the UUID overload of cancelPendingEntry because the
     * player may be offline, and pending slips restore physics only for players still in the list.
     * The maps are cleared after the loops so the iteration is not disturbed.
     */
    public static void clear(MinecraftServer server) {
        for (UUID uuid : QUEUED_SLIPS.keySet()) {
            DreamspaceSessionManager.cancelPendingEntry(server, uuid);
            FamiliarBackroomsGenerator.cancelForPlayer(uuid);
        }
        for (UUID uuid : PENDING_SLIPS.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                DreamspaceSessionManager.cancelPendingEntry(player);
                DystopicRuinsAccess.restorePendingTransferItem(player);
                restorePhysics(player, PENDING_SLIPS.get(uuid));
                DreamshiftTransitionMaskManager.endNow(player);
            }
            FamiliarBackroomsGenerator.cancelForPlayer(uuid);
        }
        QUEUED_SLIPS.clear();
        PENDING_SLIPS.clear();
        SCHEDULED_SLIPS.clear();
    }

    /**
     * Order matters: queued slips that became ready, and scheduled slips that begin phasing
     * directly, are added to PENDING_SLIPS before this loop. They therefore get their first
     * phasing tick in the same server tick.
     */
    private static void tick(MinecraftServer server) {
        tickQueuedSlips(server);
        tickScheduledSlips(server);
        if (PENDING_SLIPS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, PendingSlip>> iterator = PENDING_SLIPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingSlip> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Offline players, and players failing m_6084_, lose the slip without a physics
            // restore. Online ones still have their mask ended and their group authorization
            // cleared.
            if (player == null || !player.m_6084_()) {
                if (player != null) {
                    DreamshiftTransitionMaskManager.endNow(player);
                    DystopicRuinsAccess.clearGroupAuthorization(player);
                    FamiliarBackroomsGenerator.cancelForPlayer(player.m_20148_());
                }
                FamiliarBackroomsGenerator.cancelForPlayer(entry.getKey());
                iterator.remove();
                continue;
            }

            PendingSlip pending = entry.getValue();
            // Backup for a dimension change the event listener did not handle. It counts as a
            // failed natural slip and restores physics, without teleporting the player back.
            if (!pending.originDimension().equals(player.m_284548_().m_46472_())) {
                startCooldownAfterFailedNaturalSlip(player, pending);
                DystopicRuinsAccess.restorePendingTransferItem(player);
                restorePhysics(player, pending);
                FamiliarBackroomsGenerator.cancelForPlayer(player.m_20148_());
                iterator.remove();
                continue;
            }

            // Phasing is reapplied on every tick, not only once at the start.
            applyPhasing(player);
            // While awaiting install the player is held in place instead of sinking.
            if (pending.awaitingInstall()) {
                holdPhaseMovement(player);
            } else {
                controlPhaseMovement(player);
            }
            int ticksElapsed = pending.ticksElapsed() + 1;
            PendingSlip updatedPending = pending.withTicksElapsed(ticksElapsed);
            // A slip awaiting install retries entry on every tick; otherwise entry is attempted
            // only once a threshold is met. Quiet mode is on if either the config or the slip asks
            // for it.
            if (updatedPending.awaitingInstall() || shouldEnterDreamspace(player, updatedPending)) {
                DreamshiftConfig config = DreamshiftConfig.get();
                DreamspaceSessionManager.EntryAttempt attempt = DreamspaceSessionManager.attemptEnterViaSlip(
                        player,
                        pending.reason(),
                        pending.returnTarget(),
                        config.slipQuietMode || pending.quiet(),
                        pending.targetWorldId()
                );
                // INSTALLING keeps the slip alive and held still, now pointing at the target id
                // the session manager reported. The log fires only on the change into waiting, so
                // an immediate slip, which starts with awaitingInstall true, never logs it.
                if (attempt.status() == DreamspaceSessionManager.EntryStatus.INSTALLING) {
                    PendingSlip awaitingSlip = updatedPending
                            .withTargetWorldId(attempt.targetWorldId())
                            .withAwaitingInstall(true);
                    entry.setValue(awaitingSlip);
                    if (!pending.awaitingInstall()) {
                        Dreamshift.LOGGER.info("Reality slip for {} is holding phasing while Dreamspace {} finishes installing.",
                                player.m_36316_().getName(), attempt.targetWorldId());
                    }
                    continue;
                }

                // Any status other than INSTALLING ends the slip. Physics and client phasing are
                // restored in every case. Only a result other than ENTERED also ends the mask,
                // restores the transfer item, starts a cooldown and teleports the player back.
                iterator.remove();
                restorePhysics(player, pending);
                FamiliarBackroomsGenerator.cancelForPlayer(player.m_20148_());
                if (attempt.status() == DreamspaceSessionManager.EntryStatus.ENTERED) {
                    Dreamshift.LOGGER.debug("Reality slip phase completed for {}. ticks={}, fallDistance={}, targetWorld={}",
                            player.m_36316_().getName(),
                            updatedPending.ticksElapsed(),
                            getFallDistance(player, updatedPending),
                            attempt.targetWorldId());
                } else {
                    DreamshiftTransitionMaskManager.endNow(player);
                    DystopicRuinsAccess.restorePendingTransferItem(player);
                    startCooldownAfterFailedNaturalSlip(player, pending);
                    RealitySlipManager.teleportToExactPosition(player, player.m_284548_(), pending.returnTarget());
                }
                continue;
            }

            entry.setValue(updatedPending);
            logPhaseDebug(player, updatedPending);
            // Downward velocity is forced to at least 0.18 per tick. Less than 0.05 blocks of drop
            // after five ticks suggests the client is not applying the phasing sync.
            if (ticksElapsed == 5 && getFallDistance(player, updatedPending) < 0.05D) {
                Dreamshift.LOGGER.warn(
                        "Dreamshift phasing may not be active on the client for {} (little vertical movement after 5 ticks). Ensure Fabric/Forge client entrypoints register {}.",
                        player.m_36316_().getName(),
                        DreamshiftNetwork.PHASING_SYNC
                );
            }
        }
    }

    /**
     * Polls preparation for each queued slip. Leaving the origin dimension or becoming m_5833_
     * cancels the slip, and WAITING leaves it in the queue.
     */
    private static void tickQueuedSlips(MinecraftServer server) {
        Iterator<Map.Entry<UUID, QueuedSlip>> iterator = QUEUED_SLIPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, QueuedSlip> entry = iterator.next();
            UUID uuid = entry.getKey();
            QueuedSlip queued = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player == null || !player.m_6084_()) {
                DreamspaceSessionManager.cancelPendingEntry(server, uuid);
                FamiliarBackroomsGenerator.cancelForPlayer(uuid);
                iterator.remove();
                continue;
            }
            if (player.m_5833_() || !queued.originDimension().equals(player.m_284548_().m_46472_())) {
                DreamspaceSessionManager.cancelPendingEntry(player);
                FamiliarBackroomsGenerator.cancelForPlayer(uuid);
                iterator.remove();
                continue;
            }

            DreamspaceSessionManager.PreparationStatus status =
                    DreamspaceSessionManager.pollGeneratedSlipPreparation(player, queued.targetWorldId());
            if (status == DreamspaceSessionManager.PreparationStatus.WAITING) {
                continue;
            }

            iterator.remove();
            // A failed generation counts as a failed natural slip for cooldowns, and the player is
            // told unless the slip is quiet.
            if (status == DreamspaceSessionManager.PreparationStatus.FAILED) {
                FamiliarBackroomsGenerator.cancelForPlayer(uuid);
                startCooldownAfterFailedNaturalSlip(player, queued.reason());
                if (!queued.quiet()) {
                    player.m_213846_(Component.m_237113_("The Familiar Backrooms failed to finish generating."));
                }
                continue;
            }

            // The saved return target and immediate flag carry over, but startY is taken from the
            // player's position at this moment.
            beginPhasing(player, queued.reason(), queued.returnTarget(), queued.targetWorldId(), queued.quiet(), queued.immediate());
            Dreamshift.LOGGER.info("Generated Dreamspace {} is ready; beginning reality slip for {}.",
                    queued.targetWorldId(), player.m_36316_().getName());
        }
    }

    /**
     * Counts down once per tick. A delay of 200 fires on the 200th tick, and delays of 0 or 1 fire
     * on the first tick after scheduling. Offline players, or players failing m_6084_, simply lose
     * the countdown.
     */
    private static void tickScheduledSlips(MinecraftServer server) {
        if (SCHEDULED_SLIPS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, ScheduledSlip>> iterator = SCHEDULED_SLIPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ScheduledSlip> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_()) {
                iterator.remove();
                continue;
            }

            ScheduledSlip scheduled = entry.getValue();
            int ticksRemaining = scheduled.ticksRemaining() - 1;
            if (ticksRemaining > 0) {
                entry.setValue(scheduled.withTicksRemaining(ticksRemaining));
                continue;
            }

            // The entry is removed before startSlip runs, so a refused start drops the schedule
            // with no retry. Quiet comes from the schedule, and immediate is always false.
            iterator.remove();
            startSlip(player, scheduled.reason(), scheduled.targetWorldId(), scheduled.quiet());
        }
    }

    /**
     * Works out which world to enter and whether it must be prepared first. An explicit unknown id
     * fails, and no selected world succeeds with a null id. POCKET_HORIZON needs preparation,
     * while other types that are not Familiar Backrooms go straight to phasing.
     */
    private static PreparedTarget prepareTarget(
            ServerPlayer player,
            SlipReason reason,
            ResourceLocation requestedWorldId,
            boolean quiet
    ) {
        boolean explicitTarget = requestedWorldId != null;
        Optional<DreamspaceWorld> selectedWorld = explicitTarget
                ? DreamspaceWorldManager.getWorld(player.m_20194_(), requestedWorldId)
                : DreamspaceWorldManager.selectForOrdinarySlip(player, reason, null);
        if (explicitTarget && selectedWorld.isEmpty()) {
            if (!quiet) {
                player.m_213846_(Component.m_237110_("command.dreamshift.slip.unknown_world", requestedWorldId));
            }
            return new PreparedTarget(false, requestedWorldId, false);
        }

        if (selectedWorld.isEmpty()) {
            return new PreparedTarget(true, null, false);
        }

        DreamspaceWorld world = selectedWorld.get();
        if (world.generationType() == DreamspaceGenerationType.POCKET_HORIZON) {
            return new PreparedTarget(true, world.id(), true);
        }
        if (world.generationType() != DreamspaceGenerationType.FAMILIAR_BACKROOMS) {
            return new PreparedTarget(true, world.id(), false);
        }

        // A SLIPPAGE slip with a pending follow invite goes to the Familiar Backrooms world
        // without calling FamiliarBackroomsGenerator.
        boolean followRequestedTarget = reason == SlipReason.SLIPPAGE
                && DreamspaceSessionManager.hasPendingFollowInvite(player.m_20148_());
        if (followRequestedTarget) {
            return new PreparedTarget(true, world.id(), false);
        }

        // Generation is used only when the player is eligible and prepare returns a non-empty
        // result; such slips then go through the queue.
        if (FamiliarBackroomsGenerator.isEligible(player, reason)
                && !FamiliarBackroomsGenerator.prepare(player).isEmpty()) {
            return new PreparedTarget(true, world.id(), true);
        }
        // An explicit Familiar Backrooms request that cannot be generated fails. An automatic one
        // falls back to selectPackaged and fails only if that is empty.
        if (explicitTarget) {
            if (!quiet) {
                player.m_213846_(Component.m_237113_("Familiar Backrooms requires a solid floor within 16 blocks."));
            }
            return new PreparedTarget(false, world.id(), false);
        }

        Optional<DreamspaceWorld> fallback = DreamspaceWorldManager.selectPackaged(player, null);
        return new PreparedTarget(
                fallback.isPresent(),
                fallback.map(DreamspaceWorld::id).orElse(null),
                false
        );
    }

    private static void applyPhasing(ServerPlayer player) {
        player.m_6853_(false);
        player.m_183634_();
        player.m_20301_(player.m_6062_());
    }

    /**
     * Turns the client phasing flag off and puts f_19794_ back to the value saved when phasing
     * began.
     */
    private static void restorePhysics(ServerPlayer player, PendingSlip pending) {
        DreamshiftNetwork.sendPhasing(player, false);
        player.f_19794_ = pending.originalNoPhysics();
        player.m_183634_();
    }

    /**
     * Cleanup for quit, death and dimension change. Unlike cancelSlip, it clears group
     * authorization instead of restoring the transfer item, and it never teleports the player
     * back.
     */
    private static void removeSlipAndRestorePhysics(ServerPlayer player) {
        QueuedSlip queued = QUEUED_SLIPS.remove(player.m_20148_());
        if (queued != null) {
            DreamspaceSessionManager.cancelPendingEntry(player);
            FamiliarBackroomsGenerator.cancelForPlayer(player.m_20148_());
        }
        PendingSlip pending = PENDING_SLIPS.remove(player.m_20148_());
        if (pending != null) {
            DreamspaceSessionManager.cancelPendingEntry(player);
            FamiliarBackroomsGenerator.cancelForPlayer(player.m_20148_());
            DystopicRuinsAccess.clearGroupAuthorization(player);
            restorePhysics(player, pending);
            DreamshiftTransitionMaskManager.endNow(player);
        }
    }

    /**
     * Example: x 0.3 and z 0.4 give a speed of 0.5; with slipMaxHorizontalSpeed 0.25 the scale is
     * 0.5, giving 0.15 and 0.2. The speed > 0 test keeps the division defined when the configured
     * maximum is negative.
     */
    private static void controlPhaseMovement(ServerPlayer player) {
        DreamshiftConfig config = DreamshiftConfig.get();
        Vec3 movement = player.m_20184_();
        double x = movement.f_82479_;
        double z = movement.f_82481_;

        if (config.slipDisableHorizontalControl) {
            x = 0.0D;
            z = 0.0D;
        } else {
            double horizontalSpeed = Math.sqrt((x * x) + (z * z));
            if (horizontalSpeed > config.slipMaxHorizontalSpeed && horizontalSpeed > 0.0D) {
                double scale = config.slipMaxHorizontalSpeed / horizontalSpeed;
                x *= scale;
                z *= scale;
            }
        }

        double y = movement.f_82480_;
        // Downward speed is at least 0.18 per tick: a y of 0.1 becomes -0.18, while -0.5 is kept
        // as it is.
        double transitionFallSpeed = -0.18D;
        y = Math.min(y, transitionFallSpeed);

        player.m_20334_(x, y, z);
        player.f_19864_ = true;
    }

    /**
     * Setting velocity to zero on every tick keeps the player in place while the world installs.
     */
    private static void holdPhaseMovement(ServerPlayer player) {
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * Any one of three thresholds is enough: the configured fall distance, the configured tick
     * count, or the void margin.
     */
    private static boolean shouldEnterDreamspace(ServerPlayer player, PendingSlip pending) {
        DreamshiftConfig config = DreamshiftConfig.get();
        return getFallDistance(player, pending) >= config.slipMinimumFallDistance
                || pending.ticksElapsed() >= config.slipPhaseDurationTicks
                || player.m_20186_() <= player.m_284548_().m_141937_() - VOID_DANGER_MARGIN;
    }

    /**
     * Rising above startY counts as zero: startY 70 with Y 67.5 gives 2.5, and Y 72 gives 0.
     */
    private static double getFallDistance(ServerPlayer player, PendingSlip pending) {
        return Math.max(0.0D, pending.startY() - player.m_20186_());
    }

    private static boolean isPhaseDamage(boolean inWall, boolean fall) {
        return inWall || fall;
    }

    private static void startCooldownAfterFailedNaturalSlip(ServerPlayer player, PendingSlip pending) {
        startCooldownAfterFailedNaturalSlip(player, pending.reason());
    }

    /**
     * Only VOID_FALL and RANDOM slips start a cooldown on failure; a slip with any other reason
     * can be retried at once.
     */
    private static void startCooldownAfterFailedNaturalSlip(ServerPlayer player, SlipReason reason) {
        if (reason == SlipReason.VOID_FALL || reason == SlipReason.RANDOM) {
            NaturalSlipCooldowns.start(player);
        }
    }

    /**
     * Logs on tick 1 and on every tenth tick, and returns early when debug logging is off to skip
     * the work.
     */
    private static void logPhaseDebug(ServerPlayer player, PendingSlip pending) {
        if (!Dreamshift.LOGGER.isDebugEnabled()) {
            return;
        }

        int ticks = pending.ticksElapsed();
        if (ticks == 1 || ticks % 10 == 0) {
            Dreamshift.LOGGER.debug(
                    "Dreamshift phase tick {} for {}: y={}, startY={}, fallDistance={}, shifting={}",
                    ticks,
                    player.m_36316_().getName(),
                    player.m_20186_(),
                    pending.startY(),
                    getFallDistance(player, pending),
                    true
            );
        }
    }

    /**
     * Immutable phasing state that the tick loop replaces through the with-methods and
     * entry.setValue. awaitingInstall starts equal to the immediate flag.
     */
    private record PendingSlip(
            ResourceKey<Level> originDimension,
            SlipReason reason,
            RealitySlipManager.ReturnTarget returnTarget,
            double startY,
            int ticksElapsed,
            boolean originalNoPhysics,
            ResourceLocation targetWorldId,
            boolean quiet,
            boolean awaitingInstall
    ) {
        private PendingSlip withTicksElapsed(int ticks) {
            return new PendingSlip(originDimension, reason, returnTarget, startY, ticks, originalNoPhysics, targetWorldId, quiet, awaitingInstall);
        }

        private PendingSlip withTargetWorldId(ResourceLocation worldId) {
            return new PendingSlip(originDimension, reason, returnTarget, startY, ticksElapsed, originalNoPhysics, worldId, quiet, awaitingInstall);
        }

        private PendingSlip withAwaitingInstall(boolean waitingForInstall) {
            return new PendingSlip(originDimension, reason, returnTarget, startY, ticksElapsed, originalNoPhysics, targetWorldId, quiet, waitingForInstall);
        }
    }

    /**
     * Holds what beginPhasing needs once preparation finishes; the origin dimension lets the slip
     * be dropped if the player leaves while waiting.
     */
    private record QueuedSlip(
            ResourceKey<Level> originDimension,
            SlipReason reason,
            RealitySlipManager.ReturnTarget returnTarget,
            ResourceLocation targetWorldId,
            boolean quiet,
            boolean immediate
    ) {
    }

    /**
     * ticksRemaining is clamped to at least 0 before it is stored.
     */
    private record ScheduledSlip(
            SlipReason reason,
            ResourceLocation targetWorldId,
            int ticksRemaining,
            boolean quiet
    ) {
        private ScheduledSlip withTicksRemaining(int ticks) {
            return new ScheduledSlip(reason, targetWorldId, ticks, quiet);
        }
    }

    /**
     * success false means the slip is refused. worldId may be null on success when no world was
     * selected, and it is passed on as the target anyway. prepareGenerated sends the slip through
     * the queue.
     */
    private record PreparedTarget(boolean success, ResourceLocation worldId, boolean prepareGenerated) {
    }
}
