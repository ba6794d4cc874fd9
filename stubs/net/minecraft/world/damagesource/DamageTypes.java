// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /** In wall (suffocation). */
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    /** Fell out of the world (void). */
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world");

    private DamageTypes() {
    }

    static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
    }
}
