// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    private GenerationStep() {
    }

    public enum Carving {
        AIR,
        LIQUID
    }
}
