/*
 * Decodes a book-open packet into a token, a title, a close-acknowledgement flag and a clamped
 * list of page components, then queues a ScriptedBookScreen to open on the client thread. The
 * screen wraps the pages in an immutable PageAccess and draws its own title over the standard book
 * view. Two overridden screen methods both route through acknowledge, which sends the token at
 * most once, and only when the server accepts that channel.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/**
 * Opens server-sent read-only books and, when requested, reports the book's token back to the server
 * once the reader is closed.
 */
public final class ScriptedBookClient {
    private static boolean registered;

    private ScriptedBookClient() {}

    public static void registerPacketHandlers() {
        if (registered) {
            return;
        }
        registered = true;
        NetworkManager.registerReceiver(NetworkManager.s2c(), DreamshiftNetwork.SCRIPTED_BOOK_OPEN,
                (buf, context) -> {
                    UUID token = buf.m_130259_();
                    Component title = buf.m_130238_();
                    boolean acknowledgeClose = buf.readBoolean();
                    // The page count is clamped to 1..100 and exactly that many components are
                    // read: a count of 0 still reads one page, and a count of 500 reads only the
                    // first 100.
                    int pageCount = Math.min(100, Math.max(1, buf.m_130242_()));
                    List<Component> pages = new ArrayList<>(pageCount);
                    for (int index = 0; index < pageCount; index++) {
                        pages.add(buf.m_130238_());
                    }
                    context.queue(() -> Minecraft.m_91087_().m_91152_(
                            new ScriptedBookScreen(token, title, pages, acknowledgeClose)));
                });
    }

    /** Vanilla book reader with a custom title and an optional close acknowledgement. */
    private static final class ScriptedBookScreen extends BookViewScreen {
        private final UUID token;
        private final Component scriptedTitle;
        private final boolean acknowledgeClose;
        /**
         * Set on the first send, so the two overrides below can't report the same close twice.
         */
        private boolean acknowledged;

        private ScriptedBookScreen(UUID token, Component title, List<Component> pages, boolean acknowledgeClose) {
            super(new PageAccess(pages));
            this.token = token;
            this.scriptedTitle = title;
            this.acknowledgeClose = acknowledgeClose;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            // Drawn after the base screen so the title sits on top, centred on half of f_96543_ at
            // y 10.
            graphics.m_280653_(f_96547_, scriptedTitle, f_96543_ / 2, 10, 0xA7A19A);
        }

        @Override
        public Component m_96636_() {
            return scriptedTitle;
        }

        @Override
        public boolean m_7043_() {
            return false;
        }

        @Override
        public void m_7379_() {
            acknowledge();
            super.m_7379_();
        }

        @Override
        public void m_7861_() {
            acknowledge();
            super.m_7861_();
        }

        private void acknowledge() {
            // Returns without setting acknowledged when the server can't receive the channel, so a
            // later call checks again.
            if (!acknowledgeClose || acknowledged
                    || !NetworkManager.canServerReceive(DreamshiftNetwork.SCRIPTED_BOOK_CLOSED)) {
                return;
            }
            acknowledged = true;
            // The payload is the token alone, written as a UUID.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130077_(token);
            NetworkManager.sendToServer(DreamshiftNetwork.SCRIPTED_BOOK_CLOSED, buf);
        }
    }

    private record PageAccess(List<Component> pages) implements BookViewScreen.BookAccess {
        private PageAccess {
            // List.copyOf makes an immutable copy, so later changes to the caller's list don't
            // reach the screen; it throws on null elements.
            pages = List.copyOf(pages);
        }

        @Override
        public int m_5732_() {
            return pages.size();
        }

        @Override
        public FormattedText m_7303_(int page) {
            // Out-of-range indexes return the FormattedText constant f_130760_ instead of
            // throwing.
            return page >= 0 && page < pages.size() ? pages.get(page) : FormattedText.f_130760_;
        }
    }
}
