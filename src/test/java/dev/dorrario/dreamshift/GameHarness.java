package dev.dorrario.dreamshift;

import dev.architectury.platform.Platform;
import dev.dorrario.dreamshift.example.DedicatedServerExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Boots the mod on the stand-in server as the example does, and plays its one player: commands,
 * ticks, and what the player and the console are sent.
 */
public final class GameHarness {
    /**
     * Replaced by restart(), so a reference to the old server goes stale.
     */
    public MinecraftServer server;

    /**
     * Starts on a clean game directory (the working directory): no config, world or custom
     * dreamspaces left from another test class.
     */
    public GameHarness() {
        Path gameDirectory = Platform.getGameFolder();
        // Deleted before start, since starting reads the game directory.
        for (String left : List.of("config", "world", "custom_dreamspaces")) {
            delete(gameDirectory.resolve(left));
        }
        server = DedicatedServerExample.start();
    }

    public static void delete(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (var files = Files.walk(path)) {
            // Reverse order deletes children before the directories that hold them.
            for (Path file : files.sorted(java.util.Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (java.io.IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public ServerPlayer player() {
        return DedicatedServerExample.player(server);
    }

    /** Runs "/line" as the player; returns every text the player was sent meanwhile. */
    public List<String> player(String line) {
        // The count is taken before the command, so textsSince returns only packets sent after it.
        int before = player().f_8906_.sentPackets().size();
        DedicatedServerExample.runLine(server, "/" + line);
        return textsSince(before);
    }

    /** Runs line as the player with the given permission level; returns what the player was sent. */
    public List<String> player(String line, int permissionLevel) {
        int before = player().f_8906_.sentPackets().size();
        // Not prefixed with a slash; the given level is used in place of the profile's
        // permissions.
        server.runCommand(CommandSourceStack.forEntity(player(), permissionLevel), line);
        return textsSince(before);
    }

    /** Runs a console line; returns what the console printed. */
    public String console(String line) {
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Runs synchronously here, unlike main's queue, so everything printed to System.out during
        // the line is captured.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            DedicatedServerExample.runLine(server, line);
        } finally {
            System.setOut(original);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Ticks the server n times; returns every text the player was sent meanwhile. */
    public List<String> tick(int n) {
        int before = player().f_8906_.sentPackets().size();
        for (int i = 0; i < n; i++) {
            // Ticks run directly on the calling thread; no scheduler is involved.
            server.tick();
        }
        return textsSince(before);
    }

    public void stop() {
        server.stop();
    }

    /** Stops the server and starts it again on the same game directory, as its user would. */
    public void restart() {
        server.stop();
        // startServer rather than start, so the mod is not constructed a second time.
        server = DedicatedServerExample.startServer();
    }

    private List<String> textsSince(int index) {
        List<Packet<?>> packets = player().f_8906_.sentPackets();
        List<String> texts = new ArrayList<>();
        for (Packet<?> packet : packets.subList(index, packets.size())) {
            // Only system chat packets count; every other packet is skipped.
            if (packet instanceof ClientboundSystemChatPacket chat) {
                texts.add(chat.content().getString());
            }
        }
        return texts;
    }
}
