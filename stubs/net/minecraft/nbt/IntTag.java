// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /**
     * Always a new instance; Minecraft reuses cached tags for values -128 to 1024.
     */
    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public Number m_8103_() {
        return Integer.valueOf(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
