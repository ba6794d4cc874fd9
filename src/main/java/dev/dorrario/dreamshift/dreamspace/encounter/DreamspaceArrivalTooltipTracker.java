package dev.dorrario.dreamshift.dreamspace.encounter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Per-player countdown for a dreamspace world's arrival tooltip. The tooltip is shown for a fixed
 * number of ticks after the player arrives in a world, expiry is reported once, and nothing more
 * is shown until the player arrives again.
 */
public final class DreamspaceArrivalTooltipTracker {
    private static final TickResult NOTHING = new TickResult(Optional.empty(), false);

    /**
     * Entries stay until clear or clearAll; a player is never dropped here on its own.
     */
    private final Map<UUID, ArrivalState> states = new HashMap<>();

    public DreamspaceArrivalTooltipTracker() {
    }

    /**
     * Advances the player's tooltip by one tick. The first call for a player, or a call with a
     * different world id than the previous one, counts as an arrival and starts a countdown of
     * {@code tooltipTicks} ticks. Each of those ticks returns the tooltip text; the tick after
     * the last one returns {@code justExpired} once, and later ticks return nothing. A blank
     * tooltip or a non-positive duration is never shown and never reports expiry.
     */
    public TickResult tick(UUID player, ResourceLocation worldId, String tooltip, int tooltipTicks) {
        ArrivalState state = states.get(player);
        // A tick in the same world does not restart the countdown.
        if (state == null || !state.worldId.equals(worldId)) {
            // With a tooltipTicks of 3, ticks 1 to 3 return the text, tick 4 returns justExpired,
            // and later ticks return nothing. Negative becomes 0.
            state = new ArrivalState(worldId, tooltip == null || tooltip.isBlank() ? 0 : Math.max(0, tooltipTicks));
            states.put(player, state);
        }

        if (state.ticksRemaining > 0) {
            state.ticksRemaining--;
            state.showing = true;
            // The text passed on this call is the one returned, not the text given at arrival.
            return new TickResult(Optional.of(tooltip), false);
        }
        // Expiry is reported only for a tooltip that was actually shown, and only once.
        if (state.showing) {
            state.showing = false;
            return new TickResult(Optional.empty(), true);
        }
        return NOTHING;
    }

    /**
     * Forgets the player, so that the next tick counts as a new arrival.
     *
     * @return true when the tooltip was still on the player's action bar, so the caller should
     *         blank it
     */
    public boolean clear(UUID player) {
        ArrivalState state = states.remove(player);
        // The entry is removed whether or not it was showing.
        return state != null && state.showing;
    }

    /**
     * Reports nothing, so no action bar is blanked for players whose tooltip was still showing.
     */
    public void clearAll() {
        states.clear();
    }

    /**
     * A world with a non-blank arrival tooltip shows that tooltip instead of the generic
     * guidance.
     */
    public static boolean suppressesGenericGuidance(Optional<String> arrivalTooltip) {
        return arrivalTooltip.isPresent() && !arrivalTooltip.get().isBlank();
    }

    /**
     * Text to show this tick, if any, and whether the tooltip ran out on this tick.
     */
    public record TickResult(Optional<String> text, boolean justExpired) {
    }

    private static final class ArrivalState {
        private final ResourceLocation worldId;
        private int ticksRemaining;
        /**
         * True from the first shown tick until expiry has been reported.
         */
        private boolean showing;

        private ArrivalState(ResourceLocation worldId, int ticksRemaining) {
            this.worldId = worldId;
            this.ticksRemaining = ticksRemaining;
        }
    }
}
