// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * World rendering events. {@link #AFTER_TRANSLUCENT} runs after the translucent terrain of a frame;
 * whoever draws a frame calls {@code AFTER_TRANSLUCENT.invoker().afterTranslucent(context)}.
 */
public final class WorldRenderEvents {
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(AfterTranslucent.class,
            listeners -> context -> {
                for (AfterTranslucent listener : listeners) {
                    listener.afterTranslucent(context);
                }
            });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }
}
