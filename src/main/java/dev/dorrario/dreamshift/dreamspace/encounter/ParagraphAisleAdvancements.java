/*
 * Grants the criterion named overdue on a single advancement, looked up by id through the player's
 * server, to the given player; if no advancement with that id is found, nothing happens.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

final class ParagraphAisleAdvancements {
    private static final ResourceLocation OVERDUE = Dreamshift.id("paragraph_aisle/overdue");

    private ParagraphAisleAdvancements() {
    }

    static void awardOverdue(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(OVERDUE);
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "overdue");
        }
    }
}
