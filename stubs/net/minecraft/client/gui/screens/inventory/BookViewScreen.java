// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.GameNarrator;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.FormattedText;

/** The book reader: pages come from a BookAccess. */
public class BookViewScreen extends Screen {
    private final BookAccess bookAccess;

    public BookViewScreen(BookAccess bookAccess) {
        super(GameNarrator.f_93310_);
        this.bookAccess = bookAccess;
    }

    public interface BookAccess {
        int m_5732_();

        FormattedText m_7303_(int page);
    }
}
