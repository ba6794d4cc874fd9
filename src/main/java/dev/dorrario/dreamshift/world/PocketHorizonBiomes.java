/*
 * Declares three biome resource keys, each made by key() from a path passed to Dreamshift.id; they
 * only name biomes and carry no biome data themselves.
 */
package dev.dorrario.dreamshift.world;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public final class PocketHorizonBiomes {
	public static final ResourceKey<Biome> FOREST = key("pocket_horizon_forest");
	public static final ResourceKey<Biome> DESERT = key("pocket_horizon_desert");
	public static final ResourceKey<Biome> SNOWY = key("pocket_horizon_snowy");

	private PocketHorizonBiomes() {
	}

	private static ResourceKey<Biome> key(String path) {
		return ResourceKey.m_135785_(Registries.f_256952_, Dreamshift.id(path));
	}
}
