/*
 * Supplies the pocket zombie pigman model and the layer key it is registered under, reusing the
 * standard humanoid mesh on a 64 by 32 texture.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.PocketZombiePigmanEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class PocketZombiePigmanModel extends HumanoidModel<PocketZombiePigmanEntity> {
    /**
     * createBodyLayer's definition must be registered under this key, because the renderer looks
     * the model part up by it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Dreamshift.id("pocket_zombie_pigman"), "main");

    public PocketZombiePigmanModel(ModelPart root) {
        super(root);
    }

    /** 64x32 humanoid layout. */
    public static LayerDefinition createBodyLayer() {
        // The 0.0F is the vertical offset passed to the humanoid mesh builder, so the mesh keeps
        // its standard placement.
        return LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 32);
    }
}
