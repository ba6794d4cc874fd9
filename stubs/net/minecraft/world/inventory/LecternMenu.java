// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.inventory;

/** A lectern screen (reading a book); it has no slots here. */
public class LecternMenu extends AbstractContainerMenu {
    public LecternMenu(int containerId) {
        super(containerId);
    }
}
