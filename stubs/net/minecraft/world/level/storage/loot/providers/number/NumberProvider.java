// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

/** A number for a loot roll (count, rolls), possibly random. */
public interface NumberProvider {
    float m_142688_(LootContext context);
}
