// Stand-in for Mixin (org.spongepowered): only what Dreamshift uses.
package org.spongepowered.asm.mixin;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the mixin configurations added at launch (there is no mixin runtime here).
 */
public final class Mixins {
    private static final List<String> CONFIGURATIONS = new ArrayList<>();

    private Mixins() {
    }

    public static void addConfiguration(String configFile) {
        CONFIGURATIONS.add(configFile);
    }

    /** Stand-in only: the configuration files added so far, in the order they were added. */
    public static List<String> addedConfigurations() {
        return List.copyOf(CONFIGURATIONS);
    }
}
