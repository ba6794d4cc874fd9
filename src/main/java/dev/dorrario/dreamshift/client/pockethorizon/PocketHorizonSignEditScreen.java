/*
 * Edits the four text lines of one side of a sign in the Pe061Ui style and sends them to the
 * server. The constructor copies that side's lines, the key and character handlers edit them with
 * line as the cursor row, and drawing shows them over a sign texture with the cursor row wrapped
 * in markers. Both exits, the m_7379_ override and removedFromPocketHorizon, go through submit,
 * whose submitted flag sends at most one update packet per screen.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

public final class PocketHorizonSignEditScreen extends PocketHorizonScreen {
    private static final ResourceLocation SIGN =
            Dreamshift.id("textures/pocket_horizon/pe061/special/sign.png");
    /**
     * The limit is counted in chars and applies to both copied lines and typed input.
     */
    private static final int MAX_LINE_LENGTH = 15;
    private final SignBlockEntity sign;
    private final boolean front;
    private final String[] lines = new String[4];
    private int line;
    private boolean submitted;

    public PocketHorizonSignEditScreen(SignBlockEntity sign, boolean front) {
        super(Component.m_237113_("Edit sign"));
        this.sign = sign;
        this.front = front;
        SignText text = sign.m_277157_(front);
        for (int index = 0; index < lines.length; index++) {
            lines[index] = truncate(text.m_277138_(index, false).getString());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Pe061Ui.begin();
        Pe061Ui.drawMenuBackground(graphics, this.f_96543_, this.f_96544_);
        Pe061Ui.drawHeader(graphics, this.f_96543_, "Edit sign", true,
                Pe061Ui.contains(mouseX, mouseY, this.f_96543_ - 19, 0, 19, 19));
        // Sign width is half the screen width, kept within 96 to 192. Width 300 gives a 150 by 75
        // sign at x 75; width 500 is capped at 192 and width 150 is raised to 96.
        int signWidth = Math.min(192, Math.max(96, this.f_96543_ / 2));
        int signHeight = signWidth / 2;
        int signX = (this.f_96543_ - signWidth) / 2;
        int signY = 34;
        Pe061Ui.blit(graphics, SIGN, signX, signY, signWidth, signHeight,
                2, 2, 23, 12, 64, 32);
        int textY = signY + 9;
        for (int index = 0; index < lines.length; index++) {
            String value = index == line ? "> " + lines[index] + " <" : lines[index];
            Pe061Ui.drawCenteredShadow(graphics, value, this.f_96543_ / 2, textY + index * 10, 0xFF000000);
        }
        Pe061Ui.end();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Close button in the header's top-right corner
        if (button == 0 && Pe061Ui.contains(mouseX, mouseY, this.f_96543_ - 19, 0, 19, 19)) {
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        // Enter, keypad enter or down arrow
        if (keyCode == 257 || keyCode == 335 || keyCode == 264) {
            line = (line + 1) % lines.length;
            return true;
        }
        // Up arrow
        if (keyCode == 265) {
            // Adding lines.length before subtracting keeps the value non-negative: from row 0 this
            // gives (0+4-1)%4 = 3.
            line = (line + lines.length - 1) % lines.length;
            return true;
        }
        // Backspace
        if (keyCode == 259) {
            if (!lines[line].isEmpty()) {
                // Removes one whole code point, so a surrogate pair goes at once. On an already
                // empty row the cursor moves up instead, wrapping from row 0 to row 3.
                lines[line] = lines[line].substring(0,
                        lines[line].offsetByCodePoints(lines[line].length(), -1));
            } else {
                line = (line + lines.length - 1) % lines.length;
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Returns false, leaving the character unhandled, when SharedConstants.m_136188_ rejects
        // it or the row already holds 15 chars.
        if (!SharedConstants.m_136188_(codePoint)
                || lines[line].length() >= MAX_LINE_LENGTH) {
            return false;
        }
        lines[line] += codePoint;
        return true;
    }

    @Override
    public void m_7379_() {
        submit();
        if (this.f_96541_ != null) this.f_96541_.m_91152_(null);
    }

    @Override
    protected void removedFromPocketHorizon() {
        submit();
        super.removedFromPocketHorizon();
    }

    private void submit() {
        // submitted is set only once a packet can be sent. A call made while f_96541_ or its
        // m_91403_() is null leaves a later call free to send.
        if (submitted || this.f_96541_ == null || this.f_96541_.m_91403_() == null) return;
        submitted = true;
        this.f_96541_.m_91403_().m_104955_(new ServerboundSignUpdatePacket(sign.m_58899_(), front,
                lines[0], lines[1], lines[2], lines[3]));
    }

    private static String truncate(String value) {
        return value.length() <= MAX_LINE_LENGTH ? value : value.substring(0, MAX_LINE_LENGTH);
    }

    @Override public boolean m_7043_() { return false; }
}
