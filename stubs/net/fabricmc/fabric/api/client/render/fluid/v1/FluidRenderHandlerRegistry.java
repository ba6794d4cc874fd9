// Stand-in for Fabric API (net.fabricmc.fabric): only what Dreamshift uses.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.material.Fluid;

/**
 * The fluid render handlers by fluid. Starts empty (the vanilla water and lava handlers are not
 * modelled), so {@link #get} answers null until a handler is registered.
 */
public final class FluidRenderHandlerRegistry {
    public static final FluidRenderHandlerRegistry INSTANCE = new FluidRenderHandlerRegistry();

    private final Map<Fluid, FluidRenderHandler> handlers = new ConcurrentHashMap<>();

    private FluidRenderHandlerRegistry() {
    }

    /** The handler of the fluid, or null when none is registered. */
    public FluidRenderHandler get(Fluid fluid) {
        return handlers.get(fluid);
    }

    /** Registers one handler for a still fluid and its flowing form. */
    public void register(Fluid still, Fluid flow, FluidRenderHandler renderer) {
        handlers.put(still, renderer);
        handlers.put(flow, renderer);
    }
}
