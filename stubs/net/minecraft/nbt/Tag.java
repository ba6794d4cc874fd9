// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte m_7060_();

    Tag m_6426_();

    void m_6434_(DataOutput output) throws IOException;

    default String m_7916_() {
        return toString();
    }
}
