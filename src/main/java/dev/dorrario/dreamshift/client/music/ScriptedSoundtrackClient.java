package dev.dorrario.dreamshift.client.music;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Plays server-scheduled soundtracks once the player is in the cued dimension.
 * If a player arrives after the cue's start time, playback starts at the matching offset instead of from the beginning.
 */
public final class ScriptedSoundtrackClient {
    // Offset for the stream opened while a soundtrack starts playing; -1 when none is pending.
    private static final ThreadLocal<Integer> NEXT_STREAM_OFFSET_TICKS = ThreadLocal.withInitial(() -> -1);

    /**
     * At most one cue waits at a time; a newer schedule replaces it.
     */
    private static PendingSoundtrack pending;
    private static UUID currentSessionId;
    private static ResourceKey<Level> currentDimension;
    private static SoundInstance currentSound;
    private static boolean receiversRegistered;

    private ScriptedSoundtrackClient() {
    }

    public static void registerPacketHandlers() {
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SCRIPTED_SOUNDTRACK_PLAY, (buf, context) -> {
            UUID sessionId = buf.m_130259_();
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, buf.m_130281_());
            ResourceLocation soundEventId = buf.m_130281_();
            long startGameTime = buf.readLong();
            int durationTicks = buf.m_130242_();
            context.queue(() -> schedule(new PendingSoundtrack(sessionId, dimension, soundEventId, startGameTime, durationTicks)));
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SCRIPTED_SOUNDTRACK_STOP, (buf, context) -> {
            UUID sessionId = buf.m_130259_();
            context.queue(() -> stop(sessionId));
        });
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            stopAll();
            return;
        }

        // Once the sound has finished, only the reference is dropped; the session id stays so a
        // later stop packet still matches it.
        if (currentSessionId != null && pending == null && currentSound != null && !minecraft.m_91106_().m_120403_(currentSound)) {
            currentSound = null;
        }

        if (pending == null) {
            // Leaving the cued dimension after playback has started ends the session; it is not
            // resumed on return.
            if (currentSessionId != null && currentDimension != null && !minecraft.f_91073_.m_46472_().equals(currentDimension)) {
                stopAll();
            }
            return;
        }

        if (!minecraft.f_91073_.m_46472_().equals(pending.dimension())) {
            return;
        }

        // The offset is how far the level's game time is past the cue start; before the start the
        // cue keeps waiting.
        long offsetLong = minecraft.f_91073_.m_46467_() - pending.startGameTime();
        if (offsetLong < 0L) {
            return;
        }
        // Arriving after the track would have ended plays nothing, but the session is kept so a
        // stop packet can still match it.
        if (offsetLong >= pending.durationTicks()) {
            currentSessionId = pending.sessionId();
            pending = null;
            return;
        }

        int offsetTicks = (int) offsetLong;
        PendingSoundtrack request = pending;
        pending = null;
        play(minecraft, request, offsetTicks);
    }

    /**
     * Returns -1 if no offset is set; removing it means each offset is used by at most one stream.
     */
    public static int claimNextStreamOffsetTicks() {
        int ticks = NEXT_STREAM_OFFSET_TICKS.get();
        NEXT_STREAM_OFFSET_TICKS.remove();
        return ticks;
    }

    private static void schedule(PendingSoundtrack request) {
        // Cues with zero or negative length are dropped.
        if (request.durationTicks() <= 0) {
            return;
        }
        // A cue for a different session cuts the current sound; the same session keeps playing.
        if (currentSessionId != null && !currentSessionId.equals(request.sessionId())) {
            stopCurrentSound();
        }
        currentSessionId = request.sessionId();
        currentDimension = request.dimension();
        pending = request;
    }

    private static void play(Minecraft minecraft, PendingSoundtrack request, int offsetTicks) {
        SoundEvent soundEvent = BuiltInRegistries.f_256894_.m_6612_(request.soundEventId()).orElse(null);
        if (soundEvent == null) {
            return;
        }

        stopCurrentSound();
        currentSessionId = request.sessionId();
        currentDimension = request.dimension();
        currentSound = new ScriptedSoundtrackSound(soundEvent);
        // The offset is only visible to this thread during the play call and is cleared in
        // finally, so a failed play does not leak it.
        NEXT_STREAM_OFFSET_TICKS.set(offsetTicks);
        try {
            minecraft.m_91106_().m_120367_(currentSound);
        } finally {
            NEXT_STREAM_OFFSET_TICKS.remove();
        }
    }

    private static void stop(UUID sessionId) {
        // Stops only for the active or pending session, so a stale stop packet does not cut off a
        // newer soundtrack.
        if (!sessionId.equals(currentSessionId) && (pending == null || !sessionId.equals(pending.sessionId()))) {
            return;
        }
        stopAll();
    }

    private static void stopAll() {
        pending = null;
        currentSessionId = null;
        currentDimension = null;
        stopCurrentSound();
    }

    private static void stopCurrentSound() {
        if (currentSound != null) {
            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
            soundManager.m_120399_(currentSound);
            currentSound = null;
        }
    }

    private record PendingSoundtrack(UUID sessionId, ResourceKey<Level> dimension, ResourceLocation soundEventId, long startGameTime, int durationTicks) {
    }

    private static final class ScriptedSoundtrackSound extends AbstractSoundInstance {
        private ScriptedSoundtrackSound(SoundEvent soundEvent) {
            super(soundEvent, SoundSource.MUSIC, SoundInstance.m_235150_());
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119582_ = true;
        }
    }
}
