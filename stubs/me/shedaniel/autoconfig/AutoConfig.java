// Stand-in for Cloth Config/AutoConfig (me.shedaniel.autoconfig): only what Dreamshift uses.
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.event.ConfigSerializeEvent;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers config classes. Registering loads the config at once and, when that worked, saves it
 * back (so a missing file is written with the defaults).
 */
public final class AutoConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoConfig");
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new HashMap<>();

    private AutoConfig() {
    }

    public static synchronized <T extends ConfigData> ConfigHolder<T> register(
            Class<T> configClass, ConfigSerializer.Factory<T> serializerFactory) {
        if (HOLDERS.containsKey(configClass)) {
            throw new IllegalStateException("Config " + configClass.getName() + " is already registered");
        }
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null) {
            throw new IllegalArgumentException(configClass.getName() + " has no @Config annotation");
        }
        Holder<T> holder = new Holder<>(serializerFactory.create(definition, configClass));
        HOLDERS.put(configClass, holder);
        if (holder.load()) {
            holder.save();
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<?> holder = HOLDERS.get(configClass);
        if (holder == null) {
            throw new IllegalStateException("Config " + configClass.getName() + " is not registered");
        }
        return (ConfigHolder<T>) holder;
    }

    /**
     * Builds the config screen of a registered config, titled {@code text.autoconfig.<name>.title}.
     */
    public static <T extends ConfigData> Supplier<Screen> getConfigScreen(Class<T> configClass, Screen parent) {
        ConfigHolder<T> holder = getConfigHolder(configClass);
        String name = configClass.getAnnotation(Config.class).name();
        return () -> new ClothConfigScreen(Component.m_237115_("text.autoconfig." + name + ".title"), parent, holder);
    }

    private static final class Holder<T extends ConfigData> implements ConfigHolder<T> {
        private final ConfigSerializer<T> serializer;
        private final List<ConfigSerializeEvent.Save<T>> saveListeners = new CopyOnWriteArrayList<>();
        private final List<ConfigSerializeEvent.Load<T>> loadListeners = new CopyOnWriteArrayList<>();
        private T config;

        private Holder(ConfigSerializer<T> serializer) {
            this.serializer = serializer;
            this.config = serializer.createDefault();
        }

        @Override
        public T getConfig() {
            return config;
        }

        @Override
        public boolean load() {
            try {
                T loaded = serializer.deserialize();
                loaded.validatePostLoad();
                config = loaded;
            } catch (ConfigSerializer.SerializationException | ConfigData.ValidationException exception) {
                LOGGER.error("Failed to load config; using the defaults", exception);
                config = serializer.createDefault();
                return false;
            }
            for (ConfigSerializeEvent.Load<T> listener : loadListeners) {
                listener.onLoad(this, config);
            }
            return true;
        }

        @Override
        public void save() {
            try {
                serializer.serialize(config);
            } catch (ConfigSerializer.SerializationException exception) {
                // A failed write throws here and skips the save listeners, unlike Cloth Config,
                // whose holder logs the failure and carries on.
                throw new IllegalStateException("Failed to save config", exception);
            }
            for (ConfigSerializeEvent.Save<T> listener : saveListeners) {
                listener.onSave(this, config);
            }
        }

        @Override
        public void registerSaveListener(ConfigSerializeEvent.Save<T> listener) {
            saveListeners.add(listener);
        }

        @Override
        public void registerLoadListener(ConfigSerializeEvent.Load<T> listener) {
            loadListeners.add(listener);
        }
    }
}
