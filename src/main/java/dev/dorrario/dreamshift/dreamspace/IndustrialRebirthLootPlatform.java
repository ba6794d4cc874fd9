/*
 * Exposes a no-argument init that, through @ExpectPlatform, hands off to the forge
 * IndustrialRebirthLootPlatformImpl.init.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.injectables.annotations.ExpectPlatform;
import dev.dorrario.dreamshift.dreamspace.forge.IndustrialRebirthLootPlatformImpl;

public final class IndustrialRebirthLootPlatform {
    private IndustrialRebirthLootPlatform() {}

    @ExpectPlatform
    public static void init() {
        IndustrialRebirthLootPlatformImpl.init();
    }
}
