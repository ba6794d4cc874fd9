/*
 * Stores the last day time and weather received for each dimension and pushes them onto the
 * matching client level. The values are applied when update arrives, on every ready tick, and
 * after vanilla environment packets, so vanilla updates for those dimensions get overwritten
 * again. The store is emptied whenever no client level exists. A level is found as the current
 * client level or, if Immersive Portals is present, through a reflected lookup resolved once.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.world.DreamspaceWeather;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DreamspaceEnvironmentClient {
	/**
	 * Keyed by dimension; each update replaces the stored day time and weather, and every entry is
	 * reapplied each tick and after vanilla environment packets until no client level is loaded.
	 */
	private static final Map<ResourceKey<Level>, ClientEnvironment> ENVIRONMENTS = new HashMap<>();
	/**
	 * Looked up once on first need; it stays null when Immersive Portals is absent.
	 */
	private static Method immersivePortalsGetOptionalWorld;
	private static boolean resolvedImmersivePortals;

	private DreamspaceEnvironmentClient() {
	}

	public static void update(ResourceKey<Level> dimension, long dayTime, DreamspaceWeather weather) {
		ENVIRONMENTS.put(dimension, new ClientEnvironment(dayTime, weather));
		// If the level cannot be found yet, the entry still waits in the map for a later reapply.
		apply(dimension, ENVIRONMENTS.get(dimension));
	}

	public static void tick(Minecraft minecraft) {
		if (minecraft.f_91073_ == null) {
			// Clearing happens before the readiness check, so leaving a world drops all entries
			// even while the client is not ready.
			ENVIRONMENTS.clear();
		}
		if (!DreamshiftClientReady.isMinecraftReady(minecraft)) {
			return;
		}
		reapplyAll();
	}

	public static void onVanillaEnvironmentPacket() {
		if (!DreamshiftClientReady.isMinecraftReady(Minecraft.m_91087_())) {
			return;
		}
		reapplyAll();
	}

	private static void reapplyAll() {
		for (Map.Entry<ResourceKey<Level>, ClientEnvironment> entry : ENVIRONMENTS.entrySet()) {
			apply(entry.getKey(), entry.getValue());
		}
	}

	private static void apply(ResourceKey<Level> dimension, ClientEnvironment environment) {
		ClientLevel level = findClientLevel(dimension);
		if (level == null) {
			return;
		}

		level.m_104746_(environment.dayTime());
		// Any weather other than CLEAR sets raining and a rain level of 1; thunder level is 1 only
		// for THUNDER. For example, THUNDER sets both to 1 and CLEAR sets both to 0.
		boolean raining = environment.weather() != DreamspaceWeather.CLEAR;
		level.m_6106_().m_5565_(raining);
		level.m_46734_(raining ? 1.0F : 0.0F);
		level.m_46707_(environment.weather() == DreamspaceWeather.THUNDER ? 1.0F : 0.0F);
	}

	private static ClientLevel findClientLevel(ResourceKey<Level> dimension) {
		Minecraft minecraft = Minecraft.m_91087_();
		// The current client level is used first; the reflected lookup is only tried for other
		// dimensions.
		if (minecraft.f_91073_ != null && minecraft.f_91073_.m_46472_().equals(dimension)) {
			return minecraft.f_91073_;
		}

		resolveImmersivePortals();
		if (immersivePortalsGetOptionalWorld == null) {
			return null;
		}

		try {
			// The method is called statically with a null receiver; a result that is not a
			// ClientLevel ends up in the catch and gives null.
			return (ClientLevel) immersivePortalsGetOptionalWorld.invoke(null, dimension);
		} catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
			Dreamshift.LOGGER.debug("Could not access Immersive Portals client world {} for environment sync.", dimension.m_135782_(), exception);
			return null;
		}
	}

	private static void resolveImmersivePortals() {
		if (resolvedImmersivePortals) {
			return;
		}
		// Set before the attempt, so a failed lookup is never tried again.
		resolvedImmersivePortals = true;
		try {
			Class<?> clientWorldLoader = Class.forName("qouteall.imm_ptl.core.ClientWorldLoader");
			immersivePortalsGetOptionalWorld = clientWorldLoader.getMethod("getOptionalWorld", ResourceKey.class);
		} catch (ReflectiveOperationException | LinkageError ignored) {
			immersivePortalsGetOptionalWorld = null;
		}
	}

	private record ClientEnvironment(long dayTime, DreamspaceWeather weather) {
	}
}
