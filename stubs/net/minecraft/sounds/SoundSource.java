// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    MUSIC,
    BLOCKS,
    HOSTILE,
    PLAYERS,
    AMBIENT
}
