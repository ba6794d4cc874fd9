/*
 * Periodically makes the entity act out an intent reconstructed from the remembered player's
 * behavioural profile, but only while complex memory is enabled and no live player is observing. A
 * cooldown throttles attempts, and without a profile, or with fidelity below 0.2, it retries after
 * 100 ticks. Intents come in runs of two to four repeats, with short gaps inside a run and a
 * longer gap after it, all lengthened by low fidelity. The getters and restore() expose the four
 * counters so an owner can persist them.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.ComplexProfileStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality.Intent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Emits reconstructed behavior only when the location is not under live player observation.
 */
public final class StillLifeIntentController {
	private int cooldownTicks;
	private int sequence;
	private Intent repeatedIntent;
	private int repetitionsRemaining;

	public void tick(StillLifeEntity entity, ServerLevel level, boolean observedByLivePlayer) {
		// Returning here also freezes the cooldown, so time spent observed does not count toward
		// it.
		if (!DreamshiftConfig.get().enableComplexMemory || observedByLivePlayer) {
			return;
		}
		// The value is compared before it is decremented, so the field can go negative;
		// cooldownTicks() reports it clamped to zero.
		if (cooldownTicks-- > 0) {
			return;
		}

		UUID player = rememberedPlayer(entity, level);
		Optional<PlayerBehavioralProfile> profile = player == null
				? Optional.empty() : ComplexProfileStorage.get(level.m_7654_()).find(player);
		double fidelity = memoryFidelity(entity, level);
		if (profile.isEmpty() || fidelity < 0.2) {
			cooldownTicks = 100;
			return;
		}

		StillLifePersonality personality = StillLifePersonality.from(profile.get(), entity.getCorruptionSeed());
		if (repeatedIntent == null || repetitionsRemaining <= 0) {
			repeatedIntent = personality.choose(entity.getCorruptionSeed(), sequence);
			// The run length is 2..4, picked from the seed and the current sequence.
			repetitionsRemaining = 2 + Math.floorMod((int) (entity.getCorruptionSeed() ^ ((long) sequence * 17L)), 3);
		}
		Intent intent = repeatedIntent;
		// The entity receives the sequence value from before this call's increment.
		int localSequence = sequence++;
		repetitionsRemaining--;
		entity.performReconstructedIntent(intent, fidelity, profile.get().preferredTool(), localSequence);
		// Repeated intents follow each other quickly; lower memory fidelity lengthens every cooldown.
		int holdTime = repetitionsRemaining > 0
				? 30 + Math.floorMod((int) (entity.getCorruptionSeed() ^ ((long) sequence * 13L)), 55)
				: 100 + Math.floorMod((int) (entity.getCorruptionSeed() ^ ((long) sequence * 31L)), 180);
		cooldownTicks = holdTime + (int) ((1.0 - fidelity) * 160.0);
	}

	private static UUID rememberedPlayer(StillLifeEntity entity, ServerLevel level) {
		return FamiliarBackroomsGenerator.dominantPlayerForDimension(level.m_46472_())
				.or(() -> ComplexHeatmapStorage.get(level).regionContaining(entity.m_146902_())
						.flatMap(RememberedRegion::dominantPlayerId))
				.or(entity::getCopiedPlayerUuid)
				.orElse(null);
	}

	/**
	 * Resolves the remembered player again on every call, with the same fallback chain as
	 * BehaviorScheduler, and returns 0.0 when none is found.
	 */
	public double memoryFidelity(StillLifeEntity entity, ServerLevel level) {
		UUID player = rememberedPlayer(entity, level);
		return player == null ? 0.0 : MemoryFidelity.forPlayer(level.m_7654_(), player);
	}

	public int cooldownTicks() { return Math.max(0, cooldownTicks); }

	public int sequence() { return sequence; }

	public int repeatedIntentId() { return repeatedIntent == null ? -1 : repeatedIntent.ordinal(); }

	public int repetitionsRemaining() { return repetitionsRemaining; }

	public void restore(int cooldownTicks, int sequence, int repeatedIntentId, int repetitionsRemaining) {
		this.cooldownTicks = Math.max(0, cooldownTicks);
		this.sequence = Math.max(0, sequence);
		Intent[] intents = Intent.values();
		// An out-of-range id clears the run, so the next active tick chooses a fresh intent.
		this.repeatedIntent = repeatedIntentId >= 0 && repeatedIntentId < intents.length
				? intents[repeatedIntentId] : null;
		this.repetitionsRemaining = Math.max(0, repetitionsRemaining);
	}
}
