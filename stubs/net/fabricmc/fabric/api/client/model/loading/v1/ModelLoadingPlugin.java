// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.Collection;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.model.loading.ModelLoadingPluginContextImpl;
import net.minecraft.resources.ResourceLocation;

/**
 * A plugin of the model loader: run on every model (re)load with a {@link Context}, where it adds
 * extra models to load and hooks into baking. Registered plugins are run by
 * {@link ModelLoadingPluginContextImpl#runRegisteredPlugins()}.
 */
@FunctionalInterface
public interface ModelLoadingPlugin {
    static void register(ModelLoadingPlugin plugin) {
        ModelLoadingPluginContextImpl.registerPlugin(plugin);
    }

    void onInitializeModelLoader(Context pluginContext);

    interface Context {
        /** Loads (and bakes) these models besides the ones blockstates and items name. */
        void addModels(ResourceLocation... ids);

        void addModels(Collection<? extends ResourceLocation> ids);

        /** Runs after each model is baked; a listener may return another model in its place. */
        Event<ModelModifier.AfterBake> modifyModelAfterBake();
    }
}
