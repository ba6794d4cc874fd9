// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/**
 * A single-player argument: a player name or UUID, or {@code @s}, {@code @p}, {@code @r}.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    /** One player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** The player the named argument selects; fails when none matches. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        return EntitySelector.parse(reader);
    }
}
