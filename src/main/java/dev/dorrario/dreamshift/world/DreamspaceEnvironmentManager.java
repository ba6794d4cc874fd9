/*
 * Keeps the configured time of day and weather of Dreamspace dimensions in force, both on the
 * server and on players' clients. onWorldInstalled resolves a world's environment into
 * RESOLVED_BY_DIMENSION, and server time writes and client syncs are derived from that map. A day
 * time stored in RUNTIME_TIME_OVERRIDES replaces the resolved one wherever withRuntimeOverride is
 * applied. After every server tick, time-locked dimensions are pushed back to their target. Every
 * twentieth tick, all online players are re-sent the per-dimension data, plus vanilla time and
 * weather packets if they stand in a Dreamspace dimension. PLAYER_STATES caches what was last sent
 * to each player.
 */
package dev.dorrario.dreamshift.world;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class DreamspaceEnvironmentManager {
    /**
     * Server ticks between the full player resyncs in tick.
     */
    private static final int SYNC_INTERVAL_TICKS = 20;
    /**
     * Counts tick calls since the last full resync, and is reset to zero when it reaches
     * SYNC_INTERVAL_TICKS.
     */
    private static int syncTickCounter;

    /**
     * Environment and computed day time of each installed Dreamspace world, keyed by dimension;
     * entries are added by onWorldInstalled and removed by onWorldCleared.
     */
    private static final Map<ResourceKey<Level>, ResolvedDimensionEnvironment> RESOLVED_BY_DIMENSION = new HashMap<>();
    /**
     * Runtime day times, already reduced to 0..23999, that take precedence over the resolved day
     * time without changing the stored entry.
     */
    private static final Map<ResourceKey<Level>, Long> RUNTIME_TIME_OVERRIDES = new HashMap<>();
    /**
     * Last environment recorded for each player UUID; it is dropped on quit and whenever a player
     * enters or leaves a Dreamspace dimension.
     */
    private static final Map<UUID, PlayerEnvironmentState> PLAYER_STATES = new HashMap<>();

    private DreamspaceEnvironmentManager() {
    }

    /**
     * Wires the handlers into server lifecycle, player and tick events; the quit handler discards
     * the player's cached state so that a later join starts without one.
     */
    public static void init() {
        LifecycleEvent.SERVER_STARTED.register(DreamspaceEnvironmentManager::onServerStarted);
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceEnvironmentManager::onChangeDimension);
        PlayerEvent.PLAYER_JOIN.register(DreamspaceEnvironmentManager::onPlayerJoin);
        PlayerEvent.PLAYER_QUIT.register(player -> PLAYER_STATES.remove(player.m_20148_()));
        TickEvent.SERVER_POST.register(DreamspaceEnvironmentManager::tick);
    }

    /**
     * At server start, installs the environment of every known world whose dimension level is
     * already loaded; worlds without a loaded level are skipped here.
     */
    private static void onServerStarted(MinecraftServer server) {
        for (ResourceLocation worldId : DreamspaceWorldManager.knownWorldIds()) {
            ResourceKey<Level> dimension = DreamspaceRegistry.dimensionKeyFor(worldId);
            DreamspaceWorldManager.getLoadedWorld(server, dimension)
                    .ifPresent(world -> onWorldInstalled(server, dimension, world));
        }
    }

    /**
     * Computes the world's day time, discards any runtime override so that the fresh value takes
     * effect, stores the result, writes it to the level and sends the dimension's data to every
     * online player, including players outside that dimension.
     */
    public static void onWorldInstalled(MinecraftServer server, ResourceKey<Level> dimension, DreamspaceWorld world) {
        DreamspaceEnvironment environment = world.environment();
        long dayTime = environment.resolveDayTime(world.id());
        RUNTIME_TIME_OVERRIDES.remove(dimension);
        RESOLVED_BY_DIMENSION.put(dimension, new ResolvedDimensionEnvironment(environment, dayTime));
        applyServerTime(server, dimension, dayTime);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncEnvironmentToDimension(player, dimension, RESOLVED_BY_DIMENSION.get(dimension));
        }

        Dreamshift.LOGGER.info(
                "Resolved Dreamspace environment for {}: dayTime={} weather={} lockTime={} lockWeather={}.",
                dimension.m_135782_(),
                dayTime,
                environment.weather(),
                environment.lockTime(),
                environment.lockWeather()
        );
    }

    /**
     * Forgets the resolved environment and any override for the dimension; the level's current
     * time and the players' cached states are left as they are.
     */
    public static void onWorldCleared(MinecraftServer server, ResourceKey<Level> dimension) {
        RESOLVED_BY_DIMENSION.remove(dimension);
        RUNTIME_TIME_OVERRIDES.remove(dimension);
    }

    /**
     * Wraps the requested time into a single day with floorMod, so -1000 becomes 23000 and 30000
     * becomes 6000; the value is then stored, applied to the level and sent to the players.
     */
    public static void setRuntimeTimeOverride(MinecraftServer server, ResourceKey<Level> dimension, long dayTime) {
        long normalizedDayTime = Math.floorMod(dayTime, 24000L);
        RUNTIME_TIME_OVERRIDES.put(dimension, normalizedDayTime);
        applyServerTime(server, dimension, normalizedDayTime);
        syncDimensionToAllPlayers(server, dimension);
    }

    /**
     * Does nothing when no override was set. Otherwise it restores the resolved day time on the
     * level, if the dimension is still installed, and resyncs the players.
     */
    public static void clearRuntimeTimeOverride(MinecraftServer server, ResourceKey<Level> dimension) {
        if (RUNTIME_TIME_OVERRIDES.remove(dimension) != null) {
            ResolvedDimensionEnvironment resolved = RESOLVED_BY_DIMENSION.get(dimension);
            if (resolved != null) {
                applyServerTime(server, dimension, resolved.dayTime());
            }
            syncDimensionToAllPlayers(server, dimension);
        }
    }

    /**
     * Sends the effective environment to every online player and records it as the cached state of
     * those currently in the dimension.
     */
    private static void syncDimensionToAllPlayers(MinecraftServer server, ResourceKey<Level> dimension) {
        ResolvedDimensionEnvironment resolved = RESOLVED_BY_DIMENSION.get(dimension);
        // An uninstalled dimension has nothing to send, even if an override exists for it.
        if (resolved == null) {
            return;
        }

        ResolvedDimensionEnvironment effective = withRuntimeOverride(dimension, resolved);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncEnvironmentToDimension(player, dimension, effective);
            if (player.m_284548_().m_46472_().equals(dimension)) {
                PLAYER_STATES.put(player.m_20148_(), new PlayerEnvironmentState(effective));
            }
        }
    }

    /**
     * A joining player receives every installed dimension's data, and also vanilla time and
     * weather packets when they join inside a Dreamspace dimension.
     */
    private static void onPlayerJoin(ServerPlayer player) {
        syncAllEnvironments(player);
        if (DreamspaceRegistry.isDreamspaceDimension(player.m_284548_().m_46472_())) {
            syncEnvironment(player, true);
        }
    }

    /**
     * Entering a Dreamspace dimension drops the cached state and force-sends its environment.
     * Leaving one for any other dimension replays that level's own time and weather to the client.
     * Moves between two non-Dreamspace dimensions do nothing.
     */
    private static void onChangeDimension(ServerPlayer player, ResourceKey<Level> fromDimension, ResourceKey<Level> toDimension) {
        if (DreamspaceRegistry.isDreamspaceDimension(toDimension)) {
            PLAYER_STATES.remove(player.m_20148_());
            syncEnvironment(player, true);
            return;
        }

        if (fromDimension != null && DreamspaceRegistry.isDreamspaceDimension(fromDimension)) {
            PLAYER_STATES.remove(player.m_20148_());
            // If no level is found for the destination, nothing is restored.
            ServerLevel destination = player.m_20194_().m_129880_(toDimension);
            if (destination != null) {
                restoreLevelEnvironment(player, destination);
            }
        }
    }

    /**
     * Locked times are reapplied on every call, while the player resync runs once per
     * SYNC_INTERVAL_TICKS calls: the counter reaches 20 on the 20th call, triggers the resync and
     * resets, so the resync happens on calls 20, 40, 60.
     */
    private static void tick(MinecraftServer server) {
        holdLockedServerTimes(server);

        syncTickCounter++;
        if (syncTickCounter < SYNC_INTERVAL_TICKS) {
            return;
        }

        syncTickCounter = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncAllEnvironments(player);
            if (DreamspaceRegistry.isDreamspaceDimension(player.m_284548_().m_46472_())) {
                syncEnvironment(player, true);
            }
        }
    }

    /**
     * Rewrites the effective day time of time-locked dimensions after every tick, which pulls the
     * level back to its target; unlocked dimensions keep running.
     */
    private static void holdLockedServerTimes(MinecraftServer server) {
        for (Map.Entry<ResourceKey<Level>, ResolvedDimensionEnvironment> entry : RESOLVED_BY_DIMENSION.entrySet()) {
            ResolvedDimensionEnvironment resolved = withRuntimeOverride(entry.getKey(), entry.getValue());
            if (resolved.environment().lockTime()) {
                applyServerTime(server, entry.getKey(), resolved.dayTime());
            }
        }
    }

    /**
     * Skips dimensions without a loaded level and writes only when the level's value differs, so
     * the per-tick calls from holdLockedServerTimes write nothing once the level matches.
     */
    private static void applyServerTime(MinecraftServer server, ResourceKey<Level> dimension, long dayTime) {
        ServerLevel level = server.m_129880_(dimension);
        if (level != null && level.m_46468_() != dayTime) {
            level.m_8615_(dayTime);
        }
    }

    /**
     * Sends every installed dimension's effective data through DreamshiftNetwork, whatever
     * dimension the player is currently in.
     */
    private static void syncAllEnvironments(ServerPlayer player) {
        for (Map.Entry<ResourceKey<Level>, ResolvedDimensionEnvironment> entry : RESOLVED_BY_DIMENSION.entrySet()) {
            syncEnvironmentToDimension(player, entry.getKey(), withRuntimeOverride(entry.getKey(), entry.getValue()));
        }
    }

    private static void syncEnvironmentToDimension(ServerPlayer player, ResourceKey<Level> dimension, ResolvedDimensionEnvironment resolved) {
        DreamshiftNetwork.sendDreamspaceEnvironment(player, dimension, resolved.dayTime(), resolved.environment().weather());
    }

    /**
     * Sends vanilla time and weather packets for the player's current dimension and records what
     * was sent. With force false, a state equal to the cached one is skipped. Players who are not
     * in an installed dimension get nothing.
     */
    private static void syncEnvironment(ServerPlayer player, boolean force) {
        Optional<ResolvedDimensionEnvironment> resolved = resolveForPlayer(player);
        if (resolved.isEmpty()) {
            return;
        }

        PlayerEnvironmentState previous = PLAYER_STATES.get(player.m_20148_());
        if (!force && previous != null && previous.matches(resolved.get())) {
            return;
        }

        ServerLevel level = player.m_284548_();
        DreamspaceEnvironment environment = resolved.get().environment();

        applyTimePacket(player, level, resolved.get());
        applyWeatherPackets(player, environment.weather());
        PLAYER_STATES.put(player.m_20148_(), new PlayerEnvironmentState(resolved.get()));
    }

    /**
     * Looks up the player's current dimension and applies its runtime override, if any.
     */
    private static Optional<ResolvedDimensionEnvironment> resolveForPlayer(ServerPlayer player) {
        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        return Optional.ofNullable(RESOLVED_BY_DIMENSION.get(dimension))
                .map(resolved -> withRuntimeOverride(dimension, resolved));
    }

    /**
     * Keeps the stored environment but substitutes the override day time when one exists,
     * returning a new record rather than altering the map entry.
     */
    private static ResolvedDimensionEnvironment withRuntimeOverride(ResourceKey<Level> dimension, ResolvedDimensionEnvironment resolved) {
        Long override = RUNTIME_TIME_OVERRIDES.get(dimension);
        return override == null
                ? resolved
                : new ResolvedDimensionEnvironment(resolved.environment(), override);
    }

    /**
     * When lockTime is set, the client receives the target day time and false as the last packet
     * argument, so it does not advance the clock itself; otherwise it receives the level's own
     * value and true.
     */
    private static void applyTimePacket(ServerPlayer player, ServerLevel level, ResolvedDimensionEnvironment resolved) {
        long worldTime = level.m_46467_();
        long dayTime = resolved.environment().lockTime() ? resolved.dayTime() : level.m_46468_();
        player.f_8906_.m_9829_(new ClientboundSetTimePacket(worldTime, dayTime, !resolved.environment().lockTime()));
    }

    /**
     * CLEAR sends f_132155_ and zero for f_132160_ and f_132161_. RAIN and SNOW send identical
     * packets: f_132154_ and 1 on f_132160_. THUNDER adds 1 on f_132161_. Any other constant sends
     * nothing.
     */
    private static void applyWeatherPackets(ServerPlayer player, DreamspaceWeather weather) {
        switch (weather) {
            case CLEAR -> {
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132155_, 0.0F));
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, 0.0F));
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, 0.0F));
            }
            case RAIN, SNOW -> {
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132154_, 0.0F));
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, 1.0F));
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, 0.0F));
            }
            case THUNDER -> {
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132154_, 0.0F));
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, 1.0F));
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, 1.0F));
            }
            default -> {
            }
        }
    }

    /**
     * Replays the destination level's own state: its time together with its daylight-cycle game
     * rule, then weather packets chosen by m_46471_, which carry the level's current strengths
     * when it is true and zeros otherwise.
     */
    private static void restoreLevelEnvironment(ServerPlayer player, ServerLevel level) {
        long worldTime = level.m_46467_();
        long dayTime = level.m_46468_();
        boolean daylightCycle = level.m_46469_().m_46207_(GameRules.f_46140_);
        player.f_8906_.m_9829_(new ClientboundSetTimePacket(worldTime, dayTime, daylightCycle));

        if (level.m_46471_()) {
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132154_, 0.0F));
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, level.m_46722_(1.0F)));
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, level.m_46661_(1.0F)));
        } else {
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132155_, 0.0F));
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132160_, 0.0F));
            player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132161_, 0.0F));
        }
    }

    /**
     * An environment paired with the day time computed for its world; withRuntimeOverride may
     * substitute a different day time.
     */
    private record ResolvedDimensionEnvironment(DreamspaceEnvironment environment, long dayTime) {
    }

    /**
     * Snapshot of what was last sent to a player; matches compares all four fields with a resolved
     * environment.
     */
    private record PlayerEnvironmentState(long dayTime, DreamspaceWeather weather, boolean lockTime, boolean lockWeather) {
        PlayerEnvironmentState(ResolvedDimensionEnvironment resolved) {
            this(resolved.dayTime(), resolved.environment().weather(), resolved.environment().lockTime(), resolved.environment().lockWeather());
        }

        boolean matches(ResolvedDimensionEnvironment resolved) {
            return this.dayTime == resolved.dayTime()
                    && this.weather == resolved.environment().weather()
                    && this.lockTime == resolved.environment().lockTime()
                    && this.lockWeather == resolved.environment().lockWeather();
        }
    }
}
