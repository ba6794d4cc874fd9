// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.platform;

import java.io.IOException;

import net.minecraft.server.packs.PackResources;

/**
 * The game window: its title and size are kept; there is no GLFW window behind it (the handle is
 * 0) and setting the icon does nothing.
 */
public final class Window {
    private String title = "";
    private int width;
    private int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_85422_(String title) {
        this.title = title;
    }

    public void m_280655_(PackResources resources, IconSet iconSet) throws IOException {
    }

    /** The GLFW window handle: none here. */
    public long m_85439_() {
        return 0L;
    }

    public String title() {
        return title;
    }

    /** Width of the GUI in scaled pixels. */
    public int width() {
        return width;
    }

    /** Height of the GUI in scaled pixels. */
    public int height() {
        return height;
    }
}
