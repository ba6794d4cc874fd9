// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }

    public static int m_123223_(int sectionCoord) {
        return sectionCoord << 4;
    }
}
