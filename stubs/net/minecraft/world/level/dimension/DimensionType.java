// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.dimension;

/**
 * The build range and sky of a dimension.
 */
public final class DimensionType {
    private final int minY;
    private final int height;
    private final boolean hasSkyLight;

    public DimensionType(int minY, int height, boolean hasSkyLight) {
        this.minY = minY;
        this.height = height;
        this.hasSkyLight = hasSkyLight;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }

    public boolean hasSkyLight() {
        return hasSkyLight;
    }
}
