/*
 * Keeps players from dying in, or staying stuck in, a dreamspace by hooking server tick, join,
 * quit, dimension-change, death, hurt and stopping events in init. Two in-memory maps keyed by
 * player UUID hold game-time deadlines: one for the random unscripted return timer, one for a
 * short damage-immunity window opened by protectAfterReturn. Death, void damage and fatal falls
 * inside a dreamspace are cancelled, and the policy from DreamspaceReturnPolicyRegistry decides
 * whether the player is sent back. Persistent anchors are written on entering a dreamspace and
 * read on join to rescue players whose dreamspace no longer holds them.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.complex.ComplexMemory;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.dreamspace.JourneyAngelicStationFlow;
import dev.dorrario.dreamshift.slip.RealitySlipManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DreamspaceReturnFailsafeManager {
    /**
     * Length of the post-return damage immunity in game ticks; protectAfterReturn also raises
     * f_19802_ to at least this value.
     */
    private static final int RETURN_DAMAGE_GRACE_TICKS = 20;
    /**
     * Game time at which the unscripted timer forces a return; created lazily in tick and dropped
     * once the player leaves a dreamspace, the timer is disabled or the player is gone.
     */
    private static final Map<UUID, Long> UNSCRIPTED_RETURN_DEADLINES = new HashMap<>();
    /**
     * Game time until which hurt and death events are cancelled; entries expire in tick or on read
     * in isReturnDamageGraceActive.
     */
    private static final Map<UUID, Long> RETURN_DAMAGE_GRACE_DEADLINES = new HashMap<>();

    private DreamspaceReturnFailsafeManager() {
    }

    /**
     * Call once at startup, since each call registers another full set of listeners.
     */
    public static void init() {
        TickEvent.SERVER_POST.register(DreamspaceReturnFailsafeManager::tick);
        PlayerEvent.PLAYER_JOIN.register(DreamspaceReturnFailsafeManager::onPlayerJoin);
        PlayerEvent.PLAYER_QUIT.register(player -> {
            UNSCRIPTED_RETURN_DEADLINES.remove(player.m_20148_());
            RETURN_DAMAGE_GRACE_DEADLINES.remove(player.m_20148_());
        });
        // Leaving for a non-dreamspace dimension cancels the pending timer; moving between
        // dreamspaces keeps it running.
        PlayerEvent.CHANGE_DIMENSION.register((player, from, to) -> {
            if (!DreamspaceRegistry.isDreamspaceDimension(to)) {
                UNSCRIPTED_RETURN_DEADLINES.remove(player.m_20148_());
            }
            updateReturnAnchorOnDimensionChange(player, from, to);
        });
        // The grace check comes before the dreamspace check, so a player who has just been
        // returned to a normal dimension is still spared death during the grace window.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (!(entity instanceof ServerPlayer player)) {
                return EventResult.pass();
            }
            if (isReturnDamageGraceActive(player)) {
                player.m_21153_(player.m_21233_());
                player.f_19864_ = true;
                // interruptFalse cancels the death, so the player stays alive.
                return EventResult.interruptFalse();
            }
            if (!RealitySlipManager.isInDreamspace(player)) {
                return EventResult.pass();
            }
            player.m_21153_(player.m_21233_());
            player.m_183634_();
            player.f_19864_ = true;
            // A failed return still cancels the death; the player stays in the dreamspace with
            // their snapshot and anchors kept for a later attempt.
            if (!RealitySlipManager.returnFromDreamspace(player)) {
                Dreamshift.LOGGER.warn(
                    "Cancelled death for {} inside Dreamspace, but could not return them yet; retaining their inventory snapshot and return anchors.",
                    player.m_36316_().getName()
                );
            }
            return EventResult.interruptFalse();
        });
        EntityEvent.LIVING_HURT.register((entity, source, amount) -> {
            if (!(entity instanceof ServerPlayer player)) {
                return EventResult.pass();
            }
            // During the grace window every hurt event is cancelled, whatever the dimension.
            if (isReturnDamageGraceActive(player)) {
                return EventResult.interruptFalse();
            }
            if (!RealitySlipManager.isInDreamspace(player)) {
                return EventResult.pass();
            }
            DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
            // Void damage is matched by exact damage type, falls by tag; void is checked first, so
            // it wins if both match.
            if (source.m_276093_(DamageTypes.f_268724_) && policy.voidDamageReturnEnabled()) {
                return handleDamageReturn(player, policy.onVoidDamage(player));
            }
            if (source.m_269533_(DamageTypeTags.f_268549_)
                && policy.fatalFallReturnEnabled()
                && amount >= player.m_21223_() + player.m_6103_()) {
                return handleDamageReturn(player, policy.onFatalFall(player));
            }
            return EventResult.pass();
        });
        // The maps are static, so without clearing they would carry over into a later server
        // started in the same process.
        LifecycleEvent.SERVER_STOPPING.register(server -> {
            UNSCRIPTED_RETURN_DEADLINES.clear();
            RETURN_DAMAGE_GRACE_DEADLINES.clear();
        });
    }

    /**
     * Deadline is now plus the grace length: at game time 1000 it is 1020, and
     * isReturnDamageGraceActive reports true through 1019. Math.max never lowers an already larger
     * f_19802_.
     */
    public static void protectAfterReturn(ServerPlayer player) {
        long now = player.m_20194_().m_129783_().m_46467_();
        RETURN_DAMAGE_GRACE_DEADLINES.put(player.m_20148_(), now + RETURN_DAMAGE_GRACE_TICKS);
        player.m_183634_();
        player.f_19802_ = Math.max(player.f_19802_, RETURN_DAMAGE_GRACE_TICKS);
    }

    /**
     * Returns true when the sleep is intercepted, false when the caller should let it proceed. The
     * sleep is recorded in ComplexMemory before the dreamspace check, so it is logged everywhere.
     */
    public static boolean handleSleepAttempt(ServerPlayer player) {
        ComplexMemory.recordSleep(player);
        if (!RealitySlipManager.isInDreamspace(player)) {
            return false;
        }
        DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
        // onSleepAttempt is consulted only for scripted policies; unscripted ones always return
        // the player to origin.
        DreamspaceReturnPolicy.ScriptedAction action = policy.isScripted()
            ? policy.onSleepAttempt(player)
            : DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN;
        return handleInterceptedAction(player, action);
    }

    public static boolean handleDimensionChangeAttempt(ServerPlayer player, ResourceKey<Level> destination) {
        // Nothing is intercepted outside a dreamspace or when the destination is the current
        // dimension.
        if (!RealitySlipManager.isInDreamspace(player) || player.m_284548_().m_46472_().equals(destination)) {
            return false;
        }
        DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
        // SLIPPAGE_PORTAL is scripted and answers ALLOW here, so its players may change dimension
        // freely.
        DreamspaceReturnPolicy.ScriptedAction action = policy.isScripted()
            ? policy.onDimensionChangeAttempt(player, destination)
            : DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN;
        return handleInterceptedAction(player, action);
    }

    /**
     * Uniform pick in the inclusive config range, hence the +1: minimum 1200 and maximum 2400 give
     * 1200 to 2400. Expects maximum to be at least minimum.
     */
    static int randomUnscriptedDurationTicks(RandomSource random) {
        DreamshiftConfig config = DreamshiftConfig.get();
        int minimum = config.unscriptedDreamspaceMinDurationTicks;
        int maximum = config.unscriptedDreamspaceMaxDurationTicks;
        return minimum + random.m_188503_(maximum - minimum + 1);
    }

    private static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        // Entries are dropped once strictly past their deadline or when the player is no longer in
        // the player list.
        RETURN_DAMAGE_GRACE_DEADLINES.entrySet().removeIf(entry ->
            entry.getValue() < now || server.m_6846_().m_11259_(entry.getKey()) == null
        );
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (!RealitySlipManager.isInDreamspace(player)) {
                UNSCRIPTED_RETURN_DEADLINES.remove(player.m_20148_());
                continue;
            }
            DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
            // The global config switch, the policy's per-player timer flag or the station flow
            // each disable the timer and discard any pending deadline, so re-enabling starts a
            // fresh random duration.
            if (DreamshiftConfig.get().preventDreamspaceReturnTimer
                || !policy.randomReturnTimerEnabled(player)
                || JourneyAngelicStationFlow.shouldSuppressUnscriptedGuidance(player)) {
                UNSCRIPTED_RETURN_DEADLINES.remove(player.m_20148_());
                continue;
            }
            // The deadline is fixed on first sight, not rerolled each tick: first seen at game
            // time 5000 with a roll of 1800 gives 6800, and the return fires on the first tick at
            // or after it.
            long deadline = UNSCRIPTED_RETURN_DEADLINES.computeIfAbsent(
                player.m_20148_(),
                ignored -> now + randomUnscriptedDurationTicks(player.m_217043_())
            );
            if (now >= deadline) {
                // Removed before returning, so if the return fails and the player stays, the next
                // tick rolls a new deadline instead of retrying every tick.
                UNSCRIPTED_RETURN_DEADLINES.remove(player.m_20148_());
                RealitySlipManager.returnFromDreamspace(player);
            }
        }
        // The loop above visits only online players, so deadlines of players who are gone are
        // swept here.
        Iterator<UUID> iterator = UNSCRIPTED_RETURN_DEADLINES.keySet().iterator();
        while (iterator.hasNext()) {
            if (server.m_6846_().m_11259_(iterator.next()) == null) {
                iterator.remove();
            }
        }
    }

    /**
     * A successful rescue skips the login hook. A player still inside a dreamspace on join goes
     * through onLogin for scripted policies and straight back to origin otherwise.
     */
    private static void onPlayerJoin(ServerPlayer player) {
        if (rescueFromMissingDreamspace(player)) {
            return;
        }
        if (!RealitySlipManager.isInDreamspace(player)) {
            return;
        }
        DreamspaceReturnPolicy policy = DreamspaceReturnPolicyRegistry.resolve(player);
        DreamspaceReturnPolicy.ScriptedAction action = policy.isScripted()
            ? policy.onLogin(player)
            : DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN;
        handleInterceptedAction(player, action);
    }

    /**
     * Entering a dreamspace stores an anchor of the dreamspace id, the target from
     * ensureStoredReturnTarget for the source dimension and the entry game time; going anywhere
     * else deletes it. Moving between dreamspaces rewrites it with the new dreamspace id.
     */
    private static void updateReturnAnchorOnDimensionChange(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        DreamspaceReturnAnchors anchors = DreamspaceReturnAnchors.get(server);
        if (DreamspaceRegistry.isDreamspaceDimension(to)) {
            Optional<RealitySlipManager.ReturnTarget> returnTarget = RealitySlipManager.ensureStoredReturnTarget(player, from);
            returnTarget.ifPresent(target -> anchors.put(
                player.m_20148_(),
                new DreamspaceReturnAnchors.ReturnAnchor(
                    to.m_135782_(),
                    target.dimension(),
                    target.x(),
                    target.y(),
                    target.z(),
                    target.yaw(),
                    target.pitch(),
                    server.m_129783_().m_46467_()
                )
            ));
            return;
        }
        if (!DreamspaceRegistry.isDreamspaceDimension(to)) {
            anchors.remove(player.m_20148_());
        }
    }

    /**
     * Converts the stored anchor to a ReturnTarget, dropping the dreamspace id and timestamp;
     * empty with no server or no anchor.
     */
    public static Optional<RealitySlipManager.ReturnTarget> getSavedReturnAnchor(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return Optional.empty();
        }
        return DreamspaceReturnAnchors.get(server).get(player.m_20148_())
            .map(anchor -> new RealitySlipManager.ReturnTarget(
                anchor.returnDimensionId(),
                anchor.x(),
                anchor.y(),
                anchor.z(),
                anchor.yaw(),
                anchor.pitch()
            ));
    }

    public static void clearSavedReturnAnchor(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            DreamspaceReturnAnchors.get(server).remove(player.m_20148_());
        }
    }

    /**
     * Applies only to a player who joins outside any dreamspace yet still has a saved anchor.
     */
    private static boolean rescueFromMissingDreamspace(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        if (RealitySlipManager.isInDreamspace(player)) {
            return false;
        }
        DreamspaceReturnAnchors anchors = DreamspaceReturnAnchors.get(server);
        Optional<DreamspaceReturnAnchors.ReturnAnchor> anchor = anchors.get(player.m_20148_());
        if (anchor.isEmpty()) {
            return false;
        }
        return returnToAnchor(player, anchor.get());
    }

    /**
     * Tries returnAfterDreamspaceRespawn first. If that fails but the saved return dimension still
     * exists, the anchor is kept for a retry and false is returned; only when that dimension is
     * missing does it fall back to overworld spawn.
     */
    private static boolean returnToAnchor(ServerPlayer player, DreamspaceReturnAnchors.ReturnAnchor anchor) {
        MinecraftServer server = player.m_20194_();
        ResourceKey<Level> returnDimension = ResourceKey.m_135785_(Registries.f_256858_, anchor.returnDimensionId());
        // Looked up before the attempt and used only to choose between retry and fallback.
        ServerLevel returnLevel = server.m_129880_(returnDimension);
        if (RealitySlipManager.returnAfterDreamspaceRespawn(player)) {
            Dreamshift.LOGGER.info(
                "Rescued {} from missing Dreamspace {} back to {} at [{}, {}, {}].",
                player.m_36316_().getName(),
                anchor.dreamspaceDimensionId(),
                anchor.returnDimensionId(),
                anchor.x(),
                anchor.y(),
                anchor.z()
            );
            return true;
        }
        if (returnLevel != null) {
            Dreamshift.LOGGER.warn(
                "Could not safely rescue {} from missing Dreamspace {}; retaining the saved return anchor for a retry.",
                player.m_36316_().getName(),
                anchor.dreamspaceDimensionId()
            );
            return false;
        }
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        RealitySlipManager.teleportToExactPosition(
            player,
            overworld,
            new Vec3(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D),
            player.m_146908_(),
            player.m_146909_()
        );
        Dreamshift.LOGGER.warn(
            "Rescued {} from missing Dreamspace {} to overworld spawn because saved return dimension {} is unavailable.",
            player.m_36316_().getName(),
            anchor.dreamspaceDimensionId(),
            anchor.returnDimensionId()
        );
        // Both the stored position and the anchor are cleared so a later join does not rescue
        // again.
        RealitySlipManager.clearStoredReturnPosition(player);
        DreamspaceReturnAnchors.get(server).remove(player.m_20148_());
        return true;
    }

    /**
     * Returns whether the event was intercepted: ALLOW returns false; HANDLED intercepts without
     * moving the player; RETURN_TO_ORIGIN intercepts and sends them back.
     */
    private static boolean handleInterceptedAction(ServerPlayer player, DreamspaceReturnPolicy.ScriptedAction action) {
        if (action == DreamspaceReturnPolicy.ScriptedAction.ALLOW) {
            return false;
        }
        if (action == DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN) {
            RealitySlipManager.returnFromDreamspace(player);
        }
        return true;
    }

    /**
     * Damage is cancelled for every action, even ALLOW; only RETURN_TO_ORIGIN also sends the
     * player back.
     */
    private static EventResult handleDamageReturn(
        ServerPlayer player,
        DreamspaceReturnPolicy.ScriptedAction action
    ) {
        player.m_183634_();
        if (action == DreamspaceReturnPolicy.ScriptedAction.RETURN_TO_ORIGIN) {
            RealitySlipManager.returnFromDreamspace(player);
        }
        return EventResult.interruptFalse();
    }

    /**
     * Reads the same overworld game time as protectAfterReturn and tick; an expired entry is
     * removed on read.
     */
    private static boolean isReturnDamageGraceActive(ServerPlayer player) {
        Long deadline = RETURN_DAMAGE_GRACE_DEADLINES.get(player.m_20148_());
        if (deadline == null) {
            return false;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        if (deadline <= now) {
            RETURN_DAMAGE_GRACE_DEADLINES.remove(player.m_20148_());
            return false;
        }
        return true;
    }
}
