/*
 * Exposes the private sign block entity and the front-or-back flag of a sign edit screen, so
 * client code can build another screen for the same sign and the same side.
 */
package dev.dorrario.dreamshift.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSignEditScreen.class)
public interface AbstractSignEditScreenAccessor {
    @Accessor("sign")
    SignBlockEntity dreamshift$getSign();

    @Accessor("isFrontText")
    boolean dreamshift$isFrontText();
}
