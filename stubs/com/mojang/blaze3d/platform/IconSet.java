// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d): only what Dreamshift uses.
package com.mojang.blaze3d.platform;

/** Which of the game's icon sets the window shows. */
public enum IconSet {
    RELEASE,
    SNAPSHOT
}
