// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Draws the buffer with the current shader. No GPU here: nothing is drawn. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
