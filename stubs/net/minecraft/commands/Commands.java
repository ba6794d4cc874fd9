// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/**
 * The server's command dispatcher and the builders commands are written with. No vanilla
 * commands are registered here; mods add theirs through the dispatcher.
 */
public class Commands {
    /** Which kind of server the commands are built for. */
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSelection selection;
    private final CommandBuildContext buildContext;

    public Commands(CommandSelection selection, CommandBuildContext buildContext) {
        this.selection = selection;
        this.buildContext = buildContext;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public CommandSelection getSelection() {
        return selection;
    }

    /** Runs a command line, with or without a leading '/'. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(line, source), line);
    }

    /**
     * Runs a parsed line. A syntax error, or any exception the command throws, is sent to the
     * source as a failure and gives 0.
     */
    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getContext() != null) {
                source.m_81352_(Component.m_237113_(e.getContext()));
            }
            return 0;
        } catch (RuntimeException e) {
            // Minecraft sends a translated "command failed" message instead, with the exception's
            // text on hover.
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            e.printStackTrace();
            return 0;
        }
    }

    /** A literal word node. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** A named argument node of the given type. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
