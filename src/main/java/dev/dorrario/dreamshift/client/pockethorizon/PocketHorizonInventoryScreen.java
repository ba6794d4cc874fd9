/*
 * Replaces the vanilla inventory screens inside the Pocket Horizon dimension with a scrolling grid
 * of catalogue entries. maybeReplace decides whether an incoming screen is swapped, and m_7856_
 * sizes the grid to f_96543_. The render path draws hotbar, header, grid and frame in that order.
 * Mouse, wheel and key handlers share the scroll and scrollbar fields, change the selected hotbar
 * slot, or send the clicked catalogue index to the server on POCKET_HORIZON_SELECT_ITEM. Each tick
 * the screen closes outside the dimension, switches to PocketHorizonSurvivalInventoryScreen when
 * m_7500_ is false, and fades the scrollbar and click flash.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;
import dev.dorrario.dreamshift.pockethorizon.Pocket061CreativeCatalogue;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizon;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class PocketHorizonInventoryScreen extends Screen {
    private static final ResourceLocation GUI = peTexture("gui.png");
    private static final ResourceLocation TOUCH_GUI = peTexture("touchgui.png");
    private static final ResourceLocation ITEM_FRAME = peTexture("itemframe.png");
    private static final ResourceLocation SPRITESHEET = peTexture("spritesheet.png");
    private static final ResourceLocation GUI_BLOCKS = peTexture("gui_blocks.png");
    private static final ResourceLocation FONT = peTexture("default8.png");
    private static final Component TITLE = Component.m_237115_("screen.dreamshift.pocket_horizon.select_blocks");

    /**
     * BORDER_PIXELS pads the dark backing fill above and below the viewport and, with 4 more
     * pixels, insets each icon inside its cell.
     */
    private static final int BORDER_PIXELS = 4;
    private static final int APPLE_ITEM_SIZE = 30;
    private static final int ANDROID_ITEM_SIZE = 32;
    private static final int HORIZONTAL_FRAME_MARGIN = 10;
    private static final int VERTICAL_FRAME_MARGIN = 6;
    private static final int HEADER_HEIGHT = 26;
    private static final int HOTBAR_SLOTS = 9;
    private static final int HOTBAR_SLOT_SIZE = 20;
    private static final int HOTBAR_HEIGHT = 22;
    private static final int SCROLLBAR_WIDTH = 3;
    private static final int MIN_SCROLLBAR_HEIGHT = 12;

    /**
     * Layout fields are recomputed in m_7856_ from f_96543_ and f_96544_; every hit test and
     * render method reads them, so they must be set before any input or drawing.
     */
    private int columns;
    private int itemSize;
    private int viewportLeft;
    private int viewportTop;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Vertical pixel offset of the grid, kept in 0..maxScrollPixels() by every writer.
     */
    private int scrollPixels;
    private boolean draggingScrollbar;
    /**
     * Fades between 0 and 1; the scrollbar is drawn only while it is above zero.
     */
    private float scrollbarAlpha;

    /**
     * -1 means no cell is flashing; otherwise the catalogue index last clicked, darkened while
     * flashTicks counts down.
     */
    private int flashedIndex = -1;
    private int flashTicks;

    public PocketHorizonInventoryScreen() {
        super(TITLE);
    }

    /**
     * Returns the incoming screen unchanged unless it must be swapped; the exact-class comparison
     * means subclasses of the two inventory screens are never replaced.
     */
    public static Screen maybeReplace(Screen incoming) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (incoming == null
                || (incoming.getClass() != InventoryScreen.class
                && incoming.getClass() != CreativeModeInventoryScreen.class)
                || minecraft.f_91073_ == null
                || !PocketHorizon.isDimension(minecraft.f_91073_.m_46472_())
                || minecraft.f_91074_ == null) {
            return incoming;
        }
        // When m_7500_ is true the catalogue picker opens; otherwise the survival screen gets the
        // player's f_36095_ and m_150109_().
        if (minecraft.f_91074_.m_7500_()) {
            return new PocketHorizonInventoryScreen();
        }
        return new PocketHorizonSurvivalInventoryScreen(minecraft.f_91074_.f_36095_, minecraft.f_91074_.m_150109_());
    }

    @Override
    protected void m_7856_() {
        // A width of exactly 240 selects 30-pixel cells and shifts the viewport up one pixel; any
        // other width uses 32-pixel cells.
        boolean classicIphoneWidth = f_96543_ == 240;
        itemSize = classicIphoneWidth ? APPLE_ITEM_SIZE : ANDROID_ITEM_SIZE;
        // Example: width 320 gives (320 - 20) / 32 = 9 columns, viewportWidth 288 and viewportLeft
        // 16; width 240 gives (240 - 20) / 30 = 7 columns, viewportWidth 210, viewportLeft 15.
        int sourceColumns = Math.max(1, (f_96543_ - HORIZONTAL_FRAME_MARGIN * 2) / itemSize);
        // Columns are clamped to 7..9 whatever the width, so very narrow or wide screens still get
        // that grid.
        columns = Mth.m_14045_(sourceColumns, 7, 9);
        viewportWidth = columns * itemSize;
        viewportLeft = (f_96543_ - viewportWidth) / 2;
        viewportTop = HEADER_HEIGHT + 4 - (classicIphoneWidth ? 1 : 0);
        // Subtracts the frame margins plus the 20 + 24 pixels left for the header area and hotbar;
        // a height of 240 at 32-pixel cells gives 240 - 12 - 44 = 184, never less than one cell.
        viewportHeight = Math.max(itemSize, f_96544_ - VERTICAL_FRAME_MARGIN * 2 - 20 - 24 + (classicIphoneWidth ? 1 : 0));
        // Re-clamps the kept offset because a resize can shrink maxScrollPixels() below the
        // current scroll.
        scrollPixels = Mth.m_14045_(scrollPixels, 0, maxScrollPixels());
    }

    @Override
    public void m_86600_() {
        ClientLevel level = f_96541_ == null ? null : f_96541_.f_91073_;
        // Closes the screen as soon as the level is gone or is no longer the Pocket Horizon
        // dimension.
        if (level == null || !PocketHorizon.isDimension(level.m_46472_())) {
            m_7379_();
            return;
        }
        // Swaps to the survival screen mid-session when m_7500_ turns false, returning before the
        // fade updates.
        if (f_96541_.f_91074_ != null && !f_96541_.f_91074_.m_7500_()) {
            f_96541_.m_91152_(new PocketHorizonSurvivalInventoryScreen(
                    f_96541_.f_91074_.f_36095_,
                    f_96541_.f_91074_.m_150109_()
            ));
            return;
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        // While dragging the bar reaches full opacity in three ticks; once released it fades out
        // over ten ticks.
        scrollbarAlpha = draggingScrollbar ? Math.min(1.0F, scrollbarAlpha + 0.33F) : Math.max(0.0F, scrollbarAlpha - 0.10F);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Blending stays on for every draw below, and the shader color is reset afterwards because
        // icons and font change it.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        renderHotbar(graphics);
        renderHeader(graphics, mouseX, mouseY);
        renderInventoryPane(graphics);
        renderItemFrame(graphics);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    private void renderHeader(GuiGraphics graphics, int mouseX, int mouseY) {
        // Builds the header bar from a 2-pixel left cap, a middle stretched from an 8-pixel
        // source, a 2-pixel right cap and a 3-pixel strip beneath.
        blit(graphics, TOUCH_GUI, 0, 0, 2, 25, 150, 26, 2, 25, 256, 256);
        blit(graphics, TOUCH_GUI, 2, 0, Math.max(0, f_96543_ - 3), 25, 153, 26, 8, 25, 256, 256);
        blit(graphics, TOUCH_GUI, Math.max(0, f_96543_ - 2), 0, 2, 25, 162, 26, 2, 25, 256, 256);
        blit(graphics, TOUCH_GUI, 0, 25, f_96543_, 3, 153, 52, 8, 3, 256, 256);

        String title = TITLE.getString();
        // Centres the title using the summed glyph advances of Pe061Ui.width.
        int titleX = f_96543_ / 2 - Pe061Ui.width(title) / 2;
        Pe061Ui.drawShadow(graphics, title, titleX, 9, 0xFFE0E0E0);

        int closeX = closeButtonX();
        // The hover test covers 19 by 19 pixels from the screen's top, one pixel wider than the
        // 18-pixel sprite; hovering switches the sprite source from x 60 to 78.
        boolean hovered = contains(mouseX, mouseY, closeX, 0, 19, 19);
        int sourceX = hovered ? 78 : 60;
        blit(graphics, SPRITESHEET, closeX, 1, 18, 18, sourceX, 0, 18, 18, 128, 128);
    }

    private void renderInventoryPane(GuiGraphics graphics) {
        // The dark fill spans one pixel past both screen edges and BORDER_PIXELS above and below
        // the viewport.
        int fillTop = viewportTop - BORDER_PIXELS;
        int fillBottom = viewportTop + viewportHeight + BORDER_PIXELS;
        graphics.m_280509_(-1, fillTop, f_96543_ + 1, fillBottom, 0xFF333333);
        graphics.m_280588_(viewportLeft, viewportTop, viewportLeft + viewportWidth, viewportTop + viewportHeight);

        // Only the rows that intersect the scrolled viewport are drawn.
        int firstRow = scrollPixels / itemSize;
        // Example: scrollPixels 70 at 32-pixel cells gives firstRow 2 drawn 6 pixels above
        // viewportTop; finalRow adds viewportHeight / itemSize + 2 rows so partly visible rows at
        // both edges are still covered.
        int firstY = viewportTop - scrollPixels % itemSize;
        int finalRow = Math.min(totalRows(), firstRow + viewportHeight / itemSize + 2);
        for (int row = firstRow; row < finalRow; row++) {
            int y = firstY + (row - firstRow) * itemSize;
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                // Stops the row early when the last row is only partly filled.
                if (index >= Pocket061CreativeCatalogue.size()) {
                    break;
                }
                int x = viewportLeft + column * itemSize;
                blit(graphics, GUI, x, y, itemSize, itemSize, 200, 46, 16, 16, 256, 256);
                // The 4 + 4 pixel inset centres a 16-pixel icon in a 32-pixel cell; in a 30-pixel
                // cell it leaves 6 pixels on the right.
                renderCatalogueIcon(graphics, index, x + BORDER_PIXELS + 4, y + BORDER_PIXELS + 4);
            }
        }

        graphics.m_280618_();
        // Overlays 20-pixel gradients at the top and bottom of the viewport, darker toward each
        // edge.
        graphics.m_280024_(0, viewportTop, f_96543_, viewportTop + 20, 0x99000000, 0x00000000);
        graphics.m_280024_(0, viewportTop + viewportHeight - 20, f_96543_, viewportTop + viewportHeight, 0x00000000, 0x99000000);
        renderScrollbar(graphics);
    }

    private void renderCatalogueIcon(GuiGraphics graphics, int catalogueIndex, int x, int y) {
        // With flashTicks at 7 the shade is 255 - 105 = 150 (about 0.59 brightness), rising by 15
        // each tick until it is back at 255.
        int shade = catalogueIndex == flashedIndex && flashTicks > 0 ? 255 - flashTicks * 15 : 255;
        float color = shade / 255.0F;
        RenderSystem.setShaderColor(color, color, color, 1.0F);
        renderAtlasIcon(graphics, Pocket061CreativeCatalogue.atlasIndex(catalogueIndex), x, y);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    // Indices below 128 are 48px block renders in rows of ten; the rest are 16px item tiles from row 27 on.
    private static void renderAtlasIcon(GuiGraphics graphics, int atlasIndex, int x, int y) {
        // A negative atlas index draws nothing.
        if (atlasIndex < 0) {
            return;
        }
        if (atlasIndex < 128) {
            // Example: atlas index 37 reads the 48-pixel cell at (336, 144) and draws it scaled to
            // 16 pixels.
            int sourceX = (atlasIndex % 10) * 48;
            int sourceY = (atlasIndex / 10) * 48;
            blit(graphics, GUI_BLOCKS, x, y, 16, 16, sourceX, sourceY, 48, 48, 512, 512);
            return;
        }
        int flatIndex = atlasIndex - 128;
        // Example: atlas index 168 gives flatIndex 40, so column 8 and row 27 + 1, reading source
        // (128, 448); each tile row holds 32 tiles.
        int sourceX = (flatIndex & 31) * 16;
        int sourceY = (27 + (flatIndex >> 5)) * 16;
        blit(graphics, GUI_BLOCKS, x, y, 16, 16, sourceX, sourceY, 16, 16, 512, 512);
    }

    private void renderScrollbar(GuiGraphics graphics) {
        // Nothing is drawn when the content fits the viewport or the bar has fully faded.
        if (maxScrollPixels() <= 0 || scrollbarAlpha <= 0.0F) {
            return;
        }
        int alpha = Mth.m_14045_(Math.round(255.0F * scrollbarAlpha), 0, 255);
        // The faded alpha goes into the top byte of an otherwise fixed grey color.
        graphics.m_280509_(scrollbarX(), scrollbarThumbY(), scrollbarX() + SCROLLBAR_WIDTH, scrollbarThumbY() + scrollbarThumbHeight(), (alpha << 24) | 0x00AAAAAA);
    }

    private void renderItemFrame(GuiGraphics graphics) {
        // The frame extends 6 pixels beyond the viewport on top and bottom and is stretched across
        // the full width from a 215 by 128 source.
        int frameTop = viewportTop - 6;
        int frameHeight = viewportHeight + 12;
        blit(graphics, ITEM_FRAME, 0, frameTop, f_96543_, frameHeight, 0, 0, 215, 128, 256, 128);
    }

    private void renderHotbar(GuiGraphics graphics) {
        Pe061Ui.drawHotbar(graphics, f_96541_, true);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the primary button is handled here; any other button goes to the superclass.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Hit tests run in priority order: close button, scrollbar strip, hotbar, then grid, so a
        // click on the scrollbar strip over the rightmost column scrolls instead of selecting.
        if (contains(mouseX, mouseY, closeButtonX(), 0, 19, 19)) {
            m_7379_();
            return true;
        }
        // The strip is widened by 2 pixels on each side of the 3-pixel bar and only grabs clicks
        // when there is something to scroll.
        if (contains(mouseX, mouseY, scrollbarX() - 2, viewportTop, SCROLLBAR_WIDTH + 4, viewportHeight) && maxScrollPixels() > 0) {
            draggingScrollbar = true;
            scrollbarAlpha = 1.0F;
            updateScrollFromMouse(mouseY);
            return true;
        }
        int hotbarSlot = hotbarSlotAt(mouseX, mouseY);
        if (hotbarSlot >= 0) {
            selectHotbarSlot(hotbarSlot);
            return true;
        }
        int catalogueIndex = catalogueIndexAt(mouseX, mouseY);
        // A valid cell sends the selection and restarts the 7-tick flash on that cell.
        if (catalogueIndex >= 0) {
            sendSelection(catalogueIndex);
            flashedIndex = catalogueIndex;
            flashTicks = 7;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends a drag.
        draggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags only move the scroll while a left-button drag began on the scrollbar.
        if (draggingScrollbar && button == 0) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0.0) {
            // Each wheel notch moves exactly one cell height, up for positive delta, clamped to
            // the scroll range.
            scrollPixels = Mth.m_14045_(scrollPixels - (delta > 0.0 ? itemSize : -itemSize), 0, maxScrollPixels());
            scrollbarAlpha = 1.0F;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A key matching the mapping in f_92092_ closes the screen, checked before the digit keys.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        // Digit keys 1 through 9 map to hotbar slots 0 through 8.
        if (keyCode >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && keyCode <= org.lwjgl.glfw.GLFW.GLFW_KEY_9) {
            selectHotbarSlot(keyCode - org.lwjgl.glfw.GLFW.GLFW_KEY_1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void sendSelection(int catalogueIndex) {
        // Sends nothing for an out-of-range index, without a player, or when the server cannot
        // receive the channel.
        if (!Pocket061CreativeCatalogue.isValidIndex(catalogueIndex)
                || f_96541_ == null
                || f_96541_.f_91074_ == null
                || !NetworkManager.canServerReceive(DreamshiftNetwork.POCKET_HORIZON_SELECT_ITEM)) {
            return;
        }
        // The hotbar slot is read from f_35977_ and clamped to 0..8 so it fits the single byte
        // written below.
        int hotbarSlot = Mth.m_14045_(f_96541_.f_91074_.m_150109_().f_35977_, 0, 8);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The receiver must read the catalogue index first and the slot byte second, matching this
        // write order.
        buf.m_130130_(catalogueIndex);
        buf.writeByte(hotbarSlot);
        NetworkManager.sendToServer(DreamshiftNetwork.POCKET_HORIZON_SELECT_ITEM, buf);
    }

    private void selectHotbarSlot(int slot) {
        // Rejects slots outside 0..8 and does nothing without a player.
        if (f_96541_ == null || f_96541_.f_91074_ == null || slot < 0 || slot >= HOTBAR_SLOTS) {
            return;
        }
        // Updates the local slot first, then sends ServerboundSetCarriedItemPacket so the server
        // holds the same slot; without a connection only the local value changes.
        f_96541_.f_91074_.m_150109_().f_35977_ = slot;
        if (f_96541_.m_91403_() != null) {
            f_96541_.m_91403_().m_104955_(new ServerboundSetCarriedItemPacket(slot));
        }
    }

    private int catalogueIndexAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY, viewportLeft, viewportTop, viewportWidth, viewportHeight)) {
            return -1;
        }
        // The row adds scrollPixels before dividing: with viewportTop 30, a click at y 40 and
        // scrollPixels 70, row = (10 + 70) / 32 = 2.
        int column = (int) (mouseX - viewportLeft) / itemSize;
        int row = (((int) mouseY - viewportTop) + scrollPixels) / itemSize;
        int index = row * columns + column;
        // Clicks on the empty tail of a partly filled last row return -1 through isValidIndex.
        return Pocket061CreativeCatalogue.isValidIndex(index) ? index : -1;
    }

    private int hotbarSlotAt(double mouseX, double mouseY) {
        int left = hotbarLeft();
        // The hotbar hit area is a 180 by 22 strip on the bottom edge, starting at
        // Pe061Ui.hotbarLeft.
        int top = f_96544_ - HOTBAR_HEIGHT;
        if (!contains(mouseX, mouseY, left, top, HOTBAR_SLOTS * HOTBAR_SLOT_SIZE, HOTBAR_HEIGHT)) {
            return -1;
        }
        // Each slot is 20 pixels wide, so x offset 45 selects slot 2.
        return (int) (mouseX - left) / HOTBAR_SLOT_SIZE;
    }

    private void updateScrollFromMouse(double mouseY) {
        // Travel is the track height less a 6-pixel allowance and the thumb, floored at 1 to avoid
        // dividing by zero.
        int travel = Math.max(1, viewportHeight - 6 - scrollbarThumbHeight());
        // Subtracting half the thumb height keeps the thumb centred under the cursor; the ratio is
        // clamped to 0..1 before scaling to the scroll range.
        double position = Mth.m_14008_((mouseY - viewportTop - scrollbarThumbHeight() / 2.0) / travel, 0.0, 1.0);
        scrollPixels = Mth.m_14045_((int) Math.round(position * maxScrollPixels()), 0, maxScrollPixels());
    }

    private int totalRows() {
        // Ceiling division: 50 entries in 9 columns give 6 rows.
        return (Pocket061CreativeCatalogue.size() + columns - 1) / columns;
    }

    private int maxScrollPixels() {
        // Zero when every row fits, which disables both wheel and scrollbar scrolling.
        return Math.max(0, totalRows() * itemSize - viewportHeight);
    }

    private int scrollbarThumbHeight() {
        int contentHeight = Math.max(viewportHeight, totalRows() * itemSize);
        // Example: viewportHeight 184 and 20 rows of 32 give 184 / 640 * 178 ≈ 51 pixels; short
        // thumbs are raised to MIN_SCROLLBAR_HEIGHT.
        return Math.max(MIN_SCROLLBAR_HEIGHT, Math.round((float) viewportHeight / contentHeight * (viewportHeight - 6)));
    }

    private int scrollbarThumbY() {
        int maxScroll = maxScrollPixels();
        // Returning early avoids dividing by a zero scroll range.
        if (maxScroll == 0) {
            return viewportTop;
        }
        int travel = viewportHeight - 6 - scrollbarThumbHeight();
        // Continuing the example, maxScroll 456 and travel 127 put the thumb 64 pixels down when
        // scrollPixels is 228.
        return viewportTop + Math.round((float) scrollPixels / maxScroll * travel);
    }

    private int scrollbarX() {
        return viewportLeft + viewportWidth - SCROLLBAR_WIDTH;
    }

    private int closeButtonX() {
        return f_96543_ - 19;
    }

    private int hotbarLeft() {
        return Pe061Ui.hotbarLeft(f_96543_);
    }

    private static ResourceLocation peTexture(String file) {
        return Dreamshift.id("textures/gui/pocket_horizon/pe061/" + file);
    }

    private static void blit(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                             int sourceX, int sourceY, int sourceWidth, int sourceHeight,
                             int textureWidth, int textureHeight) {
        // Zero or negative sizes are skipped, for example the header's middle piece when f_96543_
        // - 3 drops to zero or below.
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.m_280411_(texture, x, y, width, height, sourceX, sourceY,
                sourceWidth, sourceHeight, textureWidth, textureHeight);
    }

    private static boolean contains(double mouseX, double mouseY, int x, int y, int areaWidth, int areaHeight) {
        // Bounds are half-open, so a point on the right or bottom edge is outside the area.
        return mouseX >= x && mouseX < x + areaWidth && mouseY >= y && mouseY < y + areaHeight;
    }

    /**
     * Draws text from an 8-pixel bitmap font laid out as 16 glyphs per row on a 128 by 128 sheet,
     * with per-character advances narrower than the glyph cell.
     */
    private static final class Pe061Font {
        private static void drawShadow(GuiGraphics graphics, String text, int x, int y, int color) {
            draw(graphics, text, x + 1, y + 1, darken(color));
            draw(graphics, text, x, y, color);
        }

        private static void draw(GuiGraphics graphics, String text, int x, int y, int color) {
            float red = ((color >> 16) & 0xFF) / 255.0F;
            float green = ((color >> 8) & 0xFF) / 255.0F;
            float blue = (color & 0xFF) / 255.0F;
            // A color with zero alpha is drawn fully opaque, so callers may pass plain RGB values.
            float alpha = (color >>> 24) / 255.0F;
            RenderSystem.setShaderColor(red, green, blue, alpha == 0.0F ? 1.0F : alpha);
            int drawX = x;
            for (int index = 0; index < text.length(); index++) {
                char character = text.charAt(index);
                // Only the low byte of each character picks a glyph; 'A' (65) reads the cell at
                // (8, 32).
                int code = character & 0xFF;
                int sourceX = (code & 15) * 8;
                int sourceY = (code >> 4) * 8;
                PocketHorizonInventoryScreen.blit(graphics, FONT, drawX, y, 8, 8, sourceX, sourceY, 8, 8, 128, 128);
                drawX += glyphWidth(character);
            }
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        /**
         * Sums the same advances draw uses, so centring with this width matches the drawn text.
         */
        private static int width(String text) {
            int width = 0;
            for (int index = 0; index < text.length(); index++) {
                width += glyphWidth(text.charAt(index));
            }
            return width;
        }

        private static int glyphWidth(char character) {
            return switch (character) {
                case ' ' -> 4;
                case 'l' -> 3;
                case 't' -> 4;
                case 'k' -> 5;
                default -> 6;
            };
        }

        private static int darken(int color) {
            // Masking the low two bits of each channel before shifting keeps bits from spilling
            // into the neighbour channel; 0xFFE0E0E0 becomes 0xFF383838 with alpha kept.
            return (color & 0xFF000000) | ((color & 0x00FCFCFC) >> 2);
        }
    }
}
