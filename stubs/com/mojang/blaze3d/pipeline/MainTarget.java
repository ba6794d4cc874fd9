// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.pipeline;

/** The window's framebuffer. */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(width, height);
    }
}
