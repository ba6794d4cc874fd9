// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/**
 * How a template is placed; the stand-in places templates as saved (no rotation, mirror or
 * processors).
 */
public class StructurePlaceSettings {
    public StructurePlaceSettings() {
    }
}
