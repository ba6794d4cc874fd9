// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla sounds the mod names, registered in BuiltInRegistries.f_256894_. Which vanilla sound
 * each field is could not be told from the mod's use, so each has a neutral id
 * "minecraft:srg/<field>".
 */
public final class SoundEvents {
    public static final SoundEvent f_11713_ = register("f_11713_");
    public static final SoundEvent f_11714_ = register("f_11714_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_12089_ = register("f_12089_");
    public static final SoundEvent f_12288_ = register("f_12288_");
    public static final SoundEvent f_12376_ = register("f_12376_");
    public static final SoundEvent f_12444_ = register("f_12444_");
    public static final SoundEvent f_12634_ = register("f_12634_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_256717_ = register("f_256717_");
    public static final SoundEvent f_256863_ = register("f_256863_");

    private SoundEvents() {
    }

    private static SoundEvent register(String field) {
        ResourceLocation id = new ResourceLocation("minecraft", "srg/" + field);
        return Registry.m_122965_(BuiltInRegistries.f_256894_, id, SoundEvent.m_262824_(id));
    }
}
