// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.platform;

import dev.architectury.utils.Env;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The platform as Forge in the working directory (a dedicated server until the game client
 * starts): the game folder is the working directory, configs live in its "config" folder, and the
 * loaded mods are Forge's list.
 * The mod version comes from META-INF/mods.toml, as Forge reads it.
 */
public final class Platform {
    private static final String MOD_ID = "dreamshift";
    private static final Pattern VERSION_LINE = Pattern.compile("\\s*version\\s*=\\s*\"([^\"]*)\"\\s*");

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

    /** On Forge, Forge's own list of loaded mods. */
    public static boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }

    /**
     * Unlike Architectury, which finds any loaded mod, this stub knows only its own mod id and
     * gives empty for every other.
     */
    public static Optional<Mod> getOptionalMod(String id) {
        if (!MOD_ID.equals(id)) {
            return Optional.empty();
        }
        String version = modsTomlVersion();
        return Optional.of(() -> version);
    }

    /** The mod's version as Forge reads it: the version line of META-INF/mods.toml. */
    private static String modsTomlVersion() {
        try (InputStream stream = Platform.class.getResourceAsStream("/META-INF/mods.toml")) {
            if (stream != null) {
                for (String line : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    Matcher matcher = VERSION_LINE.matcher(line);
                    if (matcher.matches()) {
                        return matcher.group(1);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return "0.0NONE";
    }
}
