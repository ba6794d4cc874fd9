// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/**
 * Something that runs commands and receives their output: the console, a player, a command block.
 * By default it prints what it is sent to standard output.
 */
public interface CommandSource {
    /** Receives nothing and accepts no output. */
    CommandSource NULL = new CommandSource() {
        @Override
        public void m_213846_(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    /** Receives a message. */
    default void m_213846_(Component message) {
        System.out.println(message.getString());
    }

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }

    default boolean shouldInformAdmins() {
        return true;
    }
}
