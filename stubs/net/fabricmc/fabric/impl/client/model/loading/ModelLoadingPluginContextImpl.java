// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.impl.client.model.loading;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

/**
 * One model load's plugin context: the extra model ids the plugins asked for, and the after-bake
 * modifiers they registered. {@link #runRegisteredPlugins()} is what the model loader does at the
 * start of a load; {@link #afterBake} is what it does with each baked model.
 */
public final class ModelLoadingPluginContextImpl implements ModelLoadingPlugin.Context {
    private static final List<ModelLoadingPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    private final Set<ResourceLocation> extraModels = new LinkedHashSet<>();
    private final Event<ModelModifier.AfterBake> afterBake = EventFactory.createArrayBacked(ModelModifier.AfterBake.class,
            listeners -> (model, context) -> {
                for (ModelModifier.AfterBake listener : listeners) {
                    model = listener.modifyModelAfterBake(model, context);
                }
                return model;
            });

    public static void registerPlugin(ModelLoadingPlugin plugin) {
        PLUGINS.add(plugin);
    }

    @Override
    public void addModels(ResourceLocation... ids) {
        extraModels.addAll(Arrays.asList(ids));
    }

    @Override
    public void addModels(Collection<? extends ResourceLocation> ids) {
        extraModels.addAll(ids);
    }

    @Override
    public Event<ModelModifier.AfterBake> modifyModelAfterBake() {
        return afterBake;
    }

    /** The extra model ids the plugins added, in the order they were added. */
    public Set<ResourceLocation> extraModels() {
        return Collections.unmodifiableSet(extraModels);
    }

    /** Runs the after-bake modifiers on a model baked under that id. */
    public BakedModel afterBake(BakedModel model, ResourceLocation id) {
        ModelModifier.AfterBake.Context context = () -> id;
        return afterBake.invoker().modifyModelAfterBake(model, context);
    }
}
