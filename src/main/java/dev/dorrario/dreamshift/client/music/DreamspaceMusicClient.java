package dev.dorrario.dreamshift.client.music;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side controller for dreamspace music; all state is static and is driven from the client
 * tick and from queued packet handlers.
 */
public final class DreamspaceMusicClient {
    /**
     * At 20 ticks per second, 50 ticks is a 2.5 second gap between the play packet and the track
     * starting.
     */
    private static final int DREAMSPACE_MUSIC_DELAY_TICKS = 50;
    private static final ResourceLocation DYSTOPIAN_STUDIO_TRACK = Dreamshift.id("music.dreamspace.dystopian_studio_monochrome");
    private static final ResourceLocation DYSTOPIC_UPBRING_TRACK = Dreamshift.id("music.dreamspace.pursuit_super_slowed_dystopic_upbring");
    /**
     * Player distance is measured from this point for the tracks that dim near the rose; see
     * dystopicUpbringRoseVolume.
     */
    private static final Vec3 DYSTOPIC_UPBRING_ROSE_CENTER = new Vec3(-3.5D, 275.58D, -48.5D);
    private static final float DYSTOPIAN_STUDIO_EXPOSED_VOLUME = 0.18F;
    private static final double DYSTOPIC_UPBRING_ROSE_SILENT_DISTANCE = 3.0D;
    private static final double DYSTOPIC_UPBRING_ROSE_FULL_VOLUME_DISTANCE = 24.0D;
    /**
     * Caps volume change per tick, so going from 0.18 to 1.0 takes about 21 ticks rather than
     * jumping at once.
     */
    private static final float MUSIC_VOLUME_CHANGE_PER_TICK = 0.04F;

    private static SoundInstance currentDreamspaceMusic;
    private static ResourceLocation pendingDreamspaceMusic;
    private static int pendingDreamspaceMusicTicks;
    private static ResourceKey<Level> lastDimension;
    private static boolean receiversRegistered;

    private DreamspaceMusicClient() {
    }

    public static void registerPacketHandlers() {
        // Guard so repeated calls do not register the receivers a second time.
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DREAMSPACE_MUSIC_PLAY, (buf, context) -> {
            ResourceLocation soundId = buf.m_130281_();
            // The sound id is read on the network thread, but scheduling is queued so the static
            // state is only touched on the client thread.
            context.queue(() -> scheduleDreamspaceMusic(soundId));
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.DREAMSPACE_MUSIC_STOP, (buf, context) ->
                context.queue(DreamspaceMusicClient::stopDreamspaceMusic));
    }

    public static void tick(Minecraft minecraft) {
        // With no player or level, any pending or playing track is dropped and the dimension is
        // forgotten, so re-entering counts as a change.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            lastDimension = null;
            stopDreamspaceMusic();
            return;
        }

        ResourceKey<Level> currentDimension = minecraft.f_91073_.m_46472_();
        // Runs once per dimension change; on entering a dreamspace, whatever the music manager is
        // playing is stopped.
        if (!currentDimension.equals(lastDimension)) {
            if (isDreamspaceDimension(currentDimension)) {
                minecraft.m_91397_().m_120186_();
            }
            lastDimension = currentDimension;
        }

        if (pendingDreamspaceMusic == null) {
            return;
        }
        // The countdown only runs while a track is pending; when it reaches zero the pending id is
        // cleared before playing, so it fires once.
        pendingDreamspaceMusicTicks--;
        if (pendingDreamspaceMusicTicks > 0) {
            return;
        }
        ResourceLocation soundEventId = pendingDreamspaceMusic;
        pendingDreamspaceMusic = null;
        playDreamspaceMusic(soundEventId);
    }

    public static boolean shouldSuppressVanillaMusic(Minecraft minecraft) {
        return minecraft.f_91073_ != null && isDreamspaceDimension(minecraft.f_91073_.m_46472_());
    }

    /**
     * A dimension counts as dreamspace if it is the legacy shared dimension or maps to a
     * registered dreamspace world id.
     */
    private static boolean isDreamspaceDimension(ResourceKey<Level> dimension) {
        return DreamspaceDimensions.isLegacySharedDimension(dimension.m_135782_()) || DreamspaceRegistry.worldIdFromDimension(dimension).isPresent();
    }

    private static void scheduleDreamspaceMusic(ResourceLocation soundEventId) {
        // A new play request replaces both the current track and any pending one, and restarts the
        // full delay.
        stopDreamspaceMusic();
        pendingDreamspaceMusic = soundEventId;
        pendingDreamspaceMusicTicks = DREAMSPACE_MUSIC_DELAY_TICKS;
    }

    private static void playDreamspaceMusic(ResourceLocation soundEventId) {
        Minecraft minecraft = Minecraft.m_91087_();
        SoundEvent soundEvent = BuiltInRegistries.f_256894_.m_7745_(soundEventId);
        // An id with no registered sound event is ignored, and the current music keeps playing.
        if (soundEvent == null) {
            return;
        }
        stopDreamspaceMusic();
        // The flags come from the track id: the studio track is quieter under open sky, and the
        // upbring track fades near the rose.
        currentDreamspaceMusic = new DreamspaceMusicSound(soundEvent, DYSTOPIAN_STUDIO_TRACK.equals(soundEventId), DYSTOPIC_UPBRING_TRACK.equals(soundEventId));
        minecraft.m_91106_().m_120367_(currentDreamspaceMusic);
    }

    /**
     * Always clears the pending request; the music manager is only stopped when a dreamspace track
     * was actually playing.
     */
    private static void stopDreamspaceMusic() {
        Minecraft minecraft = Minecraft.m_91087_();
        SoundManager soundManager = minecraft.m_91106_();
        pendingDreamspaceMusic = null;
        pendingDreamspaceMusicTicks = 0;
        if (currentDreamspaceMusic != null) {
            soundManager.m_120399_(currentDreamspaceMusic);
            currentDreamspaceMusic = null;
            minecraft.m_91397_().m_120186_();
        }
    }

    private static final class DreamspaceMusicSound extends AbstractTickableSoundInstance {
        private final boolean muffledUntilSheltered;
        private final boolean dimsNearDystopicUpbringRose;

        private DreamspaceMusicSound(SoundEvent soundEvent, boolean muffledUntilSheltered, boolean dimsNearDystopicUpbringRose) {
            super(soundEvent, SoundSource.MUSIC, SoundInstance.m_235150_());
            this.muffledUntilSheltered = muffledUntilSheltered;
            this.dimsNearDystopicUpbringRose = dimsNearDystopicUpbringRose;
            // Starts at the target volume so the first tick does not ramp from the default.
            this.f_119573_ = targetVolume(Minecraft.m_91087_());
            this.f_119574_ = 1.0F;
            // Looping with zero delay and no attenuation, so the track plays at the same level
            // wherever the player is.
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119582_ = true;
        }

        @Override
        public void m_7788_() {
            float targetVolume = targetVolume(Minecraft.m_91087_());
            // Steps toward the target by at most 0.04 per tick; for example 0.18 toward 1.0 gives
            // 0.22 next tick.
            this.f_119573_ += Mth.m_14036_(targetVolume - this.f_119573_, -MUSIC_VOLUME_CHANGE_PER_TICK, MUSIC_VOLUME_CHANGE_PER_TICK);
        }

        private float targetVolume(Minecraft minecraft) {
            if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
                // With no level or player, the exposed volume is used for the muffled track and
                // full volume for any other.
                return muffledUntilSheltered ? DYSTOPIAN_STUDIO_EXPOSED_VOLUME : 1.0F;
            }
            if (dimsNearDystopicUpbringRose) {
                return dystopicUpbringRoseVolume(minecraft.f_91074_.m_20182_().m_82554_(DYSTOPIC_UPBRING_ROSE_CENTER));
            }
            if (!muffledUntilSheltered) {
                return 1.0F;
            }
            // Quiet while the player's block can see the sky, and full volume once sheltered.
            return minecraft.f_91073_.m_45527_(minecraft.f_91074_.m_20183_()) ? DYSTOPIAN_STUDIO_EXPOSED_VOLUME : 1.0F;
        }
    }

    /**
     * Linear ramp clamped to 0..1: silent within 3 blocks, full from 24 blocks; 13.5 blocks gives
     * (13.5-3)/21 = 0.5.
     */
    static float dystopicUpbringRoseVolume(double distance) {
        return (float) Mth.m_14008_((distance - DYSTOPIC_UPBRING_ROSE_SILENT_DISTANCE)
                / (DYSTOPIC_UPBRING_ROSE_FULL_VOLUME_DISTANCE - DYSTOPIC_UPBRING_ROSE_SILENT_DISTANCE), 0.0D, 1.0D);
    }
}
