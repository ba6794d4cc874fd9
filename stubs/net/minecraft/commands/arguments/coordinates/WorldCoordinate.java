// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * One axis of a position: an absolute number, or {@code ~} / {@code ~n} relative to the source.
 */
public record WorldCoordinate(boolean relative, double value) {
    public double get(double sourceValue) {
        return relative ? value + sourceValue : value;
    }

    /**
     * Reads one axis. With {@code integerOnly} an absolute value must be a whole number; with
     * {@code centerCorrect} a whole absolute number is moved to the middle of its block (+0.5).
     */
    public static WorldCoordinate parse(StringReader reader, boolean integerOnly, boolean centerCorrect)
            throws CommandSyntaxException {
        // Errors carry fixed English text in this stub, unlike Minecraft, which builds them from
        // translatable messages.
        if (!reader.canRead()) {
            throw new CommandSyntaxException(new LiteralMessage("Expected a coordinate"), reader.getString(),
                    reader.getCursor());
        }
        if (reader.peek() == '^') {
            throw new CommandSyntaxException(new LiteralMessage("Cannot mix world & local coordinates (everything must either use ^ or not)"),
                    reader.getString(), reader.getCursor());
        }
        boolean relative = false;
        if (reader.peek() == '~') {
            relative = true;
            reader.skip();
        }
        if (!reader.canRead() || reader.peek() == ' ') {
            if (!relative) {
                throw new CommandSyntaxException(new LiteralMessage("Expected a coordinate"), reader.getString(),
                        reader.getCursor());
            }
            return new WorldCoordinate(true, 0.0);
        }
        int start = reader.getCursor();
        if (integerOnly && !relative) {
            return new WorldCoordinate(false, reader.readInt());
        }
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        if (!relative && centerCorrect && !text.contains(".")) {
            value += 0.5;
        }
        return new WorldCoordinate(relative, value);
    }
}
