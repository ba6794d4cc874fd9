/*
 * Runs one entity's behaviour each tick. It refreshes and caches what is remembered about the
 * dominant player, samples awareness on a staggered tick, updates aggression every tick, and then
 * either lets awareness take over or advances the current routine. Routines are chosen from a
 * personality-driven intent and run until they finish or use up a tick budget, and each is
 * followed by a seeded pause; a change in escalation aborts the running routine so the next one is
 * picked under the new flag. Three failures in a row trigger a short fallback reposition.
 * save/load carry both subsystems, the routine counters and the active routine's own data.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.complex.ComplexHeatmapStorage;
import dev.dorrario.dreamshift.complex.ComplexProfileStorage;
import dev.dorrario.dreamshift.complex.MemoryFidelity;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;
import dev.dorrario.dreamshift.complex.RememberedRegion;
import dev.dorrario.dreamshift.complex.stilllife.StillLifePersonality.Intent;
import dev.dorrario.dreamshift.complex.stilllife.routine.StillLifeRoutine;
import dev.dorrario.dreamshift.complex.stilllife.routine.StillLifeRoutines;
import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.FamiliarBackroomsGenerator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Drives awareness, contextual escalation and routine selection, and persists the state needed to resume them. */
public final class BehaviorScheduler {
	/**
	 * Must equal AwarenessSystem's SAMPLE_INTERVAL, because that class advances its counters by
	 * five per call.
	 */
	private static final int AWARENESS_SAMPLE_INTERVAL = 5;

	private final AwarenessSystem awareness = new AwarenessSystem();
	private final AggressionEscalation aggression = new AggressionEscalation();
	private StillLifeRoutine activeRoutine;
	private int pauseTicks;
	private int sequence;
	private int routineTicks;
	private int routineBudget;
	private int failedRoutines;
	/**
	 * The escalation flag the current routine was chosen under; it is compared each tick to detect
	 * a flip.
	 */
	private boolean routineWasAggressive;
	private int memoryRefreshTicks;
	private PlayerBehavioralProfile cachedProfile;
	private StillLifePersonality cachedPersonality;
	private double cachedFidelity;
	/**
	 * These mirror the cached personality only for saving.
	 */
	private double cachedRestlessness;
	private double cachedAttentionSpan;
	private String cachedDominant = Intent.PASSIVE.name();
	private String cachedSecondary = Intent.EXPLORE.name();

	public void tick(StillLifeEntity entity, ServerLevel level) {
		// A null personality forces a refresh on the first tick, including after load. Because the
		// counter is decremented after the comparison, a counter set to 100 triggers the next
		// refresh on the 101st tick.
		if (cachedPersonality == null || memoryRefreshTicks-- <= 0) {
			refreshMemory(entity, level);
		}
		PlayerBehavioralProfile profile = cachedProfile;
		StillLifePersonality personality = cachedPersonality;
		double fidelity = cachedFidelity;
		// Entities whose m_19879_ falls in different residues mod 5 sample on different ticks,
		// which spreads the cost; floorMod keeps the residue in 0..4 for negative values.
		boolean sampleAwareness = entity.f_19797_ % AWARENESS_SAMPLE_INTERVAL
				== Math.floorMod(entity.m_19879_(), AWARENESS_SAMPLE_INTERVAL);
		if (sampleAwareness) {
			// Awareness sees the escalation result from the previous tick, since aggression
			// updates after it.
			awareness.tick(entity, level, personality, fidelity, aggression.escalated());
		}
		aggression.tick(entity, level, awareness, fidelity);
		// Only FIXATED returns true, which freezes the entity and skips routines, the pause
		// countdown and the escalation check.
		if (handleAwareness(entity, level, personality, fidelity)) {
			return;
		}

		boolean escalated = aggression.escalated();
		// abandonRoutine leaves routineWasAggressive unchanged; it is updated when the next
		// routine is chosen, and zeroing the pause lets that happen at once.
		if (activeRoutine != null && escalated != routineWasAggressive) {
			abandonRoutine(entity);
			pauseTicks = 0;
		} else if (activeRoutine == null && escalated != routineWasAggressive) {
			routineWasAggressive = escalated;
			pauseTicks = 0;
		}

		if (pauseTicks > 0) {
			pauseTicks--;
			entity.m_21573_().m_26573_();
			// During a pause this state overrides whatever handleAwareness set, except that
			// ATTENTIVE still shows FREEZING.
			entity.setComplexBehaviorState(awareness.state() == AwarenessSystem.State.ATTENTIVE
					? StillLifeEntity.BehaviorState.FREEZING : StillLifeEntity.BehaviorState.IDLE);
			return;
		}

		if (activeRoutine == null) {
			Intent intent = chooseIntent(personality, fidelity, entity.getCorruptionSeed());
			// chooseIntent reads sequence before this increment, so both calls see the same value.
			activeRoutine = StillLifeRoutines.choose(intent, entity.getCorruptionSeed(), sequence++, fidelity, escalated);
			routineWasAggressive = escalated;
			routineTicks = 0;
			// corruptedEndurance is 0..89. With attentionSpan 0.5, fidelity 0.5 and an endurance
			// of 40, the budget is 100 + 150 + 90 − 40 = 300 ticks.
			int corruptedEndurance = Math.floorMod((int) (entity.getCorruptionSeed() ^ ((long) sequence * 37L)), 90);
			routineBudget = 100 + (int) (personality.attentionSpan() * 300.0)
					+ (int) (fidelity * 180.0) - corruptedEndurance;
		}
		StillLifeRoutine.Context context = new StillLifeRoutine.Context(
				entity, level, personality, fidelity, escalated,
				profile == null ? "none" : profile.preferredTool(), awareness);
		StillLifeRoutine.Result result = activeRoutine.tick(context);
		routineTicks++;
		updateVisibleState(entity, activeRoutine.type(), escalated, awareness.state());
		boolean timedOut = routineTicks >= routineBudget;
		if (result != StillLifeRoutine.Result.RUNNING || timedOut) {
			// A timeout counts as a failure only while entity.m_21573_().m_26571_() is false; any
			// other ending resets the streak.
			if (result == StillLifeRoutine.Result.FAILED || (timedOut && !entity.m_21573_().m_26571_())) {
				failedRoutines++;
				// On the third failure in a row, a reposition is tried within min(3.0, the
				// configured radius). It is skipped when that value is not positive, and the
				// streak restarts either way.
				if (failedRoutines >= 3) {
					double salvageRadius = Math.min(3.0, DreamshiftConfig.get().stillLifeRepositionRadius);
					if (salvageRadius > 0.0) {
						entity.tryComplexFallbackReposition(salvageRadius);
					}
					failedRoutines = 0;
				}
			} else {
				failedRoutines = 0;
			}
			finishRoutine(entity, personality, fidelity, escalated);
		}
	}

	/** Returns true when awareness overrides the normal routine for this tick. */
	private boolean handleAwareness(StillLifeEntity entity, ServerLevel level,
			StillLifePersonality personality, double fidelity) {
		// Escalated entities skip the awareness overrides; the 1.0 passed here undoes the reduced
		// value that the ATTENTIVE branch sets.
		if (aggression.escalated()) {
			entity.m_21573_().m_26517_(1.0);
			return false;
		}
		ServerPlayer focus = awareness.focus(level).orElse(null);
		return switch (awareness.state()) {
			case FIXATED -> {
				entity.m_21573_().m_26573_();
				if (focus != null) {
					entity.m_21563_().m_24960_(focus, 2.0F, 1.0F);
				}
				entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.FROZEN);
				yield true;
			}
			case ATTENTIVE -> {
				// With fidelity 0.5 and restlessness 0.5, this passes (0.22 + 0.08) × 0.9 = 0.27.
				entity.m_21573_().m_26517_((0.22 + fidelity * 0.16) * (0.8 + personality.restlessness() * 0.2));
				if (focus != null) {
					entity.m_21563_().m_24960_(focus, 3.0F, 2.0F);
				}
				entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.FREEZING);
				yield false;
			}
			case PERIPHERAL -> {
				entity.m_21573_().m_26517_(1.0);
				// The glance is re-aimed only on ticks where f_19797_ is a multiple of 60.
				if (focus != null && entity.f_19797_ % 60 == 0) {
					entity.m_21563_().m_24960_(focus, 2.0F, 2.0F);
				}
				yield false;
			}
			case ESCALATED, OBLIVIOUS -> {
				entity.m_21573_().m_26517_(1.0);
				yield false;
			}
		};
	}

	private Intent chooseIntent(StillLifePersonality personality, double fidelity, long corruptionSeed) {
		// High-fidelity captures tend to repeat the remembered dominant and secondary intents.
		if (fidelity >= 0.6 && sequence % 3 != 2) {
			return sequence % 3 == 0 ? personality.dominant() : personality.secondary();
		}
		return personality.choose(corruptionSeed, sequence);
	}

	private static void updateVisibleState(StillLifeEntity entity, String routineType,
			boolean escalated, AwarenessSystem.State awarenessState) {
		// Checks run in priority order: escalation, then attention, then m_26571_ being false,
		// then routine-type names matched by substring or by exact string.
		if (escalated) {
			entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.AGGRESSIVE);
		} else if (awarenessState == AwarenessSystem.State.ATTENTIVE) {
			entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.FREEZING);
		} else if (!entity.m_21573_().m_26571_()) {
			entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.WALKING);
		} else if (routineType.contains("watch") || routineType.contains("inspect")) {
			entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.WATCHING);
		} else if (routineType.equals("idle") || routineType.equals("occupy_space")) {
			entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.IDLE);
		} else {
			entity.setComplexBehaviorState(StillLifeEntity.BehaviorState.PERFORMING);
		}
	}

	private void finishRoutine(StillLifeEntity entity, StillLifePersonality personality,
			double fidelity, boolean escalated) {
		abandonRoutine(entity);
		// corruptedHesitation is 0..99. With a value of 40, an escalated pause is 12 + 10 = 22
		// ticks, while restlessness 0.5 and fidelity 0.5 give a calm pause of 35 + 40 + 75 + 30 =
		// 180 ticks.
		int corruptedHesitation = Math.floorMod((int) (entity.getCorruptionSeed()
				^ ((long) sequence * 73L)), 100);
		// Seeded irregularity varies the pause between routines.
		pauseTicks = escalated ? 12 + corruptedHesitation / 4
				: 35 + corruptedHesitation + (int) ((1.0 - personality.restlessness()) * 150.0)
				+ (int) ((1.0 - fidelity) * 60.0);
	}

	private void abandonRoutine(StillLifeEntity entity) {
		entity.m_21573_().m_26573_();
		activeRoutine = null;
		// Zeroed counters mean the next routine starts with a fresh tick count and gets a new
		// budget.
		routineTicks = 0;
		routineBudget = 0;
	}

	private void cache(StillLifePersonality personality) {
		cachedRestlessness = personality.restlessness();
		cachedAttentionSpan = personality.attentionSpan();
		cachedDominant = personality.dominant().name();
		cachedSecondary = personality.secondary().name();
	}

	private void refreshMemory(StillLifeEntity entity, ServerLevel level) {
		// Without a remembered player there is no profile and fidelity is 0.0, but a personality
		// is still built from the corruption seed.
		UUID player = rememberedPlayer(entity, level);
		cachedProfile = player == null ? null : ComplexProfileStorage.get(level.m_7654_())
				.find(player).orElse(null);
		cachedFidelity = player == null ? 0.0 : MemoryFidelity.forPlayer(level.m_7654_(), player);
		cachedPersonality = StillLifePersonality.from(cachedProfile, entity.getCorruptionSeed());
		cache(cachedPersonality);
		memoryRefreshTicks = 100;
	}

	public void provoke() {
		aggression.provoke();
	}

	public void save(CompoundTag tag) {
		awareness.save(tag);
		aggression.save(tag);
		tag.m_128405_("ComplexPauseTicks", pauseTicks);
		tag.m_128405_("ComplexRoutineSequence", sequence);
		tag.m_128405_("ComplexRoutineTicks", routineTicks);
		tag.m_128405_("ComplexRoutineBudget", routineBudget);
		tag.m_128405_("ComplexFailedRoutines", failedRoutines);
		tag.m_128379_("ComplexRoutineAggressive", routineWasAggressive);
		tag.m_128347_("ComplexRestlessness", cachedRestlessness);
		tag.m_128347_("ComplexAttentionSpan", cachedAttentionSpan);
		tag.m_128359_("ComplexDominantTendency", cachedDominant);
		tag.m_128359_("ComplexSecondaryTendency", cachedSecondary);
		if (activeRoutine != null) {
			tag.m_128359_("ActiveRoutineType", activeRoutine.type());
			tag.m_128365_("ActiveRoutineData", activeRoutine.save());
		}
	}

	public void load(CompoundTag tag) {
		awareness.load(tag);
		aggression.load(tag);
		pauseTicks = Math.max(0, tag.m_128451_("ComplexPauseTicks"));
		sequence = Math.max(0, tag.m_128451_("ComplexRoutineSequence"));
		routineTicks = Math.max(0, tag.m_128451_("ComplexRoutineTicks"));
		routineBudget = Math.max(0, tag.m_128451_("ComplexRoutineBudget"));
		failedRoutines = Math.max(0, tag.m_128451_("ComplexFailedRoutines"));
		routineWasAggressive = tag.m_128471_("ComplexRoutineAggressive");
		// cachedPersonality is not restored, so while it is still null the next tick's
		// refreshMemory overwrites these loaded values.
		cachedRestlessness = tag.m_128459_("ComplexRestlessness");
		cachedAttentionSpan = tag.m_128459_("ComplexAttentionSpan");
		cachedDominant = tag.m_128461_("ComplexDominantTendency");
		cachedSecondary = tag.m_128461_("ComplexSecondaryTendency");
		// Both keys are required; otherwise activeRoutine is left unchanged.
		if (tag.m_128441_("ActiveRoutineType") && tag.m_128441_("ActiveRoutineData")) {
			activeRoutine = StillLifeRoutines.load(
					tag.m_128461_("ActiveRoutineType"), tag.m_128469_("ActiveRoutineData"));
		}
	}

	private static UUID rememberedPlayer(StillLifeEntity entity, ServerLevel level) {
		// Falls back from the dimension's dominant player to the dominant player of the heatmap
		// region holding entity.m_146902_(), then to the entity's copied player UUID, and
		// otherwise returns null.
		return FamiliarBackroomsGenerator.dominantPlayerForDimension(level.m_46472_())
				.or(() -> ComplexHeatmapStorage.get(level).regionContaining(entity.m_146902_())
						.flatMap(RememberedRegion::dominantPlayerId))
				.or(entity::getCopiedPlayerUuid)
				.orElse(null);
	}
}
