package dev.dorrario.dreamshift.example;

import com.mojang.authlib.GameProfile;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.forge.DreamshiftForge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;

/**
 * The host's part of a Forge dedicated server, on the stand-in game: constructs the mod's @Mod
 * class, starts a server with a flat overworld (the mod's own dimensions come from its data) and
 * one operator player, then reads console lines. "/..." runs as the player, anything else as the
 * server console. The server ticks 20 times a second; end of input stops it.
 */
public final class DedicatedServerExample {
    public static final String PLAYER_NAME = "Dev";
    /**
     * A name-based UUID, so the player has the same id on every run and player(server) can find it
     * again.
     */
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes(PLAYER_NAME.getBytes(StandardCharsets.UTF_8));

    private DedicatedServerExample() {
    }

    /**
     * Loads the mod and starts the server in the game directory, the working directory as for the
     * game; the player stands on the floor at 0, 0.
     */
    public static MinecraftServer start() {
        // The mod is constructed before the server exists, as the loader would; startServer alone
        // skips this.
        new DreamshiftForge();
        return startServer();
    }

    /**
     * The server part alone, for a host that has already loaded the mod (a client starting its
     * integrated server).
     */
    public static MinecraftServer startServer() {
        MinecraftServer server = new MinecraftServer(Platform.getGameFolder(), 1L);
        // Bedrock, two dirt and a grass layer from the bottom of the overworld: the floor top is y -60.
        server.createFlatLevel(Level.f_46428_, BuiltinDimensionTypes.OVERWORLD, List.of(
                new FlatLayerInfo(1, Blocks.f_50752_), new FlatLayerInfo(2, Blocks.f_50493_),
                new FlatLayerInfo(1, Blocks.f_50440_)));
        server.start();
        GameProfile profile = new GameProfile(PLAYER_ID, PLAYER_NAME);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        // The 0.5 offsets put the player in the middle of block 0, 0, standing on the floor top
        // rather than inside it.
        player.m_6034_(0.5D, -60.0D, 0.5D);
        // What the player's client would report: standing on the floor.
        player.m_6853_(true);
        server.m_6846_().op(profile);
        server.m_6846_().placeNewPlayer(player);
        return server;
    }

    public static ServerPlayer player(MinecraftServer server) {
        return server.m_6846_().m_11259_(PLAYER_ID);
    }

    /**
     * Runs one console line as the game would: "/..." as the player, anything else as the console.
     */
    public static int runLine(MinecraftServer server, String line) {
        if (line.startsWith("/")) {
            ServerPlayer player = player(server);
            // The slash is dropped before running, and the permission level is read from the
            // player's profile on every line.
            return server.runCommand(CommandSourceStack.forEntity(player,
                    server.getProfilePermissions(player.m_36316_())), line.substring(1));
        }
        return server.runCommand(server.createCommandSourceStack(), line);
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start();
        // One thread runs every tick and, at the end, the stop, so they never overlap.
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        // 50 ms is 20 ticks a second; at a fixed rate, a late tick is followed by catch-up runs.
        ScheduledFuture<?> ticking = ticker.scheduleAtFixedRate(() -> {
            try {
                server.tick();
            } catch (RuntimeException exception) {
                // A scheduled task that throws is never run again, so the error is shown here.
                exception.printStackTrace();
            }
        }, 50L, 50L, TimeUnit.MILLISECONDS);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            String command = line.trim();
            if (!command.isEmpty()) {
                System.out.println("> " + command);
                // Handed to the server rather than run on this reading thread; runAllTasks at the
                // end drains whatever is still queued.
                server.execute(() -> runLine(server, command));
            }
        }
        // The commands still queued run first; then the server stops, on its own thread.
        ticking.cancel(false);
        // get() waits for the stop and rethrows any failure in it as an ExecutionException.
        ticker.submit(() -> {
            server.runAllTasks();
            server.stop();
        }).get();
        // The executor's thread is not a daemon, so without shutdown the JVM would not exit.
        ticker.shutdown();
    }
}
