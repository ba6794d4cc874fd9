/*
 * Turns the entity's situation each tick into a pressure value and an escalated flag that switches
 * on at the configured threshold and switches off only well below it. Pressure builds while the
 * entity is in a dreamspace dimension near the awareness system's focus player and that system is
 * attentive or fixated (or escalation is already on), or while a provocation window is open;
 * otherwise it decays. provoke() raises pressure at once and opens that window, and save/load
 * carry all three fields across reloads.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;
import dev.dorrario.dreamshift.world.DreamspaceRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class AggressionEscalation {
	private double pressure;
	/**
	 * Counts down by one per tick. While it is above zero, pressure builds whatever the context,
	 * at four times the normal rate.
	 */
	private int provokedTicks;
	private boolean escalated;

	public void tick(StillLifeEntity entity, ServerLevel level, AwarenessSystem awareness, double memoryFidelity) {
		DreamshiftConfig config = DreamshiftConfig.get();
		if (!config.stillLifeCanBecomeAggressive) {
			pressure = Math.max(0.0, pressure - config.stillLifeAggressionDecayRate);
			escalated = false;
			provokedTicks = Math.max(0, provokedTicks - 1);
			return;
		}

		ServerPlayer focus = awareness.focus(level).orElse(null);
		boolean contact = focus != null && entity.m_20280_(focus) <= 64.0;
		boolean inDreamspace = DreamspaceRegistry.isDreamspaceDimension(level.m_46472_());
		// Counting escalated here keeps pressure building after escalation, when the awareness
		// system reports ESCALATED rather than ATTENTIVE or FIXATED.
		boolean contextualPressure = inDreamspace && contact && (awareness.state() == AwarenessSystem.State.ATTENTIVE
				|| awareness.state() == AwarenessSystem.State.FIXATED || escalated);
		if (contextualPressure || provokedTicks > 0) {
			double distortionGain = switch (entity.getDistortionLevel()) {
				case SUBTLE -> 0.8;
				case PRONOUNCED -> 1.2;
				case SEVERE -> 1.6;
			};
			// Low memory fidelity builds pressure faster than a well-remembered player does.
			double veil = 1.25 - memoryFidelity * 0.7;
			double provoked = provokedTicks > 0 ? 4.0 : 1.0;
			// Example: SEVERE distortion, fidelity 0.5 (veil 0.9) and an open provocation window
			// add 1.6 × 0.9 × 4 = 5.76 times the configured build rate per tick.
			pressure += config.stillLifeAggressionBuildRate * distortionGain * veil * provoked;
		} else {
			pressure -= config.stillLifeAggressionDecayRate;
		}
		// Distortion caps how high pressure can build.
		double pressureCeiling = switch (entity.getDistortionLevel()) {
			case SUBTLE -> 0.82;
			case PRONOUNCED -> 0.92;
			case SEVERE -> 1.0;
		};
		// A SUBTLE entity tops out at 0.82, so with a threshold above that it cannot escalate.
		pressure = Mth.m_14008_(pressure, 0.0, pressureCeiling);

		if (!escalated && pressure >= config.stillLifeAggressionThreshold) {
			escalated = true;
		} else if (escalated && pressure < config.stillLifeAggressionThreshold * 0.45) {
			// Hysteresis prevents flicker around the threshold.
			escalated = false;
		}
		provokedTicks = Math.max(0, provokedTicks - 1);
	}

	public void provoke() {
		// The bump is capped at 1.0 rather than at the distortion ceiling, so pressure can sit
		// above the ceiling until the next tick clamps it.
		pressure = Math.min(1.0, pressure + 0.3);
		// Taking the max means a repeat provocation can extend the window but never shorten it;
		// 400 gives 400 ticks of boosted build.
		provokedTicks = Math.max(provokedTicks, 400);
	}

	public boolean escalated() {
		return escalated;
	}

	public double pressure() {
		return pressure;
	}

	public void save(CompoundTag tag) {
		tag.m_128350_("AggressionPressure", (float) pressure);
		tag.m_128405_("AggressionProvokedTicks", provokedTicks);
		tag.m_128379_("AggressionEscalated", escalated);
	}

	public void load(CompoundTag tag) {
		// Loaded pressure is bounded to 0..1 and provokedTicks to non-negative; the distortion
		// ceiling applies again on the next tick.
		pressure = Mth.m_14036_(tag.m_128457_("AggressionPressure"), 0.0F, 1.0F);
		provokedTicks = Math.max(0, tag.m_128451_("AggressionProvokedTicks"));
		escalated = tag.m_128471_("AggressionEscalated");
	}
}
