// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.resources.IoSupplier;

/** macOS application calls; there is no application here, so they do nothing. */
public final class MacosUtil {
    private MacosUtil() {
    }

    /** Sets the dock icon from the image the supplier opens. */
    public static void m_247671_(IoSupplier<InputStream> iconSupplier) throws IOException {
    }
}
