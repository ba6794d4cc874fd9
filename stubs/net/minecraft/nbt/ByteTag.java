// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /**
     * Always a new instance; Minecraft hands out a cached one per byte value.
     */
    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public Number m_8103_() {
        return Byte.valueOf(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
