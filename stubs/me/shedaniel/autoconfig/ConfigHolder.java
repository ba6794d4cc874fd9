// Stand-in for Cloth Config/AutoConfig (me.shedaniel.autoconfig): only what Dreamshift uses.
package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.event.ConfigSerializeEvent;

/**
 * Holds the current config object and loads/saves it through its serializer.
 */
public interface ConfigHolder<T extends ConfigData> {
    T getConfig();

    /**
     * Reads the config; returns false (and holds the defaults) when reading or validation fails.
     */
    boolean load();

    void save();

    void registerSaveListener(ConfigSerializeEvent.Save<T> listener);

    void registerLoadListener(ConfigSerializeEvent.Load<T> listener);
}
