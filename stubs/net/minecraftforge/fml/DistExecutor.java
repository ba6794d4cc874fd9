// Stand-in for Forge (net.minecraftforge): only what Dreamshift uses.
package net.minecraftforge.fml;

import java.io.Serializable;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Runs code only on one physical side: the side in {@link FMLEnvironment#dist}.
 */
public final class DistExecutor {
    private DistExecutor() {
    }

    public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) {
        if (dist == FMLEnvironment.dist) {
            toRun.get().run();
        }
    }

    public interface SafeRunnable extends Runnable, Serializable {
    }
}
