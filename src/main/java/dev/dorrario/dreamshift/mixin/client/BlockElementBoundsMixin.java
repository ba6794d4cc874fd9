/*
 * Raises the upper bound that block model element from and to coordinates are checked against
 * during element deserialization, from 32 to 36.
 */
package dev.dorrario.dreamshift.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "net.minecraft.client.renderer.block.model.BlockElement$Deserializer")
public abstract class BlockElementBoundsMixin {
    private static final float CUTOUT_MODEL_MAX_EXTENT = 36.0F;

    /**
     * Every 32.0F float constant in getFrom and getTo becomes 36.0F, so a coordinate of 34 no
     * longer exceeds the bound; the incoming original value is ignored and other constants keep
     * their values.
     */
    @ModifyConstant(method = {"getFrom", "getTo"}, constant = @Constant(floatValue = 32.0F))
    private float dreamshift$allowAuthoredCutoutExtent(float originalMaxExtent) {
        return CUTOUT_MODEL_MAX_EXTENT;
    }
}
