// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/** A renderer that layers draw on top of: it lends them its current model. */
public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    /**
     * The game's interface also gives the entity's texture.
     */
    M getModel();
}
