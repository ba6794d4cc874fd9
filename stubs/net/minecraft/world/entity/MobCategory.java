// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    MISC
}
