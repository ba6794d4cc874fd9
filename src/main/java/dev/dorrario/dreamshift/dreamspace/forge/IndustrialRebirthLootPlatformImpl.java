/*
 * Offers a static init hook that does nothing; the private constructor blocks instances.
 */
package dev.dorrario.dreamshift.dreamspace.forge;

public final class IndustrialRebirthLootPlatformImpl {
    private IndustrialRebirthLootPlatformImpl() {
    }

    public static void init() {
    }
}
