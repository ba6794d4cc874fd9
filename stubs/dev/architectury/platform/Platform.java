// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.platform;

import dev.architectury.utils.Env;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The platform as Forge in the working directory (a dedicated server until the game client
 * starts): the game folder is the working directory, configs live in its "config" folder, and the
 * only mod is Dreamshift.
 * The mod version comes from the system property "dreamshift.version" (default "1.0.0").
 */
public final class Platform {
    private static final String MOD_ID = "dreamshift";

    private Platform() {
    }

    public static Path getGameFolder() {
        return Paths.get("").toAbsolutePath();
    }

    public static Path getConfigFolder() {
        return getGameFolder().resolve("config");
    }

    public static boolean isFabric() {
        return false;
    }

    /**
     * The physical side: the client once the game client has started (Forge's dist), else the
     * server.
     */
    public static Env getEnvironment() {
        return FMLEnvironment.dist == Dist.CLIENT ? Env.CLIENT : Env.SERVER;
    }

    public static boolean isModLoaded(String id) {
        return MOD_ID.equals(id);
    }

    public static Optional<Mod> getOptionalMod(String id) {
        if (!isModLoaded(id)) {
            return Optional.empty();
        }
        String version = System.getProperty("dreamshift.version", "1.0.0");
        return Optional.of(() -> version);
    }
}
