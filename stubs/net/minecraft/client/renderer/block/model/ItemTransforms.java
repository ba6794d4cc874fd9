// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.block.model;

/** Display transforms of a baked model (none are kept here). */
public class ItemTransforms {
}
