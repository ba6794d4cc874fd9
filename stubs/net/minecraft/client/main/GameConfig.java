// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.main;

import java.io.File;

/** The launch settings the client is built from: the game folder and the window size. */
public class GameConfig {
    public final File gameDirectory;
    public final int width;
    public final int height;

    public GameConfig(File gameDirectory, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.width = width;
        this.height = height;
    }
}
