/*
 * Runs a timed reactor event per dimension. A right-click on a matching core in a Pocket Horizon
 * dimension creates a ReactorState, builds an enclosing spire and stores the state in
 * ReactorSavedData. A post-tick server handler then ages each state and dispatches to the handler
 * for the phase that age falls in; those handlers change blocks, spawn tagged items and pigmen,
 * send pulses to players, and open or close the reality-tear portal surfaces. Once the age reaches
 * the final pulse the state is exit-ready: the core stays in place and clicking it returns the
 * player. States are keyed by dimension, so each dimension holds at most one reactor.
 */
package dev.dorrario.dreamshift.pockethorizon;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.block.NetherReactorCoreBlock;
import dev.dorrario.dreamshift.compat.portal.PortalCompatManager;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.PocketZombiePigmanEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModBlocks;
import dev.dorrario.dreamshift.registry.ModEntityTypes;
import dev.dorrario.dreamshift.slip.RealitySlipManager;
import dev.dorrario.dreamshift.world.DreamspaceEnvironmentManager;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicy;
import dev.dorrario.dreamshift.world.DreamspaceReturnPolicyRegistry;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the classic Nether Reactor event inside Pocket Horizon.
 *
 * <p>The event advances on every server tick. All state is server-authoritative and
 * persisted in world data through {@link ReactorSavedData}.
 */
public final class PocketHorizonReactorEvent {
    public static final int TICKS_PER_SECOND = 20;

    /**
     * Tick 920 (second 46) is the last tick phaseAt still reports as AUTHENTIC, and the
     * degradation tiers are measured from it.
     */
    public static final int AUTHENTIC_END_TICK = 46 * TICKS_PER_SECOND;
    /**
     * Tick 1520 is the only tick on which the horizon pulse fires, and it opens the reality-tear
     * window, which lasts until tick 1620 exclusive.
     */
    public static final int ENVIRONMENT_REACTION_TICK = 76 * TICKS_PER_SECOND;
    /** How long the reactor's reality tear stays open. */
    public static final int REALITY_TEAR_LIFETIME_TICKS = 5 * TICKS_PER_SECOND;
    /**
     * From tick 2080 phaseAt returns EXIT_READY, so finishAsExit runs on that tick, and the state
     * then stops aging.
     */
    public static final int FINAL_PULSE_TICK = 104 * TICKS_PER_SECOND;
    /** Reactor drops at least this old are removed. */
    public static final int AUTHENTIC_DROP_LIFETIME_TICKS = 30 * TICKS_PER_SECOND;

    // Seconds at which the authentic phase advances to its next level.
    private static final int[] LEVEL_CHANGE_SECONDS = {10, 13, 20, 22, 25, 30, 34, 36, 38, 40};
    /**
     * Degradation pulse ticks run from 1000 to 1480, and the last one also freezes every pigman.
     */
    private static final int[] DEGRADATION_PULSES = seconds(50, 54, 58, 62, 66, 70, 74);
    /**
     * Overload pulse ticks run from 1600 to 1960; a pulse's index in this array scales spire
     * damage and intensity, and from index 5 a pigman is removed.
     */
    private static final int[] OVERLOAD_PULSES = seconds(80, 84, 87, 90, 92, 94, 95, 96, 97, 98);

    /**
     * This caps the pigmen counted within 7 blocks of the core; trySpawnPigmen only fills the gap
     * up to it.
     */
    private static final int PE_MAX_ENEMIES = 3;
    /**
     * This matches the room buildSpire carves, which is 15 blocks across (dx -7 to 7) and 4 high
     * (y offsets -1 to 2), so the portal surfaces line its inside.
     */
    private static final double REACTOR_ROOM_WIDTH = 15.0D;
    private static final double REACTOR_ROOM_HEIGHT = 4.0D;
    /**
     * This small shift pulls each portal surface just inside the room wall it faces.
     */
    private static final double PORTAL_SURFACE_EPSILON = 0.001D;
    /**
     * All six faces are listed, so the tear covers every inner surface of the room, and
     * closeRealityTear removes the same six ids.
     */
    private static final Direction[] REACTOR_ROOM_FACES = {
        Direction.NORTH, Direction.SOUTH, Direction.WEST,
        Direction.EAST, Direction.UP, Direction.DOWN
    };
    /**
     * The packed core position follows this prefix, giving each reactor its own tag for the
     * entities it spawns.
     */
    private static final String ENTITY_TAG_PREFIX = "dreamshift_pocket_reactor_";
    private static final DreamspaceReturnPolicy RETURN_POLICY = DreamspaceReturnPolicy.scripted();

    /**
     * This flag makes init idempotent, so repeated calls register no duplicate handlers.
     */
    private static boolean initialized;

    private PocketHorizonReactorEvent() {}

    public static void init() {
        if (initialized) return;
        initialized = true;

        // The reactor's return policy is registered for the Pocket Horizon world before any tick
        // can run.
        DreamspaceReturnPolicyRegistry.register(PocketHorizon.WORLD_ID, RETURN_POLICY);
        TickEvent.SERVER_POST.register(PocketHorizonReactorEvent::tick);
        // Breaking the block at a dimension's active core position is refused, while all other
        // breaks pass; the lookup only succeeds when the position equals the stored corePos.
        BlockEvent.BREAK.register((level, pos, state, player, xp) -> {
            if (level instanceof ServerLevel serverLevel
                && ReactorSavedData.get(serverLevel.m_7654_()).isActiveCore(serverLevel.m_46472_(), pos)) {
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    /**
     * Handles a right-click on a reactor core in Pocket Horizon.
     * Returning true consumes the interaction.
     */
    public static boolean interact(ServerPlayer player, BlockPos pos) {
        // Clicks outside a Pocket Horizon dimension are not consumed, so normal block handling
        // continues.
        ServerLevel level = player.m_284548_();
        if (!PocketHorizon.isDimension(level.m_46472_())) return false;

        ReactorSavedData data = ReactorSavedData.get(player.m_20194_());
        ReactorState existing = data.get(level.m_46472_());
        // A dimension holds one reactor, so a click on any other core only reports that one is
        // running.
        if (existing != null) {
            if (!existing.corePos.equals(pos)) {
                player.m_5661_(Component.m_237113_("The reactor is already active."), true);
                return true;
            }
            // Once the event is finished, clicking the core hands the player to RealitySlipManager
            // to leave the dreamspace.
            if (existing.exitReady) {
                player.m_213846_(Component.m_237113_("Nether Reactor Core").m_130940_(ChatFormatting.GRAY));
                player.m_213846_(Component.m_237113_("It's finished.").m_130940_(ChatFormatting.DARK_GRAY));
                RealitySlipManager.returnFromDreamspace(player);
            } else {
                player.m_5661_(Component.m_237113_("Active!"), true);
            }
            return true;
        }

        // Only survival players can start the reactor.
        if (player.f_8941_.m_9290_() != GameType.SURVIVAL) return false;

        // The first failing check decides the message, and a failure still consumes the click.
        Component failure = activationFailure(level, pos);
        if (failure != null) {
            player.m_213846_(failure);
            return true;
        }

        // The reactor dimension is always Level.f_46428_, and the view center is taken from the
        // player's stored return target or a fallback.
        ReactorState state = new ReactorState(
            level.m_46472_(), pos.m_7949_(), Level.f_46428_, resolveOverworldViewCenter(player));
        // put marks the data dirty and replaces any state in this dimension, although none exists
        // here because of the check above.
        data.put(state);
        setCorePhase(level, pos, 1);
        buildSpire(level, pos);
        DreamspaceEnvironmentManager.setRuntimeTimeOverride(player.m_20194_(), level.m_46472_(), 18000L);
        // Recording the level here stops the next tick from reapplying the same time override.
        state.environmentLevel = new WeakReference<>(level);
        pulse(level, state, 0.45F, 25, PulseKind.AUTHENTIC);
        player.m_213846_(Component.m_237113_("Active!"));
        data.m_77762_();
        return true;
    }

    /**
     * The checks run in order: the pattern, then player proximity, then height, then the
     * horizontal bounds; null means the reactor may start. For example, a core at y 101 with a
     * valid pattern and nearby players fails with the lower-down message.
     */
    static Component activationFailure(ServerLevel level, BlockPos core) {
        if (!matchesClassicPattern(level, core)) return Component.m_237113_("Not the correct pattern!");
        // Every player in the level must stand within 5 blocks of the core on x and z and within 1
        // block of its y at the feet; one player outside is enough to fail.
        for (ServerPlayer player : level.m_6907_()) {
            double feetY = player.m_20186_();
            if (player.m_20185_() < core.m_123341_() - 5 || player.m_20185_() > core.m_123341_() + 5
                || feetY < core.m_123342_() - 1 || feetY > core.m_123342_() + 1
                || player.m_20189_() < core.m_123343_() - 5 || player.m_20189_() > core.m_123343_() + 5) {
                return Component.m_237113_("All players need to be close to the reactor.");
            }
        }
        if (core.m_123342_() > 100) return Component.m_237113_("The nether reactor needs to be built lower down.");
        if (core.m_123342_() < 2) return Component.m_237113_("The nether reactor needs to be built higher up.");
        // The allowed x and z run from -241 to 240 inclusive, which keeps the 8-block spire radius
        // inside the ±250 limit setSpireBlock enforces.
        if (core.m_123341_() < -241 || core.m_123341_() > 240 || core.m_123343_() < -241 || core.m_123343_() > 240) {
            return Component.m_237113_("The nether reactor is too close to the edge of the world.");
        }
        return null;
    }

    /**
     * This checks a 3x3x3 block around the core, where layer 0 is one below the core, layer 1 is
     * its level and layer 2 is one above. Any mismatch fails at once.
     */
    public static boolean matchesClassicPattern(ServerLevel level, BlockPos core) {
        for (int layer = 0; layer < 3; layer++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block expected = expectedPatternBlock(layer, dx, dz);
                    BlockState actual = level.m_8055_(core.m_7918_(dx, layer - 1, dz));
                    // AIR-role cells pass on the state test m_60795_ instead of block identity,
                    // while every other role must be exactly the expected block.
                    boolean matches = expected == Blocks.f_50016_ ? actual.m_60795_() : actual.m_60713_(expected);
                    if (!matches) return false;
                }
            }
        }
        return true;
    }

    static Block expectedPatternBlock(int layer, int dx, int dz) {
        return switch (expectedPatternRole(layer, dx, dz)) {
            case AIR -> Blocks.f_50016_;
            case GOLD -> Blocks.f_50074_;
            case COBBLESTONE -> Blocks.f_50652_;
            case CORE -> ModBlocks.NETHER_REACTOR_CORE.get();
        };
    }

    /**
     * Layer 0 has gold at the four corners and cobblestone elsewhere. Layer 1 has the core at the
     * center, cobblestone at the corners and air at the four sides. Layer 2 has cobblestone at the
     * center and the four sides and air at the corners.
     */
    static PatternRole expectedPatternRole(int layer, int dx, int dz) {
        if (layer == 0) {
            return Math.abs(dx) == 1 && Math.abs(dz) == 1 ? PatternRole.GOLD : PatternRole.COBBLESTONE;
        }
        if (layer == 1) {
            if (dx == 0 && dz == 0) return PatternRole.CORE;
            return Math.abs(dx) == 1 && Math.abs(dz) == 1 ? PatternRole.COBBLESTONE : PatternRole.AIR;
        }
        if (dx == 0 && dz == 0) return PatternRole.COBBLESTONE;
        return Math.abs(dx) + Math.abs(dz) == 1 ? PatternRole.COBBLESTONE : PatternRole.AIR;
    }

    /**
     * Runs once per server tick for every stored reactor. States whose dimension is not loaded are
     * skipped without aging.
     */
    private static void tick(MinecraftServer server) {
        ReactorSavedData data = ReactorSavedData.get(server);
        // The loop iterates over a copy, so the map may change while the loop runs without
        // disturbing it.
        for (ReactorState state : new ArrayList<>(data.states.values())) {
            ServerLevel level = server.m_129880_(state.dimension);
            if (level == null) continue;

            // Expired drops are removed every tick, even after the event finishes.
            cleanupExpiredDrops(level, state);
            // After a load the weak reference is empty, so the first tick reapplies the time
            // override; it is also reapplied if the level object changes.
            if (state.environmentLevel.get() != level) {
                DreamspaceEnvironmentManager.setRuntimeTimeOverride(server, state.dimension, 18000L);
                state.environmentLevel = new WeakReference<>(level);
            }
            // An exit-ready reactor no longer ages; it only keeps the tear closed, restores the
            // core and sends the finished visual to newly arrived players.
            if (state.exitReady) {
                if (!state.realityTearCleanupDone) closeRealityTear(level, state);
                ensureActiveCore(level, state);
                syncExitReadyVisual(level, state);
                continue;
            }

            state.ageTicks++;
            // The core block is restored and reset to phase 1 every tick, so changes to it are
            // undone.
            ensureActiveCore(level, state);
            // The tear is handled separately from the phase switch because its window (ticks 1520
            // to 1619) spans both HORIZON_REACTION and OVERLOAD.
            tickRealityTear(level, state);
            switch (phaseAt(state.ageTicks)) {
                case AUTHENTIC -> tickAuthentic(level, state);
                case DEGRADING -> tickDegradation(level, state);
                case HORIZON_REACTION -> tickHorizonReaction(level, state);
                case OVERLOAD -> tickOverload(level, state);
                case EXIT_READY -> finishAsExit(level, state);
                // OVERRUNNING (ticks 921 to 999) and SILENCE (ticks 1961 to 2079) have no handler,
                // so nothing happens in them except the aging and tear checks.
                default -> {}
            }
            // The data is marked dirty once per second instead of every tick, which limits save
            // churn.
            if (state.ageTicks % TICKS_PER_SECOND == 0) data.m_77762_();
        }
    }

    /**
     * This acts only on whole-second ticks up to 920, so each scripted second fires exactly once.
     */
    private static void tickAuthentic(ServerLevel level, ReactorState state) {
        if (state.ageTicks > AUTHENTIC_END_TICK || state.ageTicks % TICKS_PER_SECOND != 0) return;

        int second = state.ageTicks / TICKS_PER_SECOND;
        switch (second) {
            case 2 -> transformPatternLayer(level, state.corePos, 0, Blocks.f_50652_, ModBlocks.GLOWING_OBSIDIAN.get());
            case 3 -> transformPatternLayer(level, state.corePos, 1, Blocks.f_50652_, ModBlocks.GLOWING_OBSIDIAN.get());
            case 4 -> transformPatternLayer(level, state.corePos, 2, Blocks.f_50652_, ModBlocks.GLOWING_OBSIDIAN.get());
            case 7 -> transformPatternLayer(level, state.corePos, 0, Blocks.f_50074_, ModBlocks.GLOWING_OBSIDIAN.get());
            case 8 -> transformPatternLayer(level, state.corePos, 1, Blocks.f_50074_, ModBlocks.GLOWING_OBSIDIAN.get());
            case 9 -> transformPatternLayer(level, state.corePos, 2, Blocks.f_50074_, ModBlocks.GLOWING_OBSIDIAN.get());
            // Seconds 43, 44 and 45 map to layers 2, 1 and 0, so the shell is rebuilt from the top
            // down.
            case 43, 44, 45 -> turnCoreLayerToObsidian(level, state.corePos, 45 - second);
            default -> {}
        }

        // Each of the ten listed seconds raises authenticLevel by one (from 1 to 10), and the
        // counts below depend on that new level.
        if (contains(LEVEL_CHANGE_SECONDS, second)) {
            state.authenticLevel++;
            spawnAuthenticItems(level, state, authenticItemCount(level.f_46441_, state.authenticLevel));
            trySpawnPigmen(level, state, authenticEnemyCount(level.f_46441_, state.authenticLevel));
            pulse(level, state, 0.30F, 16, PulseKind.AUTHENTIC);
        }
        if (second == 46) {
            // Closing pulse of the authentic phase.
            pulse(level, state, 0.38F, 22, PulseKind.AUTHENTIC);
        }
    }

    /**
     * The tier is (age - 920) / 200 clamped to 0..2. The seven pulses give tiers 0, 0, 1, 1, 2, 2,
     * 2; for example, 1160 - 920 = 240 and 240 / 200 = 1.
     */
    private static void tickDegradation(ServerLevel level, ReactorState state) {
        if (!contains(DEGRADATION_PULSES, state.ageTicks)) return;

        int tier = Mth.m_14045_((state.ageTicks - AUTHENTIC_END_TICK) / (10 * TICKS_PER_SECOND), 0, 2);
        spawnDegradedItems(level, state, tier);
        trySpawnPigmen(level, state, tier == 0 ? 1 : 2);
        degradePigmen(level, state, tier);
        // Intensity and duration grow by tier: tier 0 gives 0.42 and 24, and tier 2 gives 0.66 and
        // 40.
        pulse(level, state, 0.42F + tier * 0.12F, 24 + tier * 8, PulseKind.DEGRADED);

        if (state.ageTicks == DEGRADATION_PULSES[DEGRADATION_PULSES.length - 1]) {
            freezeAllPigmen(level, state);
        }
    }

    private static void tickHorizonReaction(ServerLevel level, ReactorState state) {
        // Only the single tick 1520 acts; the other HORIZON_REACTION ticks do nothing here.
        if (state.ageTicks != ENVIRONMENT_REACTION_TICK) return;
        pulse(level, state, 1.0F, 100, PulseKind.HORIZON);
        freezeAllPigmen(level, state);
    }

    private static void tickOverload(ServerLevel level, ReactorState state) {
        if (!contains(OVERLOAD_PULSES, state.ageTicks)) return;

        // The index runs from 0 to 9; spire damage attempts grow as 3 + 2·index, from 3 up to 21.
        int index = indexOf(OVERLOAD_PULSES, state.ageTicks);
        spawnDegradedItems(level, state, 2);
        deteriorateSpire(level, state, 3 + index * 2);
        if (index >= 5) removeOnePigman(level, state);
        // Intensity is 0.58 + 0.055·index, capped at 1.0; at index 9 it would be 1.075.
        pulse(level, state, Math.min(1.0F, 0.58F + index * 0.055F), 18, PulseKind.OVERLOAD);

        if (index == OVERLOAD_PULSES.length - 1) {
            removeAllPigmen(level, state);
        }
    }

    /**
     * The ranges are AUTHENTIC up to 920, OVERRUNNING 921 to 999, DEGRADING 1000 to 1519,
     * HORIZON_REACTION 1520 to 1599, OVERLOAD 1600 to 1960, SILENCE 1961 to 2079 and EXIT_READY
     * from 2080.
     */
    static EventPhase phaseAt(int ageTicks) {
        if (ageTicks <= AUTHENTIC_END_TICK) return EventPhase.AUTHENTIC;
        if (ageTicks < 50 * TICKS_PER_SECOND) return EventPhase.OVERRUNNING;
        if (ageTicks < ENVIRONMENT_REACTION_TICK) return EventPhase.DEGRADING;
        if (ageTicks < 80 * TICKS_PER_SECOND) return EventPhase.HORIZON_REACTION;
        if (ageTicks <= 98 * TICKS_PER_SECOND) return EventPhase.OVERLOAD;
        if (ageTicks < FINAL_PULSE_TICK) return EventPhase.SILENCE;
        return EventPhase.EXIT_READY;
    }

    /**
     * This runs once, because setting exitReady makes later ticks take the early exit-ready branch
     * in tick.
     */
    private static void finishAsExit(ServerLevel level, ReactorState state) {
        closeRealityTear(level, state);
        removeAllPigmen(level, state);
        // The flag is set before the final pulse, so the pulse's record of players and the
        // exit-ready branch agree from the next tick on.
        state.exitReady = true;
        pulse(level, state, 1.0F, 80, PulseKind.FINAL);
        level.m_5594_(null, state.corePos, SoundEvents.f_12288_, SoundSource.BLOCKS, 0.8F, 0.55F);
        ReactorSavedData.get(level.m_7654_()).m_77762_();
    }

    /**
     * The particle count is max(12, round(45·intensity)); for example, 0.30 gives round(13.5) =
     * 14. Volume rises as 0.55 + 0.45·intensity and pitch falls to no lower than 0.35, so
     * intensity 1.0 plays at volume 1.0 and pitch 0.6.
     */
    private static void pulse(ServerLevel level, ReactorState state, float intensity, int duration, PulseKind kind) {
        Vec3 center = Vec3.m_82512_(state.corePos);
        int count = Math.max(12, Math.round(45 * intensity));
        level.m_8767_(kind == PulseKind.FINAL ? ParticleTypes.f_123789_ : ParticleTypes.f_123760_,
            center.f_82479_, center.f_82480_, center.f_82481_, count,
            1.25D + intensity, 1.0D + intensity, 1.25D + intensity, 0.04D + intensity * 0.04D);
        level.m_5594_(null, state.corePos,
            kind == PulseKind.OVERLOAD ? SoundEvents.f_12376_ : SoundEvents.f_11739_,
            SoundSource.BLOCKS, 0.55F + intensity * 0.45F, Math.max(0.35F, 1.15F - intensity * 0.55F));
        for (ServerPlayer player : level.m_6907_()) {
            // The kind is sent as its ordinal, so reordering PulseKind changes what clients
            // receive.
            DreamshiftNetwork.sendPocketHorizonReactorPulse(
                player, state.corePos, intensity, duration, kind.ordinal());
            if (kind == PulseKind.FINAL) {
                // Players who received the final pulse need no later exit-ready resync.
                state.syncedExitReadyPlayers.add(player.m_19879_());
            }
        }
    }

    /**
     * Players who left are dropped from the synced set by retainAll, so a player who leaves and
     * later returns gets the finished visual again.
     */
    private static void syncExitReadyVisual(ServerLevel level, ReactorState state) {
        Set<Integer> present = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            present.add(player.m_19879_());
            if (state.syncedExitReadyPlayers.add(player.m_19879_())) {
                // Players who missed the final pulse get the finished-reactor visual once.
                DreamshiftNetwork.sendPocketHorizonReactorPulse(
                        player, state.corePos, 0.25F, 1, PulseKind.FINAL.ordinal());
            }
        }
        state.syncedExitReadyPlayers.retainAll(present);
    }

    /**
     * The phase is only changed when the block is still the reactor core; any other block is left
     * alone.
     */
    private static void setCorePhase(ServerLevel level, BlockPos pos, int phase) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60713_(ModBlocks.NETHER_REACTOR_CORE.get())) {
            level.m_7731_(pos, state.m_61124_(NetherReactorCoreBlock.PHASE, phase), 3);
        }
    }

    private static void ensureActiveCore(ServerLevel level, ReactorState state) {
        if (!level.m_8055_(state.corePos).m_60713_(ModBlocks.NETHER_REACTOR_CORE.get())) {
            level.m_7731_(state.corePos, ModBlocks.NETHER_REACTOR_CORE.get().m_49966_(), 3);
        }
        setCorePhase(level, state.corePos, 1);
    }

    /**
     * Positions are chosen by the expected pattern role, not by what is currently there, so every
     * cell whose role block is `from` is overwritten with `to`.
     */
    private static void transformPatternLayer(ServerLevel level, BlockPos core, int layer, Block from, Block to) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos target = core.m_7918_(dx, layer - 1, dz);
                if (expectedPatternBlock(layer, dx, dz) == from) {
                    level.m_7731_(target, to.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Aperture cells become the AIR-role block, and every other cell becomes Blocks.f_50080_,
     * except the core position, which is kept.
     */
    private static void turnCoreLayerToObsidian(ServerLevel level, BlockPos core, int layer) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos target = core.m_7918_(dx, layer - 1, dz);
                if (isCoreViewingAperture(layer, dx, dz)) {
                    level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
                } else if (!target.equals(core)) {
                    level.m_7731_(target, Blocks.f_50080_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * On layer 1 the aperture is the four side cells around the core; on layers 0 and 2 it is the
     * single center cell, leaving an opening on every side of the core.
     */
    static boolean isCoreViewingAperture(int layer, int dx, int dz) {
        return layer == 1
            ? Math.abs(dx) + Math.abs(dz) == 1
            : (layer == 0 || layer == 2) && dx == 0 && dz == 0;
    }

    /**
     * The stored return target is used only when it lies in dimension Level.f_46428_; otherwise
     * the center falls back to the m_220360_ position of that server level. Both are raised by
     * 1.62.
     */
    private static Vec3 resolveOverworldViewCenter(ServerPlayer player) {
        return RealitySlipManager.getStoredReturnTarget(player)
            .filter(target -> target.dimension().equals(Level.f_46428_.m_135782_()))
            .map(target -> target.position().m_82520_(0.0D, 1.62D, 0.0D))
            .orElseGet(() -> Vec3.m_82539_(player.m_20194_().m_129783_().m_220360_())
                .m_82520_(0.0D, 1.62D, 0.0D));
    }

    /**
     * Outside the window the tear is closed once; realityTearCleanupDone stops repeat removals on
     * later ticks.
     */
    private static void tickRealityTear(ServerLevel level, ReactorState state) {
        boolean visible = state.ageTicks >= ENVIRONMENT_REACTION_TICK
            && state.ageTicks < ENVIRONMENT_REACTION_TICK + REALITY_TEAR_LIFETIME_TICKS;
        if (visible && DreamshiftConfig.get().legacyMode) {
            // Legacy mode shows no tear; remove any portal that is still open.
            if (!state.realityTearCleanupDone) closeRealityTear(level, state);
            return;
        }
        if (visible) {
            state.realityTearCleanupDone = false;
            // realityTearAttempted makes the portals open only once per window, and
            // closeRealityTear resets it.
            if (!state.realityTearAttempted) {
                state.realityTearAttempted = true;
                openRealityTear(level, state);
            }
            return;
        }
        if (!state.realityTearCleanupDone) closeRealityTear(level, state);
    }

    private static void openRealityTear(ServerLevel level, ReactorState state) {
        // A missing stored dimension, or one that is not loaded, falls back to Level.f_46428_ and
        // the server level for it.
        ResourceKey<Level> destinationDimension = state.realityDimension == null
            ? Level.f_46428_ : state.realityDimension;
        ServerLevel destination = level.m_7654_().m_129880_(destinationDimension);
        if (destination == null) {
            destination = level.m_7654_().m_129783_();
            destinationDimension = Level.f_46428_;
        }
        Vec3 destinationCenter = state.realityCenter == null
            ? Vec3.m_82539_(destination.m_220360_()).m_82520_(0.0D, 1.62D, 0.0D)
            : state.realityCenter;
        // Center of the reactor room built around the core.
        Vec3 roomCenter = new Vec3(
            state.corePos.m_123341_() + 0.5D,
            state.corePos.m_123342_() + 1.0D,
            state.corePos.m_123343_() + 0.5D);
        // Remove a previous single tear portal before creating the surface portals.
        PortalCompatManager.get().removeSlippagePortal(level.m_7654_(),
            realityTearId(state.dimension, state.corePos));
        // One visual portal per inside surface of the room, each offset by
        // (outward * distance + inward * epsilon).
        for (Direction inwardFace : REACTOR_ROOM_FACES) {
            // The destination gets the same offset, so each surface shows the matching spot around
            // the destination center.
            Vec3 surfaceOffset = reactorRoomSurfaceOffset(inwardFace);
            // Faces whose axis passes the m_122478_ test get a square surface 15 by 15, and the
            // other faces get 15 wide by 4 high.
            boolean horizontal = inwardFace.m_122434_().m_122478_();
            PortalCompatManager.get().createVisualPortal(
                    level, realityTearSurfaceId(state.dimension, state.corePos, inwardFace),
                    roomCenter.m_82549_(surfaceOffset),
                    inwardFace, REACTOR_ROOM_WIDTH, horizontal ? REACTOR_ROOM_WIDTH : REACTOR_ROOM_HEIGHT,
                    destinationDimension,
                    destinationCenter.m_82549_(surfaceOffset));
        }
    }

    /**
     * The single-tear id and all six surface ids are removed, so a tear from either layout is
     * cleared.
     */
    private static void closeRealityTear(ServerLevel level, ReactorState state) {
        PortalCompatManager.get().removeSlippagePortal(
                level.m_7654_(), realityTearId(state.dimension, state.corePos));
        for (Direction face : REACTOR_ROOM_FACES) {
            PortalCompatManager.get().removeSlippagePortal(
                    level.m_7654_(), realityTearSurfaceId(state.dimension, state.corePos, face));
        }
        state.realityTearAttempted = false;
        state.realityTearCleanupDone = true;
    }

    /**
     * For a face passing the axis test the distance is 4 / 2 = 2, and for the others it is 15 / 2
     * = 7.5, which places each surface on the room's inner boundary around roomCenter.
     */
    private static Vec3 reactorRoomSurfaceOffset(Direction inwardFace) {
        double distance = inwardFace.m_122434_().m_122478_()
                ? REACTOR_ROOM_HEIGHT / 2.0D
                : REACTOR_ROOM_WIDTH / 2.0D;
        Direction outward = inwardFace.m_122424_();
        return new Vec3(
                outward.m_122429_() * distance + inwardFace.m_122429_() * PORTAL_SURFACE_EPSILON,
                outward.m_122430_() * distance + inwardFace.m_122430_() * PORTAL_SURFACE_EPSILON,
                outward.m_122431_() * distance + inwardFace.m_122431_() * PORTAL_SURFACE_EPSILON);
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same dimension and core on every run, so
     * portals opened before a restart can still be removed afterwards.
     */
    static UUID realityTearId(ResourceKey<Level> dimension, BlockPos core) {
        String stableName = "dreamshift:pocket_horizon_reactor_tear:"
            + dimension.m_135782_() + ":" + core.m_121878_();
        return UUID.nameUUIDFromBytes(stableName.getBytes(StandardCharsets.UTF_8));
    }

    static UUID realityTearSurfaceId(ResourceKey<Level> dimension, BlockPos core, Direction face) {
        String stableName = "dreamshift:pocket_horizon_reactor_tear_surface:" + dimension.m_135782_()
                + ":" + core.m_121878_() + ":" + face.m_122433_();
        return UUID.nameUUIDFromBytes(stableName.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The layers are a 17x17 floor at y offsets -3 and -2, walls from -1 to 2 with the interior
     * cleared, a ceiling at 3, and three slanted roofs above it. The cleared interior forms the
     * 15x4 room the tear surfaces line.
     */
    private static void buildSpire(ServerLevel level, BlockPos core) {
        buildFloorVolume(level, core, -3, 8, 2, Blocks.f_50134_);
        buildHollowVolume(level, core, -1, 8, 4, Blocks.f_50134_);
        buildFloorVolume(level, core, 3, 8, 1, Blocks.f_50134_);
        buildCrookedRoof(level, core, 4, false, 8, 1, Blocks.f_50134_);
        buildCrookedRoof(level, core, 5, true, 5, 8, Blocks.f_50134_);
        buildCrookedRoof(level, core, 11, false, 3, 14, Blocks.f_50134_);
    }

    private static void buildFloorVolume(ServerLevel level, BlockPos core, int yOffset, int radius, int height, Block block) {
        for (int dy = 0; dy < height; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    setSpireBlock(level, core.m_7918_(dx, yOffset + dy, dz), block);
                }
            }
        }
    }

    private static void buildHollowVolume(ServerLevel level, BlockPos core, int yOffset, int radius, int height, Block wall) {
        for (int dy = 0; dy < height; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    boolean edge = Math.abs(dx) == radius || Math.abs(dz) == radius;
                    BlockPos target = core.m_7918_(dx, yOffset + dy, dz);
                    if (edge) setSpireBlock(level, target, wall);
                    else if (dy > 2 || Math.abs(dx) > 1 || Math.abs(dz) > 1) {
                        setSpireBlock(level, target, Blocks.f_50016_);
                    }
                }
            }
        }
    }

    /** Builds a slanted roof whose accepted height shifts with dx + dz. */
    private static void buildCrookedRoof(ServerLevel level, BlockPos core, int yOffset, boolean inverted,
            int radius, int height, Block block) {
        // For example, with yOffset 4, radius 8 and height 1, fullHeight is 9. At dx = dz = 0 the
        // only block is at dy 9, and an edge column at dx = dz = -8 (offset -8, accepted 1) gets
        // dy 0 and 1.
        int fullHeight = height + radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Integer division truncates toward zero, so an odd dx + dz rounds toward the
                // center height.
                int offset = (inverted ? -dx - dz : dx + dz) / 2;
                int acceptedHeight = fullHeight + offset;
                // The loop stops below fullHeight + radius, so a corner with an accepted height
                // above that is filled only up to the loop's top.
                for (int dy = 0; dy < fullHeight + radius; dy++) {
                    boolean edge = Math.abs(dx) == radius || Math.abs(dz) == radius;
                    if (acceptedHeight >= dy && (edge || acceptedHeight == dy)) {
                        setSpireBlock(level, core.m_7918_(dx, yOffset + dy, dz), block);
                    }
                }
            }
        }
    }

    private static void setSpireBlock(ServerLevel level, BlockPos pos, Block block) {
        // Placements outside x and z from -250 to 249, or outside the level's two height bounds,
        // are silently skipped.
        if (pos.m_123341_() < -250 || pos.m_123341_() >= 250 || pos.m_123343_() < -250 || pos.m_123343_() >= 250
            || pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) return;
        level.m_7731_(pos, block.m_49966_(), 3);
    }

    /**
     * Levels 1 to 3 request 2 enemies, levels 4 and 5 request 0 or 1, and later levels request
     * none.
     */
    static int authenticEnemyCount(RandomSource random, int level) {
        if (level < 4) return 2;
        if (level < 6) return random.m_188503_(2);
        return 0;
    }

    /**
     * Levels 1 to 3 give 15 items. Levels 4 to 7 give nextInt(42) - 4 clamped at 0, which is 0 to
     * 37. Levels 8 and up give nextInt(27) - 2 clamped at 0, which is 0 to 24.
     */
    static int authenticItemCount(RandomSource random, int level) {
        if (level < 4) return 15;
        if (level < 8) return Math.max(0, random.m_188503_(11 * 3 + 9) - 4);
        return Math.max(0, random.m_188503_(9 * 3) - 2);
    }

    private static void spawnAuthenticItems(ServerLevel level, ReactorState state, int count) {
        for (int i = 0; i < count; i++) {
            spawnItemEntity(level, state, authenticDrop(level.f_46441_));
        }
    }

    static ItemStack authenticDrop(RandomSource random) {
        // Cases 0 to 6 each have a 1-in-8 chance of a fixed stack, and case 7 picks evenly from
        // the nine low-odds items.
        return switch (random.m_188503_(8)) {
            case 0 -> new ItemStack(Items.f_42525_, 3);
            case 1 -> new ItemStack(Items.f_42578_);
            case 2 -> new ItemStack(Items.f_41952_);
            case 3 -> new ItemStack(Items.f_41953_);
            case 4 -> new ItemStack(Items.f_41909_);
            case 5 -> new ItemStack(Items.f_41982_);
            case 6 -> new ItemStack(Items.f_42692_, 4);
            default -> lowOddsDrop(random);
        };
    }

    private static ItemStack lowOddsDrop(RandomSource random) {
        List<Item> items = List.of(
            Items.f_42412_, Items.f_42570_, Items.f_42500_, Items.f_42517_,
            Items.f_42411_, Items.f_42399_, Items.f_42402_, Items.f_42487_, Items.f_42342_);
        return new ItemStack(items.get(random.m_188503_(items.size())));
    }

    private static void spawnDegradedItems(ServerLevel level, ReactorState state, int tier) {
        // Tiers 0, 1 and 2 spawn 3, 5 and 7 stacks.
        int count = 3 + tier * 2;
        for (int i = 0; i < count; i++) {
            ItemStack stack;
            if (tier == 0) {
                // Authentic drops with their stack size raised by 1 to 5.
                stack = authenticDrop(level.f_46441_);
                stack.m_41764_(Math.max(1, stack.m_41613_() + 1 + level.f_46441_.m_188503_(5)));
            } else if (tier == 1) {
                Item[] newer = {
                    Items.f_42046_, Items.f_42502_,
                    Items.f_42521_, Items.f_42585_,
                    Items.f_42584_, Items.f_42612_
                };
                stack = new ItemStack(newer[level.f_46441_.m_188503_(newer.length)], 1 + level.f_46441_.m_188503_(3));
            } else {
                // Out-of-place drops, sometimes with a broken or empty name.
                Item[] wrong = {
                    Items.f_42740_, Items.f_42737_, Items.f_151052_, Items.f_151049_,
                    Items.f_220224_, Items.f_220211_, ModBlocks.NETHER_REACTOR_CORE_ITEM.get()
                };
                stack = new ItemStack(wrong[level.f_46441_.m_188503_(wrong.length)]);
                // Half of the tier-2 stacks are renamed, and the rename text is then chosen by a
                // second coin flip.
                if (level.f_46441_.m_188499_()) {
                    stack.m_41714_(level.f_46441_.m_188499_()
                        ? Component.m_237113_("item.null") : Component.m_237113_(""));
                }
            }
            spawnItemEntity(level, state, stack);

            // The first early-tier stack is dropped a second time.
            if (tier == 0 && i == 0) {
                // The copy is spawned as its own entity with an independent position.
                spawnItemEntity(level, state, stack.m_41777_());
            }
        }
    }

    private static void spawnItemEntity(ServerLevel level, ReactorState state, ItemStack stack) {
        // Drops are tagged so that cleanupExpiredDrops can find and age them out later.
        Vec3 position = spawnPosition(level.f_46441_, state.corePos);
        ItemEntity entity = new ItemEntity(level, position.f_82479_, position.f_82480_, position.f_82481_, stack);
        entity.m_32010_(10);
        entity.m_20334_(0.0D, 0.05D, 0.0D);
        entity.m_20049_(itemEntityTag(state));
        level.m_7967_(entity);
    }

    private static void cleanupExpiredDrops(ServerLevel level, ReactorState state) {
        String tag = itemEntityTag(state);
        // The search covers a box 512 blocks around the core and matches the item tag and an
        // f_19797_ count of at least 600.
        AABB bounds = new AABB(state.corePos).m_82400_(512.0D);
        for (ItemEntity item : level.m_6443_(ItemEntity.class, bounds,
            entity -> entity.m_19880_().contains(tag) && entity.f_19797_ >= AUTHENTIC_DROP_LIFETIME_TICKS)) {
            item.m_146870_();
        }
    }

    private static void trySpawnPigmen(ServerLevel level, ReactorState state, int requested) {
        if (level.m_46791_() == Difficulty.PEACEFUL) return;

        // Only pigmen within 7 blocks count toward the cap. For example, with 2 nearby and 2
        // requested, min(2, 3 - 2) spawns 1.
        int current = reactorPigmen(level, state, 7.0D).size();
        int allowance = Math.max(0, Math.min(requested, PE_MAX_ENEMIES - current));
        for (int i = 0; i < allowance; i++) {
            PocketZombiePigmanEntity piglin = ModEntityTypes.POCKET_ZOMBIE_PIGMAN.get().m_20615_(level);
            // A null from the entity type ends spawning early instead of skipping one attempt.
            if (piglin == null) break;
            Vec3 position = spawnPosition(level.f_46441_, state.corePos);
            piglin.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
            piglin.m_21530_();
            piglin.m_20049_(entityTag(state));
            level.m_7967_(piglin);
        }
    }

    /**
     * Tier 0 affects only the first listed pigman, tier 1 sets every pigman's two angles to 90,
     * and tier 2 freezes them all facing the core.
     */
    private static void degradePigmen(ServerLevel level, ReactorState state, int tier) {
        List<PocketZombiePigmanEntity> pigmen = reactorPigmen(level, state);
        if (pigmen.isEmpty()) return;

        if (tier == 0) {
            PocketZombiePigmanEntity first = pigmen.get(0);
            first.m_21557_(true);
            lookAtCore(first, state.corePos);
        } else if (tier == 1) {
            for (PocketZombiePigmanEntity pigman : pigmen) {
                pigman.m_146922_(90.0F);
                pigman.m_5616_(90.0F);
            }
        } else {
            freezeAllPigmen(level, state);
        }
    }

    private static void freezeAllPigmen(ServerLevel level, ReactorState state) {
        for (PocketZombiePigmanEntity pigman : reactorPigmen(level, state)) {
            pigman.m_21557_(true);
            lookAtCore(pigman, state.corePos);
        }
    }

    private static void lookAtCore(PocketZombiePigmanEntity pigman, BlockPos core) {
        Vec3 delta = Vec3.m_82512_(core).m_82546_(pigman.m_20182_());
        // The yaw is atan2(dz, dx) converted to degrees, minus 90.
        float yaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
        pigman.m_146922_(yaw);
        pigman.m_5616_(yaw);
    }

    private static void removeOnePigman(ServerLevel level, ReactorState state) {
        List<PocketZombiePigmanEntity> pigmen = reactorPigmen(level, state);
        // A random tagged pigman within 512 blocks is removed; nothing happens if none remain.
        if (!pigmen.isEmpty()) pigmen.get(level.f_46441_.m_188503_(pigmen.size())).m_146870_();
    }

    private static void removeAllPigmen(ServerLevel level, ReactorState state) {
        for (PocketZombiePigmanEntity pigman : reactorPigmen(level, state)) {
            pigman.m_146870_();
        }
    }

    private static List<PocketZombiePigmanEntity> reactorPigmen(ServerLevel level, ReactorState state) {
        return reactorPigmen(level, state, 512.0D);
    }

    private static List<PocketZombiePigmanEntity> reactorPigmen(ServerLevel level, ReactorState state, double radius) {
        AABB bounds = new AABB(state.corePos).m_82400_(radius);
        String tag = entityTag(state);
        return level.m_6443_(PocketZombiePigmanEntity.class, bounds,
            entity -> entity.m_19880_().contains(tag));
    }

    private static String entityTag(ReactorState state) {
        // Base 36 with Long.toUnsignedString keeps the tag free of minus signs for negative packed
        // positions, and different core positions give different tags.
        return ENTITY_TAG_PREFIX + Long.toUnsignedString(state.corePos.m_121878_(), 36);
    }

    private static String itemEntityTag(ReactorState state) {
        // The suffix keeps the item tag distinct from the pigman tag, so each query matches only
        // its own entities.
        return entityTag(state) + "_item";
    }

    /**
     * Points are uniform in angle, at 3 to 7 blocks from the core center and one block below the
     * core.
     */
    private static Vec3 spawnPosition(RandomSource random, BlockPos core) {
        double distance = 3.0D + random.m_188500_() * 4.0D;
        double radians = random.m_188500_() * 6.2831854820251465D;
        return new Vec3(
            Math.sin(radians) * distance + core.m_123341_() + 0.5D,
            core.m_123342_() - 1.0D,
            Math.cos(radians) * distance + core.m_123343_() + 0.5D);
    }

    private static void deteriorateSpire(ServerLevel level, ReactorState state, int attempts) {
        for (int i = 0; i < attempts; i++) {
            // Targets are sampled in dx and dz from -8 to 8 and dy from -3 to 30, covering the
            // spire; only blocks that are Blocks.f_50134_ are cleared, so other blocks survive.
            int dx = level.f_46441_.m_188503_(17) - 8;
            int dz = level.f_46441_.m_188503_(17) - 8;
            int dy = level.f_46441_.m_188503_(34) - 3;
            BlockPos target = state.corePos.m_7918_(dx, dy, dz);
            if (level.m_8055_(target).m_60713_(Blocks.f_50134_)) {
                level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    private static boolean contains(int[] values, int value) {
        return indexOf(values, value) >= 0;
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    private static int[] seconds(int... values) {
        int[] ticks = new int[values.length];
        for (int i = 0; i < values.length; i++) ticks[i] = values[i] * TICKS_PER_SECOND;
        return ticks;
    }

    public enum PulseKind {
        AUTHENTIC, DEGRADED, HORIZON, OVERLOAD, FINAL
    }

    enum EventPhase {
        AUTHENTIC, OVERRUNNING, DEGRADING, HORIZON_REACTION, OVERLOAD, SILENCE, EXIT_READY
    }

    enum PatternRole {
        AIR, GOLD, COBBLESTONE, CORE
    }

    /**
     * Each state holds the progress of one reactor. The non-final plain fields are written by
     * m_7176_, while the transient fields are not saved and start empty or false after a load.
     */
    static final class ReactorState {
        private final ResourceKey<Level> dimension;
        private final BlockPos corePos;
        private int ageTicks;
        private int authenticLevel;
        private boolean exitReady;
        /**
         * The dimension and center the tear shows; a null value makes openRealityTear fall back to
         * Level.f_46428_ and its m_220360_ position.
         */
        private ResourceKey<Level> realityDimension;
        private Vec3 realityCenter;
        private transient WeakReference<ServerLevel> environmentLevel = new WeakReference<>(null);
        /**
         * Holds the integer ids from m_19879_ of players who already have the finished visual;
         * syncExitReadyVisual trims it to present players.
         */
        private final transient Set<Integer> syncedExitReadyPlayers = new HashSet<>();
        private transient boolean realityTearAttempted;
        private transient boolean realityTearCleanupDone;

        private ReactorState(ResourceKey<Level> dimension, BlockPos corePos) {
            this(dimension, corePos, null, null);
        }

        private ReactorState(ResourceKey<Level> dimension, BlockPos corePos,
                ResourceKey<Level> realityDimension, Vec3 realityCenter) {
            this.dimension = dimension;
            this.corePos = corePos;
            this.realityDimension = realityDimension;
            this.realityCenter = realityCenter;
        }
    }

    static final class ReactorSavedData extends SavedData {
        private static final String SAVE_ID = "dreamshift_pocket_horizon_reactors";

        private final Map<ResourceKey<Level>, ReactorState> states = new HashMap<>();

        /**
         * One instance is stored under SAVE_ID in the data storage of the m_129783_ level, so
         * every dimension shares it.
         */
        static ReactorSavedData get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                .m_164861_(ReactorSavedData::load, ReactorSavedData::new, SAVE_ID);
        }

        static ReactorSavedData load(CompoundTag tag) {
            ReactorSavedData data = new ReactorSavedData();
            // Only entries of NBT type 10 (compound) are read from the list; a missing list gives
            // an empty result.
            ListTag entries = tag.m_128437_("reactors", 10);
            for (Tag raw : entries) {
                if (!(raw instanceof CompoundTag entry)) continue;
                // An entry that throws, for example from a malformed dimension id, is logged and
                // skipped, and the others still load.
                try {
                    ResourceLocation id = new ResourceLocation(entry.m_128461_("dimension"));
                    ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, id);
                    ReactorState state = new ReactorState(
                        dimension, BlockPos.m_122022_(entry.m_128454_("core")));
                    // Negative ages or levels read from the save are raised to 0.
                    state.ageTicks = Math.max(0, entry.m_128451_("age"));
                    state.authenticLevel = Math.max(0, entry.m_128451_("level"));
                    state.exitReady = entry.m_128471_("exit_ready");
                    // The reality center is only restored when all three coordinates are present
                    // as type 6 (double) tags; otherwise it stays null.
                    if (entry.m_128425_("reality_dimension", 8)) {
                        ResourceLocation realityId =
                            new ResourceLocation(entry.m_128461_("reality_dimension"));
                        state.realityDimension = ResourceKey.m_135785_(
                            Registries.f_256858_, realityId);
                    }
                    if (entry.m_128425_("reality_x", 6) && entry.m_128425_("reality_y", 6)
                            && entry.m_128425_("reality_z", 6)) {
                        state.realityCenter = new Vec3(entry.m_128459_("reality_x"),
                            entry.m_128459_("reality_y"), entry.m_128459_("reality_z"));
                    }
                    // A later entry for the same dimension replaces an earlier one.
                    data.states.put(dimension, state);
                } catch (RuntimeException exception) {
                    Dreamshift.LOGGER.warn("Skipping invalid saved Pocket Horizon reactor.", exception);
                }
            }
            return data;
        }

        ReactorState get(ResourceKey<Level> dimension) {
            return states.get(dimension);
        }

        void put(ReactorState state) {
            states.put(state.dimension, state);
            m_77762_();
        }

        boolean isActiveCore(ResourceKey<Level> dimension, BlockPos pos) {
            ReactorState state = states.get(dimension);
            return state != null && state.corePos.equals(pos);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag entries = new ListTag();
            for (ReactorState state : states.values()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_("dimension", state.dimension.m_135782_().toString());
                entry.m_128356_("core", state.corePos.m_121878_());
                entry.m_128405_("age", state.ageTicks);
                entry.m_128405_("level", state.authenticLevel);
                entry.m_128379_("exit_ready", state.exitReady);
                if (state.realityDimension != null) {
                    entry.m_128359_("reality_dimension",
                        state.realityDimension.m_135782_().toString());
                }
                if (state.realityCenter != null) {
                    entry.m_128347_("reality_x", state.realityCenter.f_82479_);
                    entry.m_128347_("reality_y", state.realityCenter.f_82480_);
                    entry.m_128347_("reality_z", state.realityCenter.f_82481_);
                }
                entries.add(entry);
            }
            tag.m_128365_("reactors", entries);
            return tag;
        }
    }
}
