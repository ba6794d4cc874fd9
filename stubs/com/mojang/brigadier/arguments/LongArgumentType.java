// Stand-in for Brigadier (com.mojang.brigadier): only what Dreamshift uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A whole-number argument of type long.
 */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Only the full long range can be built here, since Brigadier's longArg(min) and longArg(min,
     * max) are absent, so the bound checks in parse never throw.
     */
    public static LongArgumentType longArg() {
        return new LongArgumentType(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Long must not be less than " + minimum
                    + ", found " + result), reader.getString(), start);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage("Long must not be more than " + maximum
                    + ", found " + result), reader.getString(), start);
        }
        return result;
    }

    @Override
    public String toString() {
        return "longArg()";
    }
}
