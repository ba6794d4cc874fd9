package dev.dorrario.dreamshift.compat.dimension;

import dev.dorrario.dreamshift.Dreamshift;

/**
 * Singleton entry point. Resolves the platform-specific
 * {@link DimensionProvider} on first use and caches the instance until
 * {@link #reset()} is called.
 */
public final class DimensionProviderManager {

    private static volatile DimensionProvider instance;

    private DimensionProviderManager() {
    }

    /**
     * Returns the cached provider, or asks {@link DimensionProviderPlatform#create()}
     * to build one on first call. The Forge provider here is
     * {@linkplain NoopDimensionProvider#INSTANCE NoOp} unless Immersive Portals
     * is loaded.
     */
    public static DimensionProvider get() {
        // Reads the volatile field once so the fast path never takes the lock after the first
        // resolution.
        DimensionProvider cached = instance;
        if (cached != null) {
            return cached;
        }
        synchronized (DimensionProviderManager.class) {
            // Re-checked under the lock because another thread may have resolved the provider
            // while this one waited.
            if (instance != null) {
                return instance;
            }
            DimensionProvider resolved;
            try {
                resolved = DimensionProviderPlatform.create();
            } catch (Throwable failure) {
                Dreamshift.LOGGER.error(
                    "Falling back to NoopDimensionProvider because "
                        + "DimensionProviderPlatform.create() threw.", failure);
                resolved = NoopDimensionProvider.INSTANCE;
            }
            // A platform implementation returning null is treated like a failure; get() never
            // returns null.
            if (resolved == null) {
                resolved = NoopDimensionProvider.INSTANCE;
            }
            Dreamshift.LOGGER.info(
                "Dreamspace runtime dimension provider: {} (persistsAcrossRestart={}).",
                resolved.implementationName(), resolved.persistsAcrossRestart());
            // Published only after logging, so callers never see a provider that was not fully
            // resolved.
            instance = resolved;
            return instance;
        }
    }

    /**
     * Clears the cached provider so the next {@link #get()} resolves it again.
     */
    public static synchronized void reset() {
        // Synchronized on the same class lock as get(), so a reset cannot interleave with a
        // resolution in progress.
        instance = null;
    }
}
