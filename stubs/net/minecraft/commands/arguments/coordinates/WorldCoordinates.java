// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Three world axes, each absolute or relative to the source position.
 */
public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.m_81371_();
        return new Vec3(x.get(origin.f_82479_), y.get(origin.f_82480_), z.get(origin.f_82481_));
    }

    /** Whole-number block coordinates. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        return parse(reader, true, false);
    }

    /** Decimal coordinates; with centerCorrect, whole absolute x and z are moved to the block middle. */
    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        return parse(reader, false, centerCorrect);
    }

    private static WorldCoordinates parse(StringReader reader, boolean integerOnly, boolean centerCorrect)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parse(reader, integerOnly, centerCorrect);
        expectSpace(reader, start);
        WorldCoordinate y = WorldCoordinate.parse(reader, integerOnly, false);
        expectSpace(reader, start);
        WorldCoordinate z = WorldCoordinate.parse(reader, integerOnly, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }

    static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Incomplete (expected 3 coordinates)"),
                    reader.getString(), start);
        }
        reader.skip();
    }
}
