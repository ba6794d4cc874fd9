// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    /**
     * Always a new instance; Minecraft hands out a shared zero tag for 0.0F.
     */
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public Number m_8103_() {
        return Float.valueOf(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
