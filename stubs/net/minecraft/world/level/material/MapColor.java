// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.material;

/** The colour a block shows on maps. Which vanilla colour each constant is could not be told; the values are neutral. */
public final class MapColor {
    public static final MapColor f_283825_ = new MapColor(0, 0x000000);
    public static final MapColor f_283906_ = new MapColor(1, 0x7F7F7F);

    private final int id;
    private final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    @Override
    public String toString() {
        return "MapColor{" + this.id + ", #" + String.format("%06X", this.col) + "}";
    }
}
