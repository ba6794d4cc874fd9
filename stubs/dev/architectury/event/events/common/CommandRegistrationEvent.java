// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Fired when the server builds its command dispatcher, so mods can add their commands.
 */
public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = EventFactory.createLoop();

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registry,
                  Commands.CommandSelection selection);
}
