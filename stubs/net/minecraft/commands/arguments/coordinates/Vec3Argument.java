// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * A position argument: three decimal numbers, each may be relative ({@code ~}); whole absolute x
 * and z are moved to the block middle. Or three local offsets ({@code ^}).
 */
public class Vec3Argument implements ArgumentType<Coordinates> {
    public static Vec3Argument m_120841_() {
        return new Vec3Argument();
    }

    /** The position of the named argument. */
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return LocalCoordinates.startsLocal(reader) ? LocalCoordinates.parse(reader)
                : WorldCoordinates.parseDouble(reader, true);
    }
}
