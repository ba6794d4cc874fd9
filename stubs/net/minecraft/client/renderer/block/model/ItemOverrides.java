// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.block.model;

/** Per-item model overrides of a baked model (a mixin target; holds no overrides here). */
public class ItemOverrides {
}
