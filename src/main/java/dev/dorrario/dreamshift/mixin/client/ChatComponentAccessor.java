/*
 * Gives client code access to the chat component's private allMessages list; the accessor returns
 * the field's own list object, so changes made through it change what the component holds.
 */
package dev.dorrario.dreamshift.mixin.client;

import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    @Accessor("allMessages")
    List<GuiMessage> dreamshift$getAllMessages();
}
