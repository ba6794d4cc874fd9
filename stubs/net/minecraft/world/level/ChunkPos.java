// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(SectionPos.m_123171_(pos.m_123341_()), SectionPos.m_123171_(pos.m_123343_()));
    }

    public ChunkPos(long packed) {
        this(m_45592_(packed), m_45602_(packed));
    }

    public static long m_45589_(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    public static int m_45592_(long packed) {
        return (int) (packed & 4294967295L);
    }

    public static int m_45602_(long packed) {
        return (int) (packed >>> 32 & 4294967295L);
    }

    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    public int m_45604_() {
        return SectionPos.m_123223_(f_45578_);
    }

    public int m_45605_() {
        return SectionPos.m_123223_(f_45579_);
    }

    public int m_151390_() {
        return m_45604_() + 8;
    }

    public int m_151393_() {
        return m_45605_() + 8;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        // This hash is 31 times x plus z, unlike Minecraft's mixing hash, so hashed chunk sets may
        // iterate differently.
        return 31 * f_45578_ + f_45579_;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
