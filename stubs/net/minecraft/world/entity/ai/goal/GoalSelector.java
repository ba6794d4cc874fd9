// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Goals by priority (lower runs first). Each tick running goals that cannot continue stop; a goal
 * that can run starts unless a running goal of equal or better priority holds one of its flags,
 * and it stops running goals of worse priority that hold them. Running goals then tick.
 */
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        // Minecraft keeps insertion order instead, so a worse goal added first can start and then
        // be replaced.
        entries.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void m_25373_() {
        for (Entry entry : entries) {
            if (entry.running && !entry.goal.m_8045_()) {
                entry.stop();
            }
        }
        for (Entry entry : entries) {
            if (entry.running || !canStart(entry) || !entry.goal.m_8036_()) {
                continue;
            }
            for (Entry other : entries) {
                if (other.running && other.priority > entry.priority
                        && !Collections.disjoint(other.goal.m_7684_(), entry.goal.m_7684_())) {
                    other.stop();
                }
            }
            entry.running = true;
            entry.goal.m_8056_();
        }
        for (Entry entry : entries) {
            if (entry.running) {
                entry.goal.m_8037_();
            }
        }
    }

    private boolean canStart(Entry candidate) {
        for (Entry other : entries) {
            if (other != candidate && other.running && other.priority <= candidate.priority
                    && !Collections.disjoint(other.goal.m_7684_(), candidate.goal.m_7684_())) {
                return false;
            }
        }
        return true;
    }

    private static final class Entry {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        private void stop() {
            running = false;
            goal.m_8041_();
        }
    }
}
