/*
 * Plays a server-scripted pull of the local player on the client. A start packet builds a
 * SnatchState, each client tick moves the player along it, and a stop packet, or losing the
 * player, clears it. The path has two stages. First comes an eased yank from the start point to
 * yankTarget over the grip ticks. Then comes an accelerating snatch to snatchTarget. If the
 * still-life entity is reached within contactRange, the player is pinned at that contact point.
 * start and stop toggle the scripted-drag flag in DreamshiftPhasingState, and isGripActive lets
 * BonzeLadderGripRenderer draw the arms during the grip stage.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.dreamspace.encounter.StillLifeEscapeFlow;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class BonzeLadderSnatchClient {
    /**
     * Only one snatch exists at a time; a new start packet replaces it. It is read and written by
     * tick and by tasks queued through the network context.
     */
    private static SnatchState activeSnatch;
    /**
     * Keeps registerPacketHandlers from adding the receivers and the tick listener more than once.
     */
    private static boolean registered;

    private BonzeLadderSnatchClient() {
    }

    public static void registerPacketHandlers() {
        if (registered) {
            return;
        }
        registered = true;

        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                DreamshiftNetwork.BONZE_LADDER_SNATCH_START,
                (buffer, context) -> {
                    // Fields are read in a fixed order: start, yank target, grip ticks, yank
                    // ticks, snatch target, snatch ticks, entity id, range. Any change to the
                    // order misreads every field after it.
                    Vec3 start = readVec3(buffer);
                    Vec3 yankTarget = readVec3(buffer);
                    // gripTicks is at least 1, and yankTicks is clamped into 1..gripTicks. For
                    // example, grip 0 with yank 5 becomes 1 and 1, and grip 20 with yank 30
                    // becomes 20 and 20. This keeps the yank divisor non-zero and ensures the yank
                    // finishes by the end of the grip stage.
                    int gripTicks = Math.max(1, buffer.m_130242_());
                    int yankTicks = Mth.m_14045_(buffer.m_130242_(), 1, gripTicks);
                    Vec3 snatchTarget = readVec3(buffer);
                    int snatchTicks = Math.max(1, buffer.m_130242_());
                    int targetId = buffer.m_130242_();
                    // A negative range becomes 0.
                    double contactRange = Math.max(0.0D, buffer.readDouble());
                    // Values are decoded here, but start runs through context.queue, because it
                    // changes the player and the shared static state.
                    context.queue(() -> start(
                            start,
                            yankTarget,
                            gripTicks,
                            yankTicks,
                            snatchTarget,
                            snatchTicks,
                            targetId,
                            contactRange
                    ));
                }
        );
        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                DreamshiftNetwork.BONZE_LADDER_SNATCH_STOP,
                (buffer, context) -> context.queue(BonzeLadderSnatchClient::stop)
        );
        // Every tick runs the same handler; it returns at once when no snatch is active.
        ClientTickEvent.CLIENT_POST.register(BonzeLadderSnatchClient::tick);
    }

    public static boolean isGripActive() {
        SnatchState active = activeSnatch;
        // True from start until ticksElapsed reaches gripTicks. With gripTicks 10 it holds while
        // ticksElapsed is 0 to 9, so the arm overlay ends on the tick that places the player at
        // the end of the yank.
        return active != null && active.ticksElapsed < active.gripTicks;
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void start(
            Vec3 start,
            Vec3 yankTarget,
            int gripTicks,
            int yankTicks,
            Vec3 snatchTarget,
            int snatchTicks,
            int stillLifeEntityId,
            double contactRange
    ) {
        // With no local player there is nothing to move, so any previous snatch is dropped as
        // well.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            activeSnatch = null;
            return;
        }

        activeSnatch = new SnatchState(
                player.m_20148_(),
                start,
                yankTarget,
                gripTicks,
                yankTicks,
                snatchTarget,
                snatchTicks,
                stillLifeEntityId,
                contactRange
        );
        // Plays INSTANT_LN_REVEAL at the player's current position, in the PLAYERS sound source.
        player.f_108545_.m_7785_(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                (SoundEvent) ModSoundEvents.INSTANT_LN_REVEAL.get(),
                SoundSource.PLAYERS,
                1.0F,
                1.0F,
                false
        );
        // Marks this player as under scripted drag; stop clears the flag again.
        DreamshiftPhasingState.setClientScriptedDrag(player.m_20148_(), true);
        // Places the player at the start point right away, before the first tick moves them.
        apply(player, start);
    }

    private static void tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        SnatchState active = activeSnatch;
        if (active == null) {
            return;
        }
        // The snatch ends if the player is gone, has a different UUID from the one recorded at
        // start, or fails m_6084_.
        if (player == null || !player.m_20148_().equals(active.playerId) || !player.m_6084_()) {
            stop();
            return;
        }

        // Once contact is found, the player is held at that point every tick and ticksElapsed
        // stops advancing. The state never clears itself; only a stop packet or losing the player
        // ends it.
        if (active.contactPosition != null) {
            apply(player, active.contactPosition);
            return;
        }

        active.ticksElapsed++;
        Vec3 position;
        if (active.ticksElapsed <= active.gripTicks) {
            // Smoothstep 3t²−2t³ eases in and out. With yankTicks 4, tick 1 gives t 0.25 and
            // progress 0.15625, and tick 2 gives t 0.5 and progress 0.5. Between yankTicks and
            // gripTicks, the clamp holds the player at yankTarget.
            double linearProgress = Mth.m_14008_(active.ticksElapsed / (double) active.yankTicks, 0.0D, 1.0D);
            double progress = linearProgress * linearProgress * (3.0D - 2.0D * linearProgress);
            position = active.start.m_165921_(active.yankTarget, progress);
        } else {
            // t counts the ticks past gripTicks, divided by snatchTicks and clamped to 0..1. After
            // the snatch completes, the player stays at snatchTarget.
            double linearProgress = Mth.m_14008_(
                    (active.ticksElapsed - active.gripTicks) / (double) active.snatchTicks,
                    0.0D,
                    1.0D
            );
            // 0.35t + 0.65t² starts slowly and speeds up, reaching 1 at t = 1. For example, t 0.5
            // gives 0.175 + 0.1625 = 0.3375.
            double progress = 0.35D * linearProgress + 0.65D * linearProgress * linearProgress;
            position = active.yankTarget.m_165921_(active.snatchTarget, progress);
        }
        // The still-life is looked up by network id each tick. If it is missing or is not a
        // StillLifeEntity, the step goes ahead without a contact check.
        if (minecraft.f_91073_ != null
                && minecraft.f_91073_.m_6815_(active.stillLifeEntityId) instanceof StillLifeEntity stillLife) {
            // Checks the segment from the current position to the planned one against the entity
            // within contactRange. A NaN result means there was no contact on this step.
            double contactProgress = StillLifeEscapeFlow.firstContactProgress(
                    player.m_20182_(),
                    position,
                    stillLife.m_20182_(),
                    active.contactRange
            );
            if (!Double.isNaN(contactProgress)) {
                // Stops the player at the contact fraction along this tick's segment, and stores
                // the point so that later ticks stay there.
                active.contactPosition = player.m_20182_().m_165921_(position, contactProgress);
                position = active.contactPosition;
            }
        }
        apply(player, position);
    }

    /**
     * Called at start and on every active tick, so the player's location is set directly each time
     * instead of coming from normal movement, with motion replaced by Vec3.f_82478_.
     */
    private static void apply(LocalPlayer player, Vec3 position) {
        player.m_6034_(position.m_7096_(), position.m_7098_(), position.m_7094_());
        player.m_20256_(Vec3.f_82478_);
        player.m_6853_(false);
        player.m_183634_();
    }

    /**
     * The state is cleared before the flags, so a tick that runs afterwards sees no snatch. The
     * drag flag is cleared both for the stored UUID and for the current player, which covers the
     * case where the two differ.
     */
    private static void stop() {
        SnatchState active = activeSnatch;
        activeSnatch = null;
        if (active != null) {
            DreamshiftPhasingState.setClientScriptedDrag(active.playerId, false);
        }

        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            DreamshiftPhasingState.setClientScriptedDrag(player.m_20148_(), false);
            player.m_20256_(Vec3.f_82478_);
            player.m_183634_();
        }
    }

    /**
     * Holds the plan decoded from the start packet, plus two mutable fields: ticksElapsed,
     * advanced by tick, and contactPosition, set on the first contact.
     */
    private static final class SnatchState {
        private final UUID playerId;
        private final Vec3 start;
        private final Vec3 yankTarget;
        private final int gripTicks;
        private final int yankTicks;
        private final Vec3 snatchTarget;
        private final int snatchTicks;
        private final int stillLifeEntityId;
        private final double contactRange;
        private int ticksElapsed;
        private Vec3 contactPosition;

        private SnatchState(
                UUID playerId,
                Vec3 start,
                Vec3 yankTarget,
                int gripTicks,
                int yankTicks,
                Vec3 snatchTarget,
                int snatchTicks,
                int stillLifeEntityId,
                double contactRange
        ) {
            this.playerId = playerId;
            this.start = start;
            this.yankTarget = yankTarget;
            this.gripTicks = gripTicks;
            this.yankTicks = yankTicks;
            this.snatchTarget = snatchTarget;
            this.snatchTicks = snatchTicks;
            this.stillLifeEntityId = stillLifeEntityId;
            this.contactRange = contactRange;
        }
    }
}
