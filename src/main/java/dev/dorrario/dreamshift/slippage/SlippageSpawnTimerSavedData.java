/*
 * Counts eligible ticks per player in saved data held by the level the server call returns, so
 * there is one store per server rather than one per level. Only positive counts are stored: load
 * drops zero and negative values, and advance removes an entry that lands at zero. A player with
 * no entry therefore reads as 0.
 */
package dev.dorrario.dreamshift.slippage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SlippageSpawnTimerSavedData extends SavedData {
	private static final String SAVE_ID = "dreamshift_slippage_spawn_timers";
	private static final String PLAYERS_KEY = "players";
	private static final String PLAYER_KEY = "player";
	private static final String ELIGIBLE_TICKS_KEY = "eligible_ticks";

	private final Map<UUID, Integer> eligibleTicksByPlayer = new HashMap<>();

	public static SlippageSpawnTimerSavedData get(MinecraftServer server) {
		ServerLevel overworld = server.m_129783_();
		return overworld.m_8895_().m_164861_(SlippageSpawnTimerSavedData::load, SlippageSpawnTimerSavedData::new,
				SAVE_ID);
	}

	public static SlippageSpawnTimerSavedData load(CompoundTag tag) {
		SlippageSpawnTimerSavedData data = new SlippageSpawnTimerSavedData();
		for (Tag rawEntry : tag.m_128437_(PLAYERS_KEY, 10)) {
			if (rawEntry instanceof CompoundTag entry && entry.m_128403_(PLAYER_KEY)) {
				// A negative stored count is clamped to 0 and then skipped along with zeros.
				int eligibleTicks = Math.max(0, entry.m_128451_(ELIGIBLE_TICKS_KEY));
				if (eligibleTicks > 0) {
					data.eligibleTicksByPlayer.put(entry.m_128342_(PLAYER_KEY), eligibleTicks);
				}
			}
		}
		return data;
	}

	public int eligibleTicks(UUID playerId) {
		return eligibleTicksByPlayer.getOrDefault(playerId, 0);
	}

	/**
	 * Adds a step (negative steps count as 0) and caps the result at maximumTicks (a negative cap
	 * counts as 0). The sum is taken in long so a huge step cannot overflow. Example: current 95,
	 * ticks 10 and max 100 give 100. A current of 120 with max 100 is pulled down to 100. A max of
	 * 0 gives 0 and drops the entry.
	 */
	public int advance(UUID playerId, int ticks, int maximumTicks) {
		int current = eligibleTicks(playerId);
		int ceiling = Math.max(0, maximumTicks);
		long advanced = (long) current + Math.max(0, ticks);
		int updated = (int) Math.min(ceiling, advanced);
		// The map and the SavedData call are touched only when the value actually changes.
		if (updated != current) {
			if (updated == 0) {
				eligibleTicksByPlayer.remove(playerId);
			} else {
				eligibleTicksByPlayer.put(playerId, updated);
			}
			m_77762_();
		}
		return updated;
	}

	public void reset(UUID playerId) {
		if (eligibleTicksByPlayer.remove(playerId) != null) {
			m_77762_();
		}
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag players = new ListTag();
		for (Map.Entry<UUID, Integer> timer : eligibleTicksByPlayer.entrySet()) {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_(PLAYER_KEY, timer.getKey());
			entry.m_128405_(ELIGIBLE_TICKS_KEY, timer.getValue());
			players.add(entry);
		}
		tag.m_128365_(PLAYERS_KEY, players);
		return tag;
	}
}
