/*
 * Keeps per-player countdowns in ticks, shared by the fall and random slip triggers, which read
 * them through getTicks and set them through start. A post-tick handler lowers each entry by one
 * and drops it once it reaches zero. A missing entry reads as 0, meaning ready. Entries are also
 * removed when a player quits, when a player dies, and when the server stops.
 */
package dev.dorrario.dreamshift.slip.trigger;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.dorrario.dreamshift.config.DreamshiftConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class NaturalSlipCooldowns {
    /**
     * Lives only in memory and is keyed by player UUID, so cooldowns do not survive a server stop.
     */
    private static final Map<UUID, Integer> COOLDOWNS = new HashMap<>();

    private NaturalSlipCooldowns() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(NaturalSlipCooldowns::tick);

        PlayerEvent.PLAYER_QUIT.register(player -> COOLDOWNS.remove(player.m_20148_()));
        // A player's death clears their cooldown, so after respawning they can slip right away.
        // Returning pass leaves the death event uncancelled.
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) {
                COOLDOWNS.remove(player.m_20148_());
            }
            return EventResult.pass();
        });
        LifecycleEvent.SERVER_STOPPING.register(server -> COOLDOWNS.clear());
    }

    public static int getTicks(ServerPlayer player) {
        return COOLDOWNS.getOrDefault(player.m_20148_(), 0);
    }

    public static void start(ServerPlayer player) {
        int cooldownTicks = DreamshiftConfig.get().slipCooldownTicks;
        // A positive length replaces any time left rather than adding to it. A zero or negative
        // setting leaves any existing entry as it was.
        if (cooldownTicks > 0) {
            COOLDOWNS.put(player.m_20148_(), cooldownTicks);
        }
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Integer>> iterator = COOLDOWNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // Starting from 3, getTicks reads 2 and then 1 on the next two ticks, and the entry is
            // removed on the third. Removing through the iterator avoids a
            // ConcurrentModificationException.
            int ticksRemaining = entry.getValue() - 1;
            if (ticksRemaining <= 0) {
                iterator.remove();
            } else {
                entry.setValue(ticksRemaining);
            }
        }
    }
}
