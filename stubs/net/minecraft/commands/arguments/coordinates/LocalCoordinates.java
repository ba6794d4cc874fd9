// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * {@code ^left ^up ^forwards}: offsets along the source's facing (from its rotation).
 */
public record LocalCoordinates(double left, double up, double forwards) implements Coordinates {
    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        // Starts from the source position. Minecraft starts from the source's anchor, which is its
        // feet or eyes, and this stub has no anchor.
        Vec2 rotation = source.m_81376_();
        Vec3 origin = source.m_81371_();
        double yaw = Math.toRadians(rotation.f_82471_);
        double pitch = Math.toRadians(rotation.f_82470_);
        // Facing direction, and the direction 90 degrees above it.
        double fx = -Math.sin(yaw) * Math.cos(pitch);
        double fy = -Math.sin(pitch);
        double fz = Math.cos(yaw) * Math.cos(pitch);
        double upPitch = pitch - Math.PI / 2.0;
        double ux = -Math.sin(yaw) * Math.cos(upPitch);
        double uy = -Math.sin(upPitch);
        double uz = Math.cos(yaw) * Math.cos(upPitch);
        // Left is up x forward.
        double lx = uy * fz - uz * fy;
        double ly = uz * fx - ux * fz;
        double lz = ux * fy - uy * fx;
        return new Vec3(
                origin.f_82479_ + lx * left + ux * up + fx * forwards,
                origin.f_82480_ + ly * left + uy * up + fy * forwards,
                origin.f_82481_ + lz * left + uz * up + fz * forwards);
    }

    public static boolean startsLocal(StringReader reader) {
        return reader.canRead() && reader.peek() == '^';
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readLocal(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        double up = readLocal(reader, start);
        WorldCoordinates.expectSpace(reader, start);
        double forwards = readLocal(reader, start);
        return new LocalCoordinates(left, up, forwards);
    }

    private static double readLocal(StringReader reader, int start) throws CommandSyntaxException {
        // At end of input this stub reports the mixed-coordinates error from the start; Minecraft
        // reports a missing coordinate there.
        if (!reader.canRead() || reader.peek() != '^') {
            reader.setCursor(start);
            throw new CommandSyntaxException(
                    new LiteralMessage("Cannot mix world & local coordinates (everything must either use ^ or not)"),
                    reader.getString(), start);
        }
        reader.skip();
        if (!reader.canRead() || reader.peek() == ' ') {
            return 0.0;
        }
        return reader.readDouble();
    }
}
