// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/**
 * The command-running part of a command block (named as a mixin target).
 */
public abstract class BaseCommandBlock {
    /**
     * Stays empty here; vanilla sets it.
     */
    private String command = "";

    public abstract ServerLevel m_5991_();

    public String m_45438_() {
        return command;
    }
}
