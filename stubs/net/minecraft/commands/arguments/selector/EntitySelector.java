// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Picks a player: by name or UUID, or {@code @s} (the source), {@code @p} (nearest in the
 * source's level) or {@code @r} (any online player at random). Selector options are not supported.
 */
public class EntitySelector {
    private final String selector;

    private EntitySelector(String selector) {
        this.selector = selector;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw error("Missing selector type", reader.getString(), reader.getCursor());
            }
            char type = reader.read();
            if (type != 's' && type != 'p' && type != 'r') {
                throw error("Unknown selector type '@" + type + "'", reader.getString(), start);
            }
            if (reader.canRead() && reader.peek() == '[') {
                throw error("Selector options are not supported", reader.getString(), reader.getCursor());
            }
            return new EntitySelector("@" + type);
        }
        // The game reads this with readString, so it accepts a quoted name, and it rejects a
        // non-UUID name longer than 16 characters. This stub takes only unquoted text and sets no
        // length limit.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw error("Invalid name or UUID", reader.getString(), start);
        }
        return new EntitySelector(name);
    }

    /** The one player this selector picks for the given source; fails when there is none. */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // Unlike the game's EntitySelector, this never checks whether the source may use
        // @-selectors. The game refuses them to sources below permission level 2, while here @s,
        // @p and @r work for any source.
        ServerPlayer found = switch (selector) {
            case "@s" -> source.m_230896_();
            case "@p" -> nearest(source);
            case "@r" -> random(source);
            default -> byNameOrUuid(source);
        };
        if (found == null) {
            throw error("No player was found", null, -1);
        }
        return found;
    }

    private static List<ServerPlayer> players(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    private static ServerPlayer nearest(CommandSourceStack source) {
        Vec3 position = source.m_81371_();
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : players(source)) {
            if (source.m_81372_() != null && player.m_9236_() != source.m_81372_()) {
                continue;
            }
            double distance = player.m_20238_(position);
            if (distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static ServerPlayer random(CommandSourceStack source) {
        List<ServerPlayer> players = players(source);
        return players.isEmpty() ? null : players.get(ThreadLocalRandom.current().nextInt(players.size()));
    }

    private ServerPlayer byNameOrUuid(CommandSourceStack source) {
        for (ServerPlayer player : players(source)) {
            if (player.m_36316_().getName().equalsIgnoreCase(selector)
                    || player.m_20148_().toString().equalsIgnoreCase(selector)) {
                return player;
            }
        }
        return null;
    }

    private static CommandSyntaxException error(String message, String input, int cursor) {
        return new CommandSyntaxException(new LiteralMessage(message), input, cursor);
    }

    @Override
    public String toString() {
        return selector;
    }
}
