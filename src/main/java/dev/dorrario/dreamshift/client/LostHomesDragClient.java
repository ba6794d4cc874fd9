/*
 * Moves the local player along a scripted path on the client. A start packet gives start and
 * target positions and a duration, and on every client tick after that the player is placed at an
 * eased point between them and their motion is reset. While a drag runs, the player is flagged in
 * DreamshiftPhasingState, and stop clears both the drag and that flag. Reaching full progress
 * doesn't end the drag: the player is held at the target until a stop packet arrives or the local
 * player changes.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class LostHomesDragClient {
    private static DragState activeDrag;
    /**
     * Guards against adding the tick listener twice, which would advance a drag two steps per
     * tick.
     */
    private static boolean registered;

    private LostHomesDragClient() {
    }

    public static void registerPacketHandlers() {
        if (registered) {
            return;
        }
        registered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.LOST_HOMES_DRAG_START, (buf, context) -> {
            Vec3 start = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            Vec3 target = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
            // Duration is clamped to at least 1 before queueing, so tick's division never sees
            // zero.
            int durationTicks = Math.max(1, buf.m_130242_());
            context.queue(() -> start(start, target, durationTicks));
        });
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.LOST_HOMES_DRAG_STOP,
                (buf, context) -> context.queue(LostHomesDragClient::stop));
        ClientTickEvent.CLIENT_POST.register(LostHomesDragClient::tick);
    }

    private static void start(Vec3 start, Vec3 target, int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no player, the packet only cancels any drag in progress.
        if (player == null) {
            activeDrag = null;
            return;
        }
        activeDrag = new DragState(player.m_20148_(), start, target, durationTicks);
        // Mark the local player as scripted-dragged for the duration of the pull.
        DreamshiftPhasingState.setClientScriptedDrag(player.m_20148_(), true);
        player.m_20256_(Vec3.f_82478_);
        player.m_6853_(false);
        player.m_183634_();
    }

    private static void tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        DragState drag = activeDrag;
        if (drag == null) {
            return;
        }
        if (player == null) {
            stop();
            return;
        }
        // A different local player ends the drag; stop then clears the flag for both the recorded
        // id and the current one.
        if (!player.m_20148_().equals(drag.playerId())) {
            stop();
            return;
        }
        // Incremented before use, so the first tick already moves: with duration 20, tick 5 gives
        // progress 0.25, eased to 0.15625 of the way.
        drag.ticksElapsed++;
        double progress = Math.min(1.0D, drag.ticksElapsed / (double) drag.durationTicks());
        double pullProgress = pullProgress(progress);
        Vec3 position = drag.start().m_165921_(drag.target(), pullProgress);
        player.m_6034_(position.m_7096_(), position.m_7098_(), position.m_7094_());
        player.m_20256_(Vec3.f_82478_);
        player.m_6853_(false);
        player.m_183634_();
    }

    private static void stop() {
        DragState drag = activeDrag;
        // The field is cleared first, so any later tick sees no drag.
        activeDrag = null;
        if (drag != null) {
            DreamshiftPhasingState.setClientScriptedDrag(drag.playerId(), false);
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            DreamshiftPhasingState.setClientScriptedDrag(player.m_20148_(), false);
            player.m_20256_(Vec3.f_82478_);
            player.m_183634_();
        }
    }

    /**
     * Smoothstep 3p^2 - 2p^3 over the clamped range: 0 at 0, 0.5 at 0.5 and 1 at 1, with zero
     * slope at both ends, so the pull starts and stops gently.
     */
    static double pullProgress(double progress) {
        progress = Mth.m_14008_(progress, 0.0D, 1.0D);
        return progress * progress * (3.0D - 2.0D * progress);
    }

    /**
     * Per-drag state; only ticksElapsed changes, and only in tick.
     */
    private static final class DragState {
        private final UUID playerId;
        private final Vec3 start;
        private final Vec3 target;
        private final int durationTicks;
        private int ticksElapsed;

        private DragState(UUID playerId, Vec3 start, Vec3 target, int durationTicks) {
            this.playerId = playerId;
            this.start = start;
            this.target = target;
            this.durationTicks = durationTicks;
        }

        private UUID playerId() {
            return playerId;
        }

        private Vec3 start() {
            return start;
        }

        private Vec3 target() {
            return target;
        }

        private int durationTicks() {
            return durationTicks;
        }
    }
}
