// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> f_257047_ = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")));
    public static final Registry<SoundEvent> f_256894_ = create(Registries.f_256840_);
    public static final Registry<Block> f_256975_ = create(Registries.f_256747_);
    public static final Registry<EntityType<?>> f_256780_ = create(Registries.f_256939_);
    public static final Registry<Item> f_257033_ = create(Registries.f_256913_);

    static {
        // Registries the mod fills through DeferredRegister without naming a field here;
        // they are found through the root registry f_257047_ by their key.
        BuiltInRegistries.<Codec<? extends ChunkGenerator>>create(Registries.f_256783_);
        BuiltInRegistries.<Codec<? extends BiomeSource>>create(Registries.f_256826_);
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        Registry.m_122965_(f_257047_, key.m_135782_(), registry);
        return registry;
    }
}
