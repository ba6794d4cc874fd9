// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.pipeline;

/** A framebuffer: its size. Binding has no effect here (no GPU). */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;

    protected RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** Binds for writing. */
    public void m_83947_(boolean setViewport) {
    }

    /** Binds for reading. */
    public void m_83956_() {
    }

    /** Unbinds after reading. */
    public void m_83963_() {
    }
}
