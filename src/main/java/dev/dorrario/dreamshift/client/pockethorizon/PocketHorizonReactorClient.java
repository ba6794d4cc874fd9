/*
 * Client side of reactor pulses: a network receiver turns each pulse packet into a countdown held
 * in the static active field, and render hooks read that field to shake the camera, pull in fog
 * and draw flickering bands. tick must run once per client tick to count a pulse down, and to drop
 * all state when the level is missing or PocketHorizon.isDimension rejects it. A FINAL pulse also
 * stores its core in returnCore for renderReturnTooltip; this lasts until the player leaves the
 * dimension, not just for the pulse.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.client.render.FracturedWorkstationRenderer;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizon;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizonReactorEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class PocketHorizonReactorClient {
    /**
     * Replaced whole rather than changed, so a hook that copies it into a local sees one
     * consistent pulse for the whole call.
     */
    private static ActivePulse active;
    private static BlockPos returnCore;

    private PocketHorizonReactorClient() {
    }

    public static void registerPacketHandler() {
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.POCKET_HORIZON_REACTOR_PULSE,
                (buffer, context) -> {
                    BlockPos core = buffer.m_130135_();
                    // Values are read from the buffer before queuing, so the task captures only
                    // plain values. Duration is kept within 1 to 200, which keeps totalTicks
                    // positive for the divisions in the render hooks. kind is kept within the
                    // PulseKind ordinals, so values()[kind] cannot go out of range.
                    float intensity = Mth.m_14036_(buffer.readFloat(), 0.0F, 1.0F);
                    int duration = Mth.m_14045_(buffer.m_130242_(), 1, 200);
                    int kind = Mth.m_14045_(buffer.m_130242_(), 0,
                            PocketHorizonReactorEvent.PulseKind.values().length - 1);
                    context.queue(() -> start(Minecraft.m_91087_(), core, intensity, duration,
                            PocketHorizonReactorEvent.PulseKind.values()[kind]));
                });
    }

    private static void start(Minecraft minecraft, BlockPos core, float intensity, int duration,
                              PocketHorizonReactorEvent.PulseKind type) {
        active = new ActivePulse(core.m_7949_(), intensity, duration, duration, type);
        if (type == PocketHorizonReactorEvent.PulseKind.FINAL && minecraft.f_91073_ != null) {
            returnCore = core.m_7949_();
            FracturedWorkstationRenderer.start(minecraft.f_91073_.m_46472_(), core);
        }
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || !PocketHorizon.isDimension(minecraft.f_91073_.m_46472_())) {
            active = null;
            returnCore = null;
            return;
        }
        ActivePulse current = active;
        if (current == null) return;
        // Example: duration 3 gives remaining 3, then 2, then 1. On the third tick left reaches 0
        // and the pulse is dropped, so it is seen for three ticks.
        int left = current.remainingTicks() - 1;
        if (left <= 0) active = null;
        else active = new ActivePulse(current.core(), current.intensity(), left, current.totalTicks(), current.type());
    }

    public static void renderReturnTooltip(GuiGraphics graphics, Minecraft minecraft) {
        // Only shown within 14 blocks of the finished core
        if (returnCore == null || minecraft.f_91074_ == null
                || minecraft.f_91074_.m_20182_().m_82557_(returnCore.m_252807_()) > 196.0) return;
        boolean aiming = minecraft.f_91077_ instanceof BlockHitResult hit
                && minecraft.f_91077_.m_6662_() == HitResult.Type.BLOCK && hit.m_82425_().equals(returnCore);
        String message = "The Nether Reactor is finished.";
        String instruction = aiming ? "Use " + minecraft.f_91066_.f_92095_.m_90863_().getString()
                + " to return to the Overworld."
                : "Look at the glitching core to return to the Overworld.";
        // The 8 adds padding. The box spans x - width/2 to x + (width+1)/2 so odd widths keep
        // their full size; width 101 runs from x-50 to x+51.
        int width = Math.max(Pe061Ui.width(message), Pe061Ui.width(instruction)) + 8;
        int x = graphics.m_280182_() / 2;
        int y = graphics.m_280206_() - 22 - 45;
        graphics.m_280509_(x - width / 2, y - 3, x + (width + 1) / 2, y + 20, 0xB0000000);
        Pe061Ui.drawCenteredShadow(graphics, message, x, y, 0xFFF0F0F0);
        Pe061Ui.drawCenteredShadow(graphics, instruction, x, y + 9, aiming ? 0xFFFFFFA0 : 0xFFC0C0C0);
    }

    public static void applyCameraShake(PoseStack pose, float partialTick) {
        ActivePulse pulse = active;
        Minecraft minecraft = Minecraft.m_91087_();
        if (pulse == null || minecraft.f_91074_ == null) return;
        double distance = minecraft.f_91074_.m_20182_().m_82554_(pulse.core().m_252807_());
        // Shake fades linearly with distance from the core. At 8 blocks it is 0.75; at 32 or more
        // it is 0 and the method returns without touching the pose.
        double proximity = Mth.m_14008_(1.0 - distance / 32.0, 0.0, 1.0);
        if (proximity <= 0.0) return;
        // Adding partialTick moves the wobble smoothly between ticks. The envelope input runs from
        // π at the start, when remaining equals total, down toward 0 as the pulse ends.
        float elapsed = pulse.totalTicks() - pulse.remainingTicks() + partialTick;
        float envelope = Mth.m_14031_((float) pulse.remainingTicks() / pulse.totalTicks() * 3.1415927F);
        float strength = pulse.intensity() * (float) proximity * envelope;
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(elapsed * 2.7F) * strength * 1.8F));
        pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14089_(elapsed * 2.15F) * strength * 1.1F));
        pose.m_85837_(Mth.m_14031_(elapsed * 3.31F) * strength * 0.018F,
                Mth.m_14089_(elapsed * 2.83F) * strength * 0.012F, 0.0);
    }

    public static void applyFog(float viewDistance) {
        ActivePulse pulse = active;
        if (pulse == null || pulse.type() != PocketHorizonReactorEvent.PulseKind.HORIZON) return;
        float phase = 1.0F - (float) pulse.remainingTicks() / pulse.totalTicks();
        float weight = Mth.m_14031_(phase * 3.1415927F);
        float start = Mth.m_14179_(weight, viewDistance, viewDistance * 3.25F);
        // The value computed as start is used as the fog end, and the fog start is set to 72
        // percent of it. A result of 325 gives fog from 234 to 325.
        RenderSystem.setShaderFogStart(start * 0.72F);
        RenderSystem.setShaderFogEnd(start);
    }

    public static void renderOverlay(GuiGraphics graphics) {
        ActivePulse pulse = active;
        if (pulse == null || pulse.type() != PocketHorizonReactorEvent.PulseKind.HORIZON
                && pulse.type() != PocketHorizonReactorEvent.PulseKind.OVERLOAD) return;
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        float phase = 1.0F - (float) pulse.remainingTicks() / pulse.totalTicks();
        int alpha = Mth.m_14045_(Math.round(22.0F * pulse.intensity() * Mth.m_14031_(phase * 3.1415927F)), 0, 28);
        int centreY = height / 2;
        // Seven 1-pixel lines sit 7 apart around the screen's middle. Because -3 % 2 is -1 in
        // Java, bands -2, 0 and 2 are white and the four odd bands black.
        for (int band = -3; band <= 3; band++) {
            int y = centreY + band * 7 + Math.round(Mth.m_14031_(phase * 35.0F + band) * 3.0F);
            int colour = alpha << 24 | (band % 2 == 0 ? 0xFFFFFF : 0x000000);
            graphics.m_280509_(0, y, width, y + 1, colour);
        }
    }

    private record ActivePulse(BlockPos core, float intensity, int remainingTicks, int totalTicks,
                               PocketHorizonReactorEvent.PulseKind type) {
    }
}
