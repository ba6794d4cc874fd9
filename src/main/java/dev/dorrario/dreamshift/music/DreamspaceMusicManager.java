/*
 * Chooses on the server which music track each player in a dreamspace dimension should hear, and
 * sends play or stop messages through DreamshiftNetwork. Dimension changes, player quits and a
 * post-tick loop all lead into updateDreamspaceMusic or stopDreamspaceMusic. Two static
 * collections keyed by player UUID hold shared state. PLAYING_TRACKS remembers the last track
 * sent, so an unchanged track is not resent every tick. SCRIPTED_SUPPRESSIONS blocks automatic
 * selection while scripts control the music. init registers the event handlers that drive all of
 * this.
 */
package dev.dorrario.dreamshift.music;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.dreamspace.encounter.DreamspaceEncounter;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;
import dev.dorrario.dreamshift.world.DreamspaceWorld;
import dev.dorrario.dreamshift.world.DreamspaceWorldManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class DreamspaceMusicManager {
    /**
     * Compared both with the dimension key's location and with a loaded world's id, so the bell
     * plays whether the dimension has that name or maps to a world with that id.
     */
    private static final ResourceLocation UNAUTHORIZED_CHURCH_ID = Dreamshift.id("unauthorized_church");
    /**
     * Last track sent to each player. An absent entry means none is recorded; entries are removed
     * on stop, so a later update sends the track again.
     */
    private static final Map<UUID, ResourceLocation> PLAYING_TRACKS = new HashMap<>();
    /**
     * Cleared on entering or leaving a dreamspace, on quit, and when a scripted track is played.
     */
    private static final Set<UUID> SCRIPTED_SUPPRESSIONS = new HashSet<>();

    private DreamspaceMusicManager() {
    }

    public static void init() {
        PlayerEvent.CHANGE_DIMENSION.register(DreamspaceMusicManager::onChangeDimension);
        PlayerEvent.PLAYER_QUIT.register(DreamspaceMusicManager::onPlayerQuit);
        TickEvent.SERVER_POST.register(DreamspaceMusicManager::tick);
    }

    private static void onChangeDimension(ServerPlayer player,
                                          ResourceKey<Level> from,
                                          ResourceKey<Level> to) {
        // Entering a dreamspace, including moving from one dreamspace to another, clears
        // suppression and selects music at once instead of waiting for the next tick.
        if (DreamspaceDimensions.isDreamspaceDimension(to)) {
            SCRIPTED_SUPPRESSIONS.remove(player.m_20148_());
            playEntrySound(player, to);
            updateDreamspaceMusic(player);
            return;
        }

        // Leaving a dreamspace for any other dimension stops the music and drops the recorded
        // track.
        if (from != null && DreamspaceDimensions.isDreamspaceDimension(from)) {
            SCRIPTED_SUPPRESSIONS.remove(player.m_20148_());
            stopDreamspaceMusic(player);
        }
    }

    private static void playEntrySound(ServerPlayer player, ResourceKey<Level> dimension) {
        boolean unauthorizedChurch = UNAUTHORIZED_CHURCH_ID.equals(dimension.m_135782_())
                || DreamspaceWorldManager.getLoadedWorld(player.m_20194_(), dimension)
                .map(world -> UNAUTHORIZED_CHURCH_ID.equals(world.id()))
                .orElse(false);

        if (unauthorizedChurch) {
            player.m_6330_(ModSoundEvents.UNAUTHORIZED_CHURCH_BELL.get(), SoundSource.AMBIENT, 1.0f, 1.0f);
        }
    }

    private static void onPlayerQuit(ServerPlayer player) {
        SCRIPTED_SUPPRESSIONS.remove(player.m_20148_());
        // Suppression is cleared no matter where the player is, but a stop is sent only if the
        // player is still in a dreamspace when quitting.
        if (DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
            stopDreamspaceMusic(player);
        }
    }

    private static void tick(MinecraftServer server) {
        // Every dreamspace player is re-evaluated each server tick, which is what picks up changes
        // to position or carried paper. A play message goes out only when the selected track
        // differs from PLAYING_TRACKS.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (DreamspaceDimensions.isDreamspaceDimension(player.m_284548_().m_46472_())) {
                updateDreamspaceMusic(player);
            }
        }
    }

    private static void updateDreamspaceMusic(ServerPlayer player) {
        // A suppressed player gets a stop only while a track is still recorded, so one stop is
        // sent and then nothing until suppression ends.
        if (SCRIPTED_SUPPRESSIONS.contains(player.m_20148_())) {
            if (PLAYING_TRACKS.containsKey(player.m_20148_())) {
                stopDreamspaceMusic(player);
            }
            return;
        }

        Optional<ResourceLocation> maybeTrack = selectDreamspaceTrack(player);
        // An empty selection comes only from a world whose own track is rejected by the bounds or
        // paper rule. This stop does not check PLAYING_TRACKS, so it is sent on each update while
        // the selection stays empty.
        if (maybeTrack.isEmpty()) {
            stopDreamspaceMusic(player);
            return;
        }

        ResourceLocation track = maybeTrack.get();
        // Example: the world track is A. If A is recorded, nothing is sent; if B or nothing is
        // recorded, A is sent and recorded.
        if (track.equals(PLAYING_TRACKS.get(player.m_20148_()))) {
            return;
        }

        DreamshiftNetwork.sendDreamspaceMusicPlay(player, track);
        PLAYING_TRACKS.put(player.m_20148_(), track);
    }

    private static Optional<ResourceLocation> selectDreamspaceTrack(ServerPlayer player) {
        // Looks first at the world loaded for this player, then at the world registered for the
        // player's current dimension.
        Optional<DreamspaceWorld> maybeWorld = DreamspaceWorldManager.getLoadedWorldForPlayer(player);
        if (maybeWorld.isEmpty()) {
            maybeWorld = DreamspaceRegistry.worldIdFromDimension(player.m_284548_().m_46472_())
                    .flatMap(worldId -> DreamspaceWorldManager.getWorld(player.m_20194_(), worldId));
        }

        if (maybeWorld.isPresent()) {
            DreamspaceWorld world = maybeWorld.get();
            // A world with its own track never falls back to random music; it plays that track or
            // nothing.
            if (world.musicTrack().isPresent()) {
                return shouldPlayWorldTrack(player, world) ? world.musicTrack() : Optional.empty();
            }
        }

        // With no world track, an already recorded track is kept, so the random pick below happens
        // only when nothing is recorded.
        ResourceLocation persisted = PLAYING_TRACKS.get(player.m_20148_());
        if (persisted != null) {
            return Optional.of(persisted);
        }

        // The pick uses the player's random source; the caller records the returned location, so
        // later ticks reuse it.
        SoundEvent picked = ModSoundEvents.pickRandomDreamspaceTrack(player.m_217043_());
        return Optional.of(picked.m_11660_());
    }

    private static boolean shouldPlayWorldTrack(ServerPlayer player, DreamspaceWorld world) {
        // Outside the configured bounds the world track is silenced. With no bounds, position is
        // not checked.
        if (world.musicBounds().isPresent() && !isInsideBounds(player.m_20183_(), world.musicBounds().get())) {
            return false;
        }
        // Carrying paper whose name equals the configured name silences the track. With no
        // configured name, the track plays whenever the bounds allow.
        return world.musicStopItemName().isEmpty() || !hasNamedPaper(player, world.musicStopItemName().get());
    }

    private static boolean isInsideBounds(BlockPos pos, DreamspaceEncounter.BlockBounds bounds) {
        // Bounds are inclusive on all three axes, so a position equal to max is inside. If min
        // exceeds max on an axis, no position matches.
        return pos.m_123341_() >= bounds.min().m_123341_()
                && pos.m_123341_() <= bounds.max().m_123341_()
                && pos.m_123342_() >= bounds.min().m_123342_()
                && pos.m_123342_() <= bounds.max().m_123342_()
                && pos.m_123343_() >= bounds.min().m_123343_()
                && pos.m_123343_() <= bounds.max().m_123343_();
    }

    private static boolean hasNamedPaper(ServerPlayer player, String expectedName) {
        // Checks the stacks of f_35974_ and then f_35976_ and returns on the first match; no other
        // inventory list is examined.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (isNamedPaper(stack, expectedName)) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (isNamedPaper(stack, expectedName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNamedPaper(ItemStack stack, String expectedName) {
        // Needs the item f_42516_, a true m_41788_, and an exact, case-sensitive match between the
        // name's plain string and expectedName.
        return stack.m_150930_(Items.f_42516_)
                && stack.m_41788_()
                && stack.m_41786_().getString().equals(expectedName);
    }

    /**
     * Always sends a stop message, even when no track was recorded.
     */
    public static void stopDreamspaceMusic(ServerPlayer player) {
        PLAYING_TRACKS.remove(player.m_20148_());
        DreamshiftNetwork.sendDreamspaceMusicStop(player);
    }

    /**
     * Suppressing stops the music right away. Lifting it sends nothing, and the next tick's update
     * selects a track again.
     */
    public static void setScriptedMusicSuppressed(ServerPlayer player, boolean suppressed) {
        if (suppressed) {
            SCRIPTED_SUPPRESSIONS.add(player.m_20148_());
            stopDreamspaceMusic(player);
        } else {
            SCRIPTED_SUPPRESSIONS.remove(player.m_20148_());
        }
    }

    /**
     * Sends the track directly and records it, which also lifts any suppression. While the player
     * stays in a dreamspace whose world has its own track, the next tick replaces it with that
     * track or a stop. With no world track, the recorded scripted track is kept.
     */
    public static void playScriptedTrack(ServerPlayer player, ResourceLocation track) {
        SCRIPTED_SUPPRESSIONS.remove(player.m_20148_());
        DreamshiftNetwork.sendDreamspaceMusicPlay(player, track);
        PLAYING_TRACKS.put(player.m_20148_(), track);
    }
}
