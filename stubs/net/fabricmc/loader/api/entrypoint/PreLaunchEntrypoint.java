// Stand-in for Fabric Loader (net.fabricmc): only what Dreamshift uses.
package net.fabricmc.loader.api.entrypoint;

/**
 * The "preLaunch" entrypoint: run before any game class is loaded.
 */
@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
