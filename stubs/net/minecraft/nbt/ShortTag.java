// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    /**
     * Always a new instance; the game returns cached instances for small values.
     */
    public static ShortTag m_129258_(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte m_7060_() {
        return 2;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeShort(value);
    }

    @Override
    public Number m_8103_() {
        return Short.valueOf(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
