/*
 * Picks the nearest eligible player around the entity as its focus and grades how closely that
 * player is watching into an awareness state. Each call stands for SAMPLE_INTERVAL ticks, so the
 * counters advance by that amount per call. A player within the near range, or one looking at the
 * entity, builds attention until a delay derived from personality and memory fidelity yields
 * FIXATED; losing the player drains attention and fades the state through PERIPHERAL to OBLIVIOUS.
 * An escalated flag from the caller overrides all of this, and focus() turns the stored UUID back
 * into a player.
 */
package dev.dorrario.dreamshift.complex.stilllife;

import dev.dorrario.dreamshift.config.DreamshiftConfig;
import dev.dorrario.dreamshift.entity.StillLifeEntity;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks the nearest visible player and how long the entity has been watched,
 * reduced to a small set of awareness states.
 */
public final class AwarenessSystem {
	/**
	 * Counters move by this amount per call, so the caller must sample every five ticks for the
	 * tick counts to hold.
	 */
	private static final int SAMPLE_INTERVAL = 5;

	public enum State {
		OBLIVIOUS,
		PERIPHERAL,
		ATTENTIVE,
		FIXATED,
		ESCALATED;

		/**
		 * States are saved as ordinals, so an out-of-range id loads as OBLIVIOUS, and reordering
		 * the constants changes what saved values mean.
		 */
		public static State byId(int id) {
			return id >= 0 && id < values().length ? values()[id] : OBLIVIOUS;
		}
	}

	private State state = State.OBLIVIOUS;
	private UUID focusPlayer;
	private int attentiveTicks;
	private int absentTicks;

	public void tick(StillLifeEntity entity, ServerLevel level, StillLifePersonality personality,
			double memoryFidelity, boolean escalated) {
		// Focus and attentiveTicks are kept, so focus() still resolves while escalated.
		if (escalated) {
			state = State.ESCALATED;
			absentTicks = 0;
			return;
		}

		DreamshiftConfig config = DreamshiftConfig.get();
		double range = config.stillLifeObservationDistance;
		AABB area = entity.m_20191_().m_82400_(range);
		// Of the players passing the filter, the one with the smallest entity.m_20280_ value
		// becomes the candidate; if none pass, the result is null.
		ServerPlayer nearest = level.m_6443_(ServerPlayer.class, area,
						player -> player.m_6084_() && !player.m_5833_() && !player.m_20145_()).stream()
				.min(Comparator.comparingDouble(entity::m_20280_))
				.orElse(null);

		if (nearest == null) {
			focusPlayer = null;
			absentTicks += SAMPLE_INTERVAL;
			attentiveTicks = Math.max(0, attentiveTicks - SAMPLE_INTERVAL * 2);
			// After a player vanishes, samples at absentTicks 5, 10 and 15 stay PERIPHERAL (unless
			// the state is already OBLIVIOUS), and the fourth sample, at 20, drops to OBLIVIOUS.
			state = absentTicks < 20 && state != State.OBLIVIOUS ? State.PERIPHERAL : State.OBLIVIOUS;
			return;
		}

		focusPlayer = nearest.m_20148_();
		absentTicks = 0;
		double distanceSq = entity.m_20280_(nearest);
		boolean nearby = distanceSq <= 36.0;
		boolean looked = isLookingAt(nearest, entity, config.stillLifeViewCone, range);
		// A present player who is neither within 36.0 nor looking keeps the entity PERIPHERAL and
		// drains attention at half the absent rate.
		if (!nearby && !looked) {
			attentiveTicks = Math.max(0, attentiveTicks - SAMPLE_INTERVAL);
			state = State.PERIPHERAL;
			return;
		}

		attentiveTicks += SAMPLE_INTERVAL;
		// Restlessness and memory fidelity decide how long attention builds before fixation.
		double restraint = personality.restlessness() * 0.45 + memoryFidelity * 0.55;
		// With restlessness 0.5 and fidelity 1.0, restraint is 0.775 and the delay is 20 + 62 =
		// 82, so FIXATED arrives at attentiveTicks 85, on the seventeenth attentive sample.
		int fixationDelay = 20 + (int) Math.round(restraint * 80.0);
		state = attentiveTicks >= fixationDelay ? State.FIXATED : State.ATTENTIVE;
	}

	private static boolean isLookingAt(ServerPlayer player, StillLifeEntity entity,
			double configuredCone, double maxDistance) {
		Vec3 toEntity = entity.m_146892_().m_82546_(player.m_146892_());
		double distanceSq = toEntity.m_82556_();
		// A near-zero vector is rejected before it is normalised, and a target beyond maxDistance
		// never counts as looked at.
		if (distanceSq < 1.0E-6 || distanceSq > maxDistance * maxDistance) {
			return false;
		}
		double cone = Mth.m_14008_(configuredCone, 1.0, 179.0);
		// The cone is a full angle clamped to 1..179 degrees. A 90-degree cone needs a dot product
		// of at least cos 45°, about 0.707.
		double minimumDot = Math.cos(Math.toRadians(cone * 0.5));
		return player.m_20252_(1.0F).m_82526_(toEntity.m_82541_()) >= minimumDot
				&& player.m_142582_(entity);
	}

	public Optional<ServerPlayer> focus(ServerLevel level) {
		if (focusPlayer == null) {
			return Optional.empty();
		}
		// Empty when the server lookup for the stored UUID returns null.
		return Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(focusPlayer));
	}

	public State state() {
		return state;
	}

	public void save(CompoundTag tag) {
		tag.m_128405_("AwarenessState", state.ordinal());
		if (focusPlayer != null) {
			tag.m_128362_("AwarenessFocus", focusPlayer);
		}
		tag.m_128405_("AwarenessTicks", attentiveTicks);
		tag.m_128405_("AwarenessAbsentTicks", absentTicks);
	}

	public void load(CompoundTag tag) {
		state = State.byId(tag.m_128451_("AwarenessState"));
		// The focus key is written only when a focus is set, so a missing key loads as no focus.
		focusPlayer = tag.m_128403_("AwarenessFocus") ? tag.m_128342_("AwarenessFocus") : null;
		attentiveTicks = Math.max(0, tag.m_128451_("AwarenessTicks"));
		absentTicks = Math.max(0, tag.m_128451_("AwarenessAbsentTicks"));
	}
}
