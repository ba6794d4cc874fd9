// Stand-in for Cloth Config/AutoConfig (me.shedaniel.autoconfig): only what Dreamshift uses.
package me.shedaniel.autoconfig.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

/**
 * Keeps a config as JSON in {@code <config folder>/<name>.json}. A missing or empty file reads
 * as the defaults (the class's no-argument constructor).
 */
public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Class<T> configClass;
    private final Gson gson;
    private final Path path;

    public GsonConfigSerializer(Config definition, Class<T> configClass, Gson gson) {
        this.configClass = configClass;
        this.gson = gson;
        this.path = Platform.getConfigFolder().resolve(definition.name() + ".json");
    }

    @Override
    public void serialize(T config) throws SerializationException {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                gson.toJson(config, writer);
            }
        } catch (IOException | RuntimeException exception) {
            // This stub also wraps runtime failures from Gson in SerializationException, whereas
            // Cloth Config's serializer wraps only IOException.
            throw new SerializationException(exception);
        }
    }

    @Override
    public T deserialize() throws SerializationException {
        if (!Files.exists(path)) {
            return createDefault();
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            T config = gson.fromJson(reader, configClass);
            // This stub turns a null result from Gson, as an empty file gives, into the defaults;
            // Cloth Config returns what Gson read as it is.
            return config == null ? createDefault() : config;
        } catch (IOException | JsonParseException exception) {
            throw new SerializationException(exception);
        }
    }

    @Override
    public T createDefault() {
        try {
            Constructor<T> constructor = configClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Config class " + configClass.getName()
                    + " needs a no-argument constructor", exception);
        }
    }
}
