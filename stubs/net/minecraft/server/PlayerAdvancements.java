// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The criteria a player has been awarded, per advancement (in memory only).
 */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<ResourceLocation, Set<String>> awarded = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Awards the criterion; true when it was not awarded before. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        if (advancement == null) {
            return false;
        }
        // Any string is recorded; Minecraft accepts only the advancement's own criteria.
        boolean added = awarded.computeIfAbsent(advancement.getId(), ignored -> new HashSet<>()).add(criterion);
        if (added) {
            System.out.println("[advancement] " + player.m_36316_().getName() + " earned " + advancement.getId()
                    + " (" + criterion + ")");
        }
        return added;
    }
}
