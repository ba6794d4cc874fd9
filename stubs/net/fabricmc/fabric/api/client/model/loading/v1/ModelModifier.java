// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

/** Hooks that change models while they load. */
public final class ModelModifier {
    private ModelModifier() {
    }

    @FunctionalInterface
    public interface AfterBake {
        /** The model to use in place of the baked one (the same instance to keep it). */
        BakedModel modifyModelAfterBake(BakedModel model, Context context);

        interface Context {
            /** The id of the model being baked. */
            ResourceLocation id();
        }
    }
}
