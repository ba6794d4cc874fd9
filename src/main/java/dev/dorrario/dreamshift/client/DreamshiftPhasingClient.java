/*
 * Client side of Dreamshift's server-driven effects. Each receiver reads its whole payload on the
 * networking thread, then queues the state change for the client thread. The effects it drives are
 * phasing, transition masks, fracture and workstation effects, rose charge and zap visuals,
 * dreamspace environment and slippage faces. A pre-tick handler then advances those effect states
 * every tick. Once the client is ready, it moves a phasing player by rewriting the player's
 * velocity.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonReactorClient;
import dev.dorrario.dreamshift.client.render.DystopicUpbringEffectRenderer;
import dev.dorrario.dreamshift.client.render.FracturedWorkstationRenderer;
import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageRenderCompatibility;
import dev.dorrario.dreamshift.client.slippage.ClientSlippageState;
import dev.dorrario.dreamshift.client.slippage.SlippageAmbienceClient;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.registry.ModSoundEvents;
import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;
import dev.dorrario.dreamshift.slip.DreamshiftTransitionVisual;
import dev.dorrario.dreamshift.slippage.SlippageFace;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DreamshiftPhasingClient {
    /**
     * Guards the tick listener registration so that calling registerPacketHandlers more than once
     * does not add duplicate tick callbacks.
     */
    private static boolean tickRegistered;
    /**
     * Remembers the last phasing state that was logged, so the debug log only records transitions.
     */
    private static boolean loggedPhasingActive;

    private DreamshiftPhasingClient() {
    }

    public static void registerPacketHandlers() {
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.PHASING_SYNC, (buf, context) -> {
            // Each buffer is read before queueing, because the buffer belongs to the networking
            // callback and must not be read later from the queued task.
            boolean phasing = buf.readBoolean();
            context.queue(() -> {
                Minecraft minecraft = Minecraft.m_91087_();
                LocalPlayer player = minecraft.f_91074_;
                // Packets that arrive while no local player exists are dropped, so the phasing
                // state is not recorded for that moment.
                if (player != null) {
                    DreamshiftPhasingState.setClientPhasing(player.m_20148_(), phasing);
                    if (!phasing) {
                        player.m_183634_();
                    }
                }
            });
        });

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.TRANSITION_MASK_START,
            (buf, context) -> {
                DreamshiftTransitionVisual visual = buf.m_130066_(DreamshiftTransitionVisual.class);
                context.queue(() -> DreamshiftTransitionMaskState.start(Minecraft.m_91087_(), visual));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.TRANSITION_MASK_END,
            (buf, context) -> context.queue(() -> DreamshiftTransitionMaskState.end(Minecraft.m_91087_()))
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.REALITY_FRACTURE_START,
            (buf, context) -> {
                BlockPos chestPos = buf.m_130135_();
                context.queue(() -> {
                    Minecraft minecraft = Minecraft.m_91087_();
                    RealityFractureRenderer.start(minecraft, chestPos);
                    if (minecraft.f_91073_ != null) {
                        minecraft.f_91073_.m_245747_(
                            chestPos,
                            ModSoundEvents.INDUSTRIAL_REBIRTH_CHEST.get(),
                            SoundSource.BLOCKS,
                            1.0f,
                            1.0f,
                            false
                            );
                        }
                    });
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.FRACTURED_TOOL_START,
            (buf, context) -> {
                var dimensionId = buf.m_130281_();
                BlockPos pos = buf.m_130135_();
                // The dimension arrives as a plain resource location and is turned into a Level
                // registry key here. Each handler below that takes a dimension does the same.
                ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                context.queue(() -> FracturedWorkstationRenderer.start(dimensionKey, pos));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.FRACTURED_TOOL_STOP,
            (buf, context) -> {
                var dimensionId = buf.m_130281_();
                BlockPos pos = buf.m_130135_();
                ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                context.queue(() -> FracturedWorkstationRenderer.stop(dimensionKey, pos));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.DYSTOPIC_UPBRING_CHARGE_START,
            (buf, context) -> {
                java.util.UUID chargingPlayerId = buf.m_130259_();
                var dimensionId = buf.m_130281_();
                BlockPos rosePos = buf.m_130135_();
                // Fields are read in a fixed order (player UUID, dimension, position, var-int
                // duration), which must match the order the server writes them in.
                int durationTicks = buf.m_130242_();
                ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                context.queue(() -> DystopicUpbringEffectRenderer.startCharge(
                    chargingPlayerId,
                    dimensionKey,
                    rosePos,
                    durationTicks
                ));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.DYSTOPIC_UPBRING_CHARGE_STOP,
            (buf, context) -> {
                java.util.UUID chargingPlayerId = buf.m_130259_();
                context.queue(() -> DystopicUpbringEffectRenderer.stopCharge(chargingPlayerId));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.DYSTOPIC_UPBRING_ZAP,
            (buf, context) -> {
                var dimensionId = buf.m_130281_();
                // The zap payload holds six doubles in order: the rose center x, y and z, then the
                // target x, y and z, followed by a seed and a duration.
                net.minecraft.world.phys.Vec3 roseCenter = new net.minecraft.world.phys.Vec3(
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble()
                );
                net.minecraft.world.phys.Vec3 target = new net.minecraft.world.phys.Vec3(
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble()
                );
                long seed = buf.readLong();
                int durationTicks = buf.m_130242_();
                ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                context.queue(() -> DystopicUpbringEffectRenderer.startZap(
                    dimensionKey,
                    roseCenter,
                    target,
                    seed,
                    durationTicks
                ));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.DREAMSPACE_ENVIRONMENT_SYNC,
            (buf, context) -> {
                var dimensionId = buf.m_130281_();
                long dayTime = buf.readLong();
                var weather = buf.m_130066_(dev.dorrario.dreamshift.world.DreamspaceWeather.class);
                ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                context.queue(() -> DreamspaceEnvironmentClient.update(dimensionKey, dayTime, weather));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.SLIPPAGE_SYNC,
            (buf, context) -> {
                var dimensionId = buf.m_130281_();
                // A var-int count followed by that many faces. The whole list then replaces the
                // stored faces for that dimension in one queued step, instead of being merged.
                int count = buf.m_130242_();
                List<SlippageFace> faces = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    faces.add(SlippageFace.read(buf));
                }
                ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                context.queue(() -> ClientSlippageState.replaceAll(dimensionKey, faces));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.SLIPPAGE_ADD_OR_UPDATE,
            (buf, context) -> {
                SlippageFace face = SlippageFace.read(buf);
                context.queue(() -> ClientSlippageState.addOrUpdate(face));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.SLIPPAGE_REMOVE,
            (buf, context) -> {
                java.util.UUID id = buf.m_130259_();
                context.queue(() -> ClientSlippageState.remove(id));
            }
        );

        NetworkManager.registerReceiver(
            NetworkManager.s2c(),
            DreamshiftNetwork.SLIPPAGE_RENDER_STATUS,
            (buf, context) -> {
            // Three flags in order (seamless, any shader suppression, executor shader suppression)
            // are shown to the player in chat through SlippageRenderBackendStatus.
            boolean seamless = buf.readBoolean();
            boolean anyShaderSuppress = buf.readBoolean();
            boolean executorShaderSuppress = buf.readBoolean();
            context.queue(() -> dev.dorrario.dreamshift.client.slippage.SlippageRenderBackendStatus.showInChat(
                Minecraft.m_91087_(),
                seamless,
                anyShaderSuppress,
                executorShaderSuppress
            ));
            }
        );

        dev.dorrario.dreamshift.client.music.DreamspaceMusicClient.registerPacketHandlers();
        dev.dorrario.dreamshift.client.music.ScriptedSoundtrackClient.registerPacketHandlers();
        InstantLnJumpscareClient.registerPacketHandlers();
        LostHomesDragClient.registerPacketHandlers();
        BonzeLadderSnatchClient.registerPacketHandlers();
        PocketHorizonReactorClient.registerPacketHandler();

        // Other feature clients register their receivers above on every call, but the two tick
        // listeners are added only the first time.
        if (!tickRegistered) {
            tickRegistered = true;
            ClientTickEvent.CLIENT_PRE.register(DreamshiftPhasingClient::onClientTickPre);
            ClientTickEvent.CLIENT_POST.register(DreamspaceEnvironmentClient::tick);
        }
    }

    private static void onClientTickPre(Minecraft minecraft) {
        // The effect and sound tickers run on every client tick before the readiness check, so
        // they can keep ticking while no world is loaded.
        DreamshiftTransitionMaskState.tick(minecraft);
        RealityFractureRenderer.tick(minecraft);
        PocketHorizonReactorClient.tick(minecraft);
        FracturedWorkstationRenderer.tick(minecraft);
        DystopicUpbringEffectRenderer.tick(minecraft);
        dev.dorrario.dreamshift.client.music.DreamspaceMusicClient.tick(minecraft);
        dev.dorrario.dreamshift.client.music.ScriptedSoundtrackClient.tick(minecraft);
        InstantLnJumpscareClient.tick(minecraft);
        SlippageAmbienceClient.tick(minecraft);
        dev.dorrario.dreamshift.client.stilllife.StillLifeEscapeAmbienceClient.tick(minecraft);

        LocalPlayer player = minecraft.f_91074_;
        if (!DreamshiftClientReady.isMinecraftReady(minecraft)) {
            // While the client is not ready, the slippage faces are dropped and the
            // capabilities-sent state is reset. That makes the capabilities go out again once the
            // client becomes ready.
            ClientSlippageState.clear();
            ClientSlippageRenderCompatibility.resetSentCapabilities();
            return;
        }

        ClientSlippageRenderCompatibility.sendCapabilitiesWhenReady();
        DreamshiftMacShaderPortalNotice.maybeWarnOnce();

        if (minecraft.f_91073_ != null) {
            // Passes the current dimension key on every ready tick, leaving ClientSlippageState to
            // detect whether it changed.
            ClientSlippageState.onDimensionChange(minecraft.f_91073_.m_46472_());
        }

        boolean phasing = DreamshiftPhasingState.isClientPhasing(player.m_20148_());
        logPhasingTransition(player, phasing);

        // The debug transition log runs first, so the end of phasing is still logged even though
        // movement is then left alone.
        if (!phasing) {
            return;
        }

        player.f_19794_ = false;
        player.m_6853_(false);

        // While phasing, keep the player sinking and cap (or cancel) horizontal drift.
        DreamshiftConfig config = DreamshiftConfig.get();
        // Example of the horizontal cap: with x 0.3, z 0.4 and a cap of 0.25, the speed is 0.5, so
        // the scale is 0.5 and the result is x 0.15, z 0.2. The extra check for speed above 0.0
        // avoids dividing by zero when the cap is negative.
        Vec3 movement = player.m_20184_();
        double x = movement.f_82479_;
        double z = movement.f_82481_;
        if (config.slipDisableHorizontalControl) {
            x = 0.0;
            z = 0.0;
        } else {
            double horizontalSpeed = Math.sqrt(x * x + z * z);
            if (horizontalSpeed > config.slipMaxHorizontalSpeed && horizontalSpeed > 0.0) {
                double scale = config.slipMaxHorizontalSpeed / horizontalSpeed;
                x *= scale;
                z *= scale;
            }
        }

        // Vertical speed is forced to at most -0.18. An upward 0.1 becomes -0.18, while a faster
        // fall such as -0.5 is kept.
        double y = Math.min(movement.f_82480_, -0.18);
        player.m_20334_(x, y, z);
        // Set after the new velocity is written, together with the write for the same tick.
        player.f_19864_ = true;
    }

    private static void logPhasingTransition(LocalPlayer player, boolean phasing) {
        // When debug logging is off, the flag is not updated either, so a transition that happens
        // while logging is disabled is never logged later.
        if (!DreamshiftConfig.get().enableDebugLogging || !Dreamshift.LOGGER.isDebugEnabled()) {
            return;
        }

        if (phasing && !loggedPhasingActive) {
            loggedPhasingActive = true;
            Dreamshift.LOGGER.debug(
                "Client phasing collision bypass active for {} (PHASING_SYNC received).",
                player.m_36316_().getName()
            );
        } else if (!phasing && loggedPhasingActive) {
            loggedPhasingActive = false;
            Dreamshift.LOGGER.debug(
                "Client phasing collision bypass cleared for {}.",
                player.m_36316_().getName()
            );
        }
    }

}
