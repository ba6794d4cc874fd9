// Stand-in for Cloth Config/AutoConfig (me.shedaniel.autoconfig): only what Dreamshift uses.
package me.shedaniel.autoconfig.event;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;

import net.minecraft.world.InteractionResult;

/**
 * Listeners told after a config was saved or loaded.
 */
public final class ConfigSerializeEvent {
    private ConfigSerializeEvent() {
    }

    public interface Save<T extends ConfigData> {
        InteractionResult onSave(ConfigHolder<T> holder, T config);
    }

    public interface Load<T extends ConfigData> {
        InteractionResult onLoad(ConfigHolder<T> holder, T config);
    }
}
