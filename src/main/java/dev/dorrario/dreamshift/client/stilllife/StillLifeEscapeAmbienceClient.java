/*
 * Plays one ambient rumble for the closest StillLifeEntity that is in the RUMBLING reveal state
 * and within its own rumble radius of the player. Its volume falls linearly with distance. Each
 * call to tick scans the level's entities, then either moves and re-levels the sound already
 * playing, or replaces it when the nearest entity or its sound id has changed. The three static
 * fields together describe the single sound currently owned. stop stops that sound and clears all
 * three fields, and it runs whenever there is no player, no level or no qualifying entity.
 */
package dev.dorrario.dreamshift.client.stilllife;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public final class StillLifeEscapeAmbienceClient {
	/**
	 * These fields are set together when a sound starts and cleared together by stop.
	 */
	private static EncounterRumble currentSound;
	private static UUID currentEntityId;
	private static ResourceLocation currentSoundId;

	private StillLifeEscapeAmbienceClient() {
	}

	public static void tick(Minecraft minecraft) {
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
			stop(minecraft);
			return;
		}

		StillLifeEntity nearest = null;
		ResourceLocation nearestSoundId = null;
		double nearestDistanceSqr = Double.MAX_VALUE;
		for (Entity entity : minecraft.f_91073_.m_104735_()) {
			if (!(entity instanceof StillLifeEntity stillLife)) {
				continue;
			}
			if (stillLife.getEyeRevealState() != StillLifeEntity.EyeRevealState.RUMBLING) {
				continue;
			}
			ResourceLocation soundId = stillLife.getEscapeRumbleSound().orElse(null);
			double radius = stillLife.getEscapeRumbleRadius();
			double distanceSqr = stillLife.m_20182_().m_82557_(minecraft.f_91074_.m_20182_());
			// An entity is skipped if it has no sound, a radius of zero or less, lies out of
			// range, or is no closer than the best found so far; on a tie the first entity found
			// wins.
			if (soundId == null || radius <= 0.0D || distanceSqr > radius * radius || distanceSqr >= nearestDistanceSqr) {
				continue;
			}
			nearest = stillLife;
			nearestSoundId = soundId;
			nearestDistanceSqr = distanceSqr;
		}

		if (nearest == null || nearestSoundId == null) {
			stop(minecraft);
			return;
		}

		// With a config volume of 1.0, a radius of 16 and a distance of 4, the volume is 1 - 4/16
		// = 0.75, and it reaches 0 at the edge of the radius.
		float volume = (float) (DreamshiftConfig.get().slippageAmbienceVolume
				* Math.max(0.0D, 1.0D - Math.sqrt(nearestDistanceSqr) / nearest.getEscapeRumbleRadius()));
		// The playing sound is reused only when it still belongs to the same entity and sound id.
		if (currentSound != null && !currentSound.m_7801_() && nearest.m_20148_().equals(currentEntityId) && nearestSoundId.equals(currentSoundId)) {
			currentSound.update(nearest.m_20185_(), nearest.m_20186_(), nearest.m_20189_(), volume);
			return;
		}

		stop(minecraft);
		SoundEvent sound = BuiltInRegistries.f_256894_.m_6612_(nearestSoundId).orElse(null);
		// If the id is not in the sound registry, nothing plays and the fields stay cleared, so
		// the next tick tries again.
		if (sound == null) {
			return;
		}

		currentEntityId = nearest.m_20148_();
		currentSoundId = nearestSoundId;
		currentSound = new EncounterRumble(sound, nearest.m_20185_(), nearest.m_20186_(), nearest.m_20189_(), volume);
		minecraft.m_91106_().m_120367_(currentSound);
	}

	private static void stop(Minecraft minecraft) {
		if (currentSound != null) {
			minecraft.m_91106_().m_120399_(currentSound);
		}
		currentSound = null;
		currentEntityId = null;
		currentSoundId = null;
	}

	private static final class EncounterRumble extends AbstractTickableSoundInstance {
		private EncounterRumble(SoundEvent sound, double x, double y, double z, float volume) {
			super(sound, SoundSource.AMBIENT, SoundInstance.m_235150_());
			this.f_119575_ = x;
			this.f_119576_ = y;
			this.f_119577_ = z;
			this.f_119573_ = volume;
			this.f_119582_ = false;
			this.f_119578_ = true;
			// With no attenuation, the distance fade computed in tick is the only falloff the
			// rumble gets.
			this.f_119580_ = Attenuation.NONE;
		}

		private void update(double x, double y, double z, float volume) {
			this.f_119575_ = x;
			this.f_119576_ = y;
			this.f_119577_ = z;
			this.f_119573_ = volume;
		}

		/**
		 * Left empty because position and volume change only through update, called from the outer
		 * tick.
		 */
		@Override
		public void m_7788_() {
		}
	}
}
