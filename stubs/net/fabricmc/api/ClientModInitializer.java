// Stand-in for Fabric Loader (net.fabricmc): only what Dreamshift uses.
package net.fabricmc.api;

/**
 * The "client" entrypoint: run once on the client after the "main" entrypoints.
 */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
