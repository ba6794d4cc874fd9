// Stand-in for Fabric Loader (net.fabricmc): only what Dreamshift uses.
package net.fabricmc.api;

/**
 * The "main" entrypoint: run once on both sides when the game starts.
 */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
