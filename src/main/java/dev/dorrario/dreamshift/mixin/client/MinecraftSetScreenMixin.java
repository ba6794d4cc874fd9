/*
 * Hooks Minecraft.setScreen in two ways. One injector compares the screen being left with the
 * incoming one and sends the server an empty payload when a book-like screen opens or closes. The
 * other rewrites the incoming screen before the method body sees it, running three replacement
 * steps in a fixed chain and, while Pe061Ui is active, swapping exact vanilla pause, container,
 * furnace, crafting, stonecutter and sign edit screens for pocket horizon ones.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.client.DreamshiftMacShaderPortalWarning;
import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;
import dev.dorrario.dreamshift.client.pockethorizon.Pe061Ui;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonContainerScreen;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonCraftingScreen;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonInventoryScreen;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonPauseScreen;
import dev.dorrario.dreamshift.client.pockethorizon.PocketHorizonSignEditScreen;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.FurnaceScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.gui.screens.inventory.StonecutterScreen;
import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftSetScreenMixin {
    /**
     * Read at the head of setScreen, so it still holds its value from before this call's body
     * runs.
     */
    @Shadow public Screen f_91080_;

    @Inject(method = "setScreen", at = @At("HEAD"))
    private void dreamshift$notifyUnauthorizedChurchLecternOpenOrClose(Screen incoming, CallbackInfo ci) {
        // Only a change in book-likeness sends anything: a book view screen followed by a lectern
        // screen sends nothing, while a book view screen followed by null sends the closed packet.
        // Each send is skipped when the server cannot receive that channel.
        if (!dreamshift$isBookLikeScreen(f_91080_) && dreamshift$isBookLikeScreen(incoming)) {
            if (NetworkManager.canServerReceive(DreamshiftNetwork.UNAUTHORIZED_CHURCH_LECTERN_OPENED)) {
                NetworkManager.sendToServer(
                    DreamshiftNetwork.UNAUTHORIZED_CHURCH_LECTERN_OPENED,
                    new FriendlyByteBuf(Unpooled.buffer())
                );
            }
        } else if (dreamshift$isBookLikeScreen(f_91080_) && !dreamshift$isBookLikeScreen(incoming)) {
            if (!NetworkManager.canServerReceive(DreamshiftNetwork.UNAUTHORIZED_CHURCH_BOOK_CLOSED)) {
                return;
            }
            NetworkManager.sendToServer(
                DreamshiftNetwork.UNAUTHORIZED_CHURCH_BOOK_CLOSED,
                new FriendlyByteBuf(Unpooled.buffer())
            );
        }
    }

    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true, require = 0)
    private Screen dreamshift$replaceTransferScreenParameter(Screen incoming) {
        // Each step receives the previous step's output, so their order decides which step sees
        // which screen.
        Screen replaced = DreamshiftTransitionMaskState.replaceVanillaTransferScreen(incoming);
        replaced = DreamshiftMacShaderPortalWarning.maybeWrapTitleScreen(replaced);
        replaced = PocketHorizonInventoryScreen.maybeReplace(replaced);
        // A null result skips every swap and is returned as is.
        if (Pe061Ui.active() && replaced != null) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Matches use getClass() ==, so subclasses of these vanilla screens are never swapped.
            if (replaced.getClass() == PauseScreen.class) {
                return new PocketHorizonPauseScreen();
            }
            // These four swaps need f_91074_ to be non-null for its m_150109_() value; when it is
            // null the screen falls through unchanged. Container and furnace share one class told
            // apart by Kind, crafting and stonecutter another told apart by the boolean.
            if (replaced.getClass() == ContainerScreen.class && minecraft.f_91074_ != null) {
                ContainerScreen screen = (ContainerScreen) replaced;
                return new PocketHorizonContainerScreen(
                    screen.m_6262_(), minecraft.f_91074_.m_150109_(), screen.m_96636_(), PocketHorizonContainerScreen.Kind.CHEST
                );
            }
            if (replaced.getClass() == FurnaceScreen.class && minecraft.f_91074_ != null) {
                FurnaceScreen screen = (FurnaceScreen) replaced;
                return new PocketHorizonContainerScreen(
                    screen.m_6262_(), minecraft.f_91074_.m_150109_(), screen.m_96636_(), PocketHorizonContainerScreen.Kind.FURNACE
                );
            }
            if (replaced.getClass() == CraftingScreen.class && minecraft.f_91074_ != null) {
                CraftingScreen screen = (CraftingScreen) replaced;
                return new PocketHorizonCraftingScreen(
                    screen.m_6262_(), minecraft.f_91074_.m_150109_(), false
                );
            }
            if (replaced.getClass() == StonecutterScreen.class && minecraft.f_91074_ != null) {
                StonecutterScreen screen = (StonecutterScreen) replaced;
                return new PocketHorizonCraftingScreen(
                    screen.m_6262_(), minecraft.f_91074_.m_150109_(), true
                );
            }
            if (replaced.getClass() == SignEditScreen.class) {
                // The cast works because the accessor mixin is merged into the sign edit screen's
                // parent class, supplying the sign and side for the new screen.
                AbstractSignEditScreenAccessor accessor = (AbstractSignEditScreenAccessor) replaced;
                return new PocketHorizonSignEditScreen(accessor.dreamshift$getSign(), accessor.dreamshift$isFrontText());
            }
        }
        return replaced;
    }

    /**
     * Matches by substring of the fully qualified class name, so any class whose name contains
     * BookViewScreen, LecternScreen or BookEditScreen counts, including subclasses; null is never
     * book-like.
     */
    private static boolean dreamshift$isBookLikeScreen(Screen screen) {
        if (screen == null) {
            return false;
        }
        String className = screen.getClass().getName();
        return className.contains("BookViewScreen")
            || className.contains("LecternScreen")
            || className.contains("BookEditScreen");
    }
}
