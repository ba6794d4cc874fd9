/*
 * Exposes a PersistentEntitySectionManager's permanent entity storage and its loading inbox queue,
 * both wildcard-typed, to code outside the class.
 */
package dev.dorrario.dreamshift.mixin;

import java.util.Queue;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    @Accessor("permanentStorage")
    EntityPersistentStorage<?> dreamshift$getPermanentStorage();

    @Accessor("loadingInbox")
    Queue<?> dreamshift$getLoadingInbox();
}
