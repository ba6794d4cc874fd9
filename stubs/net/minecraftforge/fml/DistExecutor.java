// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.fml;

import java.io.Serializable;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

/**
 * Runs code only on one physical side. This stand-in is always a dedicated server.
 */
public final class DistExecutor {
    private static final Dist CURRENT = Dist.DEDICATED_SERVER;

    private DistExecutor() {
    }

    public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) {
        if (dist == CURRENT) {
            toRun.get().run();
        }
    }

    public interface SafeRunnable extends Runnable, Serializable {
    }
}
