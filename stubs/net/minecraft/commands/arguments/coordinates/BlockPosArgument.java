// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * A block position argument: three whole numbers, each may be relative ({@code ~}), or three
 * local offsets ({@code ^}).
 */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** The block position of the named argument; fails when that position is not loaded. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        ServerLevel level = context.getSource().m_81372_();
        // Minecraft also rejects a loaded position outside the world's bounds; only loading is
        // checked here.
        if (level == null || !level.m_46805_(pos)) {
            throw new CommandSyntaxException(new LiteralMessage("That position is not loaded"));
        }
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return LocalCoordinates.startsLocal(reader) ? LocalCoordinates.parse(reader) : WorldCoordinates.parseInt(reader);
    }
}
