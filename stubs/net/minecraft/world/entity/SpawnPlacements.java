// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity;

/** Named only as a mixin target; no spawn rules are kept here. */
public final class SpawnPlacements {
    private SpawnPlacements() {
    }
}
