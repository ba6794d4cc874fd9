// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-player item cooldowns, counted in ticks; m_41518_ advances the clock one tick. */
public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public boolean m_41519_(Item item) {
        Integer end = this.endTicks.get(item);
        return end != null && end > this.tickCount;
    }

    /** Starts a cooldown of the given number of ticks. */
    public void m_41524_(Item item, int ticks) {
        this.endTicks.put(item, this.tickCount + ticks);
    }

    /** One tick passes; finished cooldowns are dropped. */
    public void m_41518_() {
        this.tickCount++;
        this.endTicks.values().removeIf(end -> end <= this.tickCount);
    }
}
