package dev.dorrario.dreamshift.dreamspace.encounter;

import java.util.Locale;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Reads which block a command block's setblock command changes, so the Dystopic Upbring flow can
 * compare the block before and after the command runs.
 */
public final class DystopicUpbringFroglightCommand {
    private DystopicUpbringFroglightCommand() {
    }

    /**
     * The absolute position of "setblock x y z block", with or without a leading slash; null for
     * any other command, or relative or malformed coordinates.
     */
    public static @Nullable BlockPos target(String command) {
        if (command == null) {
            return null;
        }
        String[] parts = command.trim().split("\\s+");
        // Five parts cover the command, three coordinates and the block. The match ignores case,
        // and only one leading slash is stripped.
        if (parts.length < 5 || !parts[0].toLowerCase(Locale.ROOT).replaceFirst("^/", "").equals("setblock")) {
            return null;
        }
        try {
            // Relative "~" or "^" coordinates, and numbers outside int range, fail parseInt and
            // give null.
            return new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
