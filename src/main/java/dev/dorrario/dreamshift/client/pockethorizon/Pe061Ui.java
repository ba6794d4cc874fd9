/*
 * Draws Pocket Edition-style menu and HUD pieces (headers, panels, buttons, slots, hotbar, atlas
 * icons and bitmap text) out of the mod's textures. Every texture draw goes through blit, which
 * skips sizes that are zero or negative and scales the source region to the target. Text goes
 * through draw, which tints an 8x8 bitmap font with the shader colour and advances by per-glyph
 * widths. Those widths are measured once from the font image and cached. Callers wrap a frame in
 * begin and end so blending is on and the tint starts and finishes white. drawHotbar and
 * hotbarCellAt share hotbarLeft and the hotbar constants, so clicks land on the cells that are
 * drawn.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.pockethorizon.Pocket061CreativeCatalogue;
import dev.dorrario.dreamshift.pockethorizon.PocketHorizon;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Helpers for the Pocket Edition 0.6.1-style menu and HUD renderers. */
public final class Pe061Ui {
	public static final ResourceLocation GUI = texture("gui.png");
	public static final ResourceLocation TOUCH_GUI = texture("touchgui.png");
	public static final ResourceLocation ITEM_FRAME = texture("itemframe.png");
	public static final ResourceLocation SPRITESHEET = texture("spritesheet.png");
	public static final ResourceLocation GUI_BLOCKS = texture("gui_blocks.png");
	public static final ResourceLocation FONT = texture("default8.png");
	public static final ResourceLocation ICONS = texture("icons.png");
	public static final ResourceLocation BACKGROUND = texture("background.png");
	/**
	 * Unlike the other textures, this one lives outside the gui texture folder, so its id is built
	 * directly instead of through texture.
	 */
	public static final ResourceLocation ITEMS = Dreamshift.id("textures/pocket_horizon/pe061/source/items.png");
	public static final int HEADER_HEIGHT = 26;
	public static final int HOTBAR_SLOTS = 9;
	public static final int HOTBAR_SLOT_SIZE = 20;
	public static final int HOTBAR_HEIGHT = 22;
	/**
	 * Ten cells are drawn and hit-tested, but only the first HOTBAR_SLOTS hold items; cell index 9
	 * is the extra tenth cell.
	 */
	public static final int HOTBAR_TOTAL_CELLS = 10;
	/**
	 * Holds a 256-entry advance table that stays null until the first text measurement. It is
	 * volatile so that a read outside the lock sees the array only after loadFontWidths has fully
	 * filled it.
	 */
	private static volatile int[] fontWidths;

	private Pe061Ui() {
	}

	/** True while the client's current level is a Pocket Horizon dimension. */
	public static boolean active() {
		Minecraft client = Minecraft.m_91087_();
		return client.f_91073_ != null && PocketHorizon.isDimension(client.f_91073_.m_46472_());
	}

	/**
	 * Turns on standard alpha blending and resets the tint; pair each call with end.
	 */
	public static void begin() {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	public static void end() {
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
	}

	public static void drawHeader(GuiGraphics graphics, int width, String title, boolean close, boolean closeHovered) {
		drawHeader(graphics, 0, width, title, close, closeHovered);
	}

	public static void drawHeader(GuiGraphics graphics, int x, int width, String title, boolean close,
			boolean closeHovered) {
		// Left cap, stretched middle, right cap, then the bottom edge; a close button reserves 19px on the right.
		blit(graphics, TOUCH_GUI, x, 0, 2, 25, 150, 26, 2, 25, 256, 256);
		// The close button takes 19px. For example, width 200 with close gives a 178px middle from
		// x+2, and the right cap at x+179.
		int rightInset = close ? 19 : 0;
		// The Math.max calls keep very narrow headers from producing negative sizes; a zero size
		// is then skipped by blit.
		blit(graphics, TOUCH_GUI, x + 2, 0, Math.max(0, width - 3 - rightInset), 25, 153, 26, 8, 25, 256, 256);
		blit(graphics, TOUCH_GUI, x + Math.max(0, width - 2 - rightInset), 0, 2, 25, 162, 26, 2, 25, 256, 256);
		blit(graphics, TOUCH_GUI, x, 25, width - rightInset, 3, 153, 52, 8, 3, 256, 256);
		drawCenteredShadow(graphics, title, x + (width - rightInset) / 2, 9, 0xFFE0E0E0);
		if (close) {
			// On the 128x128 spritesheet, the hovered close icon sits at u=78 and the normal one
			// at u=60.
			int u = closeHovered ? 78 : 60;
			blit(graphics, SPRITESHEET, x + width - 19, 1, 18, 18, u, 0, 18, 18, 128, 128);
		}
	}

	public static void drawMenuBackground(GuiGraphics graphics, int width, int height) {
		graphics.m_280024_(0, 0, width, height, 0xC0101010, 0xD0101010);
	}

	/** Tiles the 16x16 background texture over the screen and darkens it. */
	public static void drawTiledBackground(GuiGraphics graphics, int width, int height) {
		for (int y = 0; y < height; y += 16) {
			for (int x = 0; x < width; x += 16) {
				// The last row and column are clipped with matching source sizes, so partial tiles
				// are cropped, not squeezed. For example, width 100 ends with a 4px tile at x=96.
				int drawWidth = Math.min(16, width - x);
				int drawHeight = Math.min(16, height - y);
				blit(graphics, BACKGROUND, x, y, drawWidth, drawHeight, 0, 0, drawWidth, drawHeight, 16, 16);
			}
		}
		graphics.m_280509_(0, 0, width, height, 0x50000000);
	}

	public static void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		// Three nested fills, inset by 0, 2 and 4px, give a border, a dark groove and the face.
		graphics.m_280509_(x, y, x + width, y + height, 0xFF4B4248);
		graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, 0xFF312D2F);
		graphics.m_280509_(x + 4, y + 4, x + width - 4, y + height - 4, 0xFF3A3839);
	}

	public static void drawClassicButton(GuiGraphics graphics, int x, int y, int width, int height, String label,
			boolean pressed, boolean active) {
		// The state picks one of three 20px rows starting at v=46: inactive at 46, normal at 66,
		// pressed at 86.
		int state = !active ? 0 : pressed ? 2 : 1;
		// The left half is taken from the start of the 200px source and the right half from its
		// end, so both edges of the art appear. For example, width 150 uses u 0..75 and u
		// 125..200.
		int half = width / 2;
		blit(graphics, GUI, x, y, half, height, 0, 46 + state * 20, half, 20, 256, 256);
		blit(graphics, GUI, x + half, y, width - half, height, 200 - (width - half), 46 + state * 20, width - half,
				20, 256, 256);
		drawCenteredShadow(graphics, label, x + width / 2, y + (height - 8) / 2,
				active ? (pressed ? 0xFFFFFFA0 : 0xFFE0E0E0) : 0xFFA0A0A0);
	}

	public static void drawNinePatch(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width,
			int height, int sourceX, int sourceY, int sourceWidth, int sourceHeight, int borderX, int borderY,
			int textureWidth, int textureHeight) {
		// The corners keep the border size and the middle stretches. A target smaller than two
		// borders gets a zero middle, which blit skips. For example, a 20x20 source with border 4
		// drawn at 50x30 gives columns 4, 42 and 4 taken from source widths 4, 12 and 4.
		int middleWidth = Math.max(0, width - borderX * 2);
		int middleHeight = Math.max(0, height - borderY * 2);
		int sourceMiddleWidth = sourceWidth - borderX * 2;
		int sourceMiddleHeight = sourceHeight - borderY * 2;
		int[] dw = {borderX, middleWidth, borderX};
		int[] dh = {borderY, middleHeight, borderY};
		int[] sw = {borderX, sourceMiddleWidth, borderX};
		int[] sh = {borderY, sourceMiddleHeight, borderY};
		int dy = y;
		int sy = sourceY;
		// Target and source offsets advance together, so each of the nine cells maps to its own
		// source cell.
		for (int row = 0; row < 3; row++) {
			int dx = x;
			int sx = sourceX;
			for (int column = 0; column < 3; column++) {
				blit(graphics, texture, dx, dy, dw[column], dh[row], sx, sy, sw[column], sh[row],
						textureWidth, textureHeight);
				dx += dw[column];
				sx += sw[column];
			}
			dy += dh[row];
			sy += sh[row];
		}
	}

	public static void drawButton(GuiGraphics graphics, int x, int y, int width, int height, String label,
			boolean pressed, boolean active) {
		// Inactive buttons are drawn at half brightness through the tint. The tint is reset before
		// the label so the label keeps its own colour.
		RenderSystem.setShaderColor(active ? 1.0F : 0.5F, active ? 1.0F : 0.5F, active ? 1.0F : 0.5F, 1.0F);
		// The pressed frame is the 66x26 region at u=66, scaled to the button size.
		blit(graphics, TOUCH_GUI, x, y, width, height, pressed ? 66 : 0, 0, 66, 26, 256, 256);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		int color = !active ? 0xFFA0A0A0 : pressed ? 0xFFFFFFA0 : 0xFFE0E0E0;
		drawCenteredShadow(graphics, label, x + width / 2, y + (height - 8) / 2, color);
	}

	public static void drawSlot(GuiGraphics graphics, int x, int y, int size, boolean selected) {
		blit(graphics, GUI, x, y, size, size, 200, 46, 16, 16, 256, 256);
		if (selected) {
			// The selection frame extends 2px beyond the slot on every side.
			blit(graphics, GUI, x - 2, y - 2, size + 4, size + 4, 0, 22, 24, 22, 256, 256);
		}
	}

	/**
	 * Draws one 16x16 icon from the gui_blocks atlas. Indices below 128 are
	 * 48px block renders, ten per row; later indices are 16px item cells,
	 * 32 per row starting at cell row 27.
	 */
	public static void renderAtlasIcon(GuiGraphics graphics, int atlasIndex, int x, int y) {
		if (atlasIndex < 0) {
			return;
		}
		// For example, index 23 gives u=144 and v=96, a 48px cell shrunk to 16px. Index 130 gives
		// flat index 2, so u=32 and v=432.
		if (atlasIndex < 128) {
			int u = (atlasIndex % 10) * 48;
			int v = (atlasIndex / 10) * 48;
			blit(graphics, GUI_BLOCKS, x, y, 16, 16, u, v, 48, 48, 512, 512);
			return;
		}
		int flatIndex = atlasIndex - 128;
		int u = (flatIndex % 32) * 16;
		int v = (27 + flatIndex / 32) * 16;
		blit(graphics, GUI_BLOCKS, x, y, 16, 16, u, v, 16, 16, 512, 512);
	}

	/** Uses the atlas icon when the catalogue maps the stack, otherwise Minecraft's item renderer. */
	public static void renderItem(GuiGraphics graphics, ItemStack stack, int x, int y) {
		if (stack.m_41619_()) {
			return;
		}
		// A negative index means the catalogue has no icon for the stack.
		int atlasIndex = Pocket061CreativeCatalogue.atlasIndex(stack);
		if (atlasIndex >= 0) {
			renderAtlasIcon(graphics, atlasIndex, x, y);
		} else {
			graphics.m_280480_(stack, x, y);
		}
	}

	/**
	 * Draws the gui.png hotbar centred at the bottom of the screen with ten
	 * 20px cells; the selection box is offset by (-1, -1). When
	 * {@code counts} is set and the player is not in creative mode, item
	 * counts are drawn as well.
	 */
	public static void drawHotbar(GuiGraphics graphics, Minecraft minecraft, boolean counts) {
		if (minecraft.f_91074_ == null) {
			return;
		}
		// hotbarLeft puts the 202px strip (ten 20px cells plus a 2px cap) about centred.
		int left = hotbarLeft(graphics.m_280182_());
		int top = graphics.m_280206_() - HOTBAR_HEIGHT;
		// 180px of the hotbar strip, its last cell repeated as a tenth cell, then the 2px end cap.
		blit(graphics, GUI, left, top, 180, HOTBAR_HEIGHT, 0, 0, 180, HOTBAR_HEIGHT, 256, 256);
		blit(graphics, GUI, left + 180, top, 20, HOTBAR_HEIGHT, 160, 0, 20, HOTBAR_HEIGHT, 256, 256);
		blit(graphics, GUI, left + 200, top, 2, HOTBAR_HEIGHT, 180, 0, 2, HOTBAR_HEIGHT, 256, 256);
		// The selected slot is clamped to 0..8, so the frame is never drawn past the ninth item
		// cell.
		int selected = Mth.m_14045_(minecraft.f_91074_.m_150109_().f_35977_, 0, HOTBAR_SLOTS - 1);
		blit(graphics, GUI, left - 1 + selected * HOTBAR_SLOT_SIZE, top - 1, 24, HOTBAR_HEIGHT, 0, HOTBAR_HEIGHT, 24, HOTBAR_HEIGHT, 256, 256);
		for (int index = 0; index < HOTBAR_SLOTS; index++) {
			ItemStack stack = minecraft.f_91074_.m_150109_().m_8020_(index);
			// Items sit 3px inside each cell and 19px above the screen bottom, which is 3px below
			// the hotbar top.
			int itemX = left + 3 + index * HOTBAR_SLOT_SIZE;
			int itemY = graphics.m_280206_() - 19;
			renderItem(graphics, stack, itemX, itemY);
			if (counts && !minecraft.f_91074_.m_7500_()) {
				drawItemCount(graphics, stack, itemX + 16, itemY + 16);
			}
		}
		// Icon drawn inside the tenth cell.
		blit(graphics, GUI, left + 180 + 4, top + 9, 14, 4, 242, 252, 14, 4, 256, 256);
	}

	public static int hotbarLeft(int width) {
		return width / 2 - 100;
	}

	/**
	 * Returns 0..9 for the cell under the mouse, or -1 outside the strip. For example, screen
	 * width 320 gives left 60, and mouseX 105 gives (105-60)/20 = 2.
	 */
	public static int hotbarCellAt(double mouseX, double mouseY, int width, int height) {
		int left = hotbarLeft(width);
		int top = height - HOTBAR_HEIGHT;
		if (!contains(mouseX, mouseY, left, top, HOTBAR_TOTAL_CELLS * HOTBAR_SLOT_SIZE, HOTBAR_HEIGHT)) {
			return -1;
		}
		return (int) (mouseX - left) / HOTBAR_SLOT_SIZE;
	}

	/** Shadowed text centred on {@code centerX}. */
	public static void drawCenteredShadow(GuiGraphics graphics, String text, int centerX, int y, int color) {
		// The width includes each glyph's trailing spacing, so centring counts that spacing too.
		drawShadow(graphics, text, centerX - width(text) / 2, y, color);
	}

	/** Text with a darkened copy one pixel down and right as its shadow. */
	public static void drawShadow(GuiGraphics graphics, String text, int x, int y, int color) {
		// The shadow is drawn first so the main text lands on top.
		draw(graphics, text, x + 1, y + 1, darken(color));
		draw(graphics, text, x, y, color);
	}

	/** Half-scale shadowed text at unscaled coordinates. */
	public static void drawSmallShadow(GuiGraphics graphics, String text, int x, int y, int color) {
		// Push the pose, halve the scale, and double the coordinates so the text lands at (x, y)
		// on screen. Popping the pose restores the caller's scale.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
		drawShadow(graphics, text, x * 2, y * 2, color);
		graphics.m_280168_().m_85849_();
	}

	/** Half-scale inactive text at unscaled coordinates. */
	public static void drawSmallInactive(GuiGraphics graphics, String text, int x, int y) {
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_85841_(0.5F, 0.5F, 1.0F);
		drawInactive(graphics, text, x * 2, y * 2);
		graphics.m_280168_().m_85849_();
	}

	public static int smallWidth(String text) {
		// Rounds half the full width up. For example, width 11 gives 6.
		return (width(text) + 1) / 2;
	}

	/** Stack count anchored at the bottom-right corner, capped at "99+". */
	public static void drawItemCount(GuiGraphics graphics, ItemStack stack, int right, int bottom) {
		// Counts of one or less show nothing.
		if (stack.m_41619_() || stack.m_41613_() <= 1) {
			return;
		}
		String count = stack.m_41613_() > 99 ? "99+" : Integer.toString(stack.m_41613_());
		// The count is right-aligned to the corner. Half-scale glyphs are 4px tall, so bottom-4
		// rests the text on the bottom edge.
		drawSmallShadow(graphics, count, right - smallWidth(count), bottom - 4, 0xFFCCCCCC);
	}

	/** Inactive text: a light pass offset by one pixel beneath a darker one. */
	public static void drawInactive(GuiGraphics graphics, String text, int x, int y) {
		draw(graphics, text, x + 1, y + 1, 0xC0AAAAAA);
		draw(graphics, text, x, y, 0xC0635558);
	}

	/** Draws text with the bundled 8x8 bitmap font, tinted by {@code color}. */
	public static void draw(GuiGraphics graphics, String text, int x, int y, int color) {
		// Splits ARGB into channels. An alpha of zero is treated as opaque, so plain 0xRRGGBB
		// colours still show.
		float red = ((color >> 16) & 255) / 255.0F;
		float green = ((color >> 8) & 255) / 255.0F;
		float blue = (color & 255) / 255.0F;
		float alpha = (color >>> 24) / 255.0F;
		RenderSystem.setShaderColor(red, green, blue, alpha == 0.0F ? 1.0F : alpha);
		int drawX = x;
		for (int index = 0; index < text.length(); index++) {
			char character = text.charAt(index);
			// Only the low byte of each char picks a glyph, so chars above 255 wrap into the
			// 256-cell sheet. For example, 'A' (65) is column 1, row 4, at source (8, 32).
			int glyph = character & 0xFF;
			// The font sheet is a 16x16 grid of 8px glyph cells.
			int sourceX = (glyph & 15) * 8;
			int sourceY = (glyph >> 4) * 8;
			blit(graphics, FONT, drawX, y, 8, 8, sourceX, sourceY, 8, 8, 128, 128);
			// The pen advances by the measured width, not by the 8px cell.
			drawX += glyphWidth(character);
		}
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	public static int width(String text) {
		int result = 0;
		for (int index = 0; index < text.length(); index++) {
			// Sums the same advances that draw moves by, so the measured width matches the drawn
			// extent.
			result += glyphWidth(text.charAt(index));
		}
		return result;
	}

	public static boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
		// The test is half-open: the right and bottom edges are outside.
		return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	/**
	 * Draws the source region scaled to the target size; empty or negative
	 * target sizes draw nothing.
	 */
	public static void blit(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
			int sourceX, int sourceY, int sourceWidth, int sourceHeight, int textureWidth, int textureHeight) {
		if (width <= 0 || height <= 0) {
			return;
		}
		graphics.m_280411_(texture, x, y, width, height, sourceX, sourceY, sourceWidth, sourceHeight,
				textureWidth, textureHeight);
	}

	/** Glyph width: last non-transparent column plus 2 spacing. */
	static int glyphWidth(char character) {
		// The first call loads and measures the font image through the resource manager.
		return loadFontWidths()[character & 0xFF];
	}

	private static int[] loadFontWidths() {
		// The fast path reads the volatile field once. The check inside the lock lets only one
		// thread measure.
		int[] cached = fontWidths;
		if (cached != null) {
			return cached;
		}
		synchronized (Pe061Ui.class) {
			if (fontWidths != null) {
				return fontWidths;
			}
			int[] measured = new int[256];
			// Every glyph falls back to 6 if the font resource is missing or fails to read.
			Arrays.fill(measured, 6);
			try {
				Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(FONT);
				if (resource.isPresent()) {
					try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
						for (int code = 0; code < measured.length; code++) {
							int cellX = (code & 15) * 8;
							int cellY = (code >> 4) * 8;
							// Scans left from column 7 past fully transparent columns. The width
							// is the last inked column plus 2, so ink ending at column 4 gives 6,
							// and an empty cell gives 1.
							int right = 7;
							while (right >= 0 && emptyFontColumn(image, cellX + right, cellY)) {
								right--;
							}
							measured[code] = right + 2;
						}
					}
				}
			} catch (IOException ignored) {
			}
			// The space glyph's cell is empty and would measure 1, so it is forced to 4.
			measured[32] = 4;
			// The table is published only after every entry is set.
			fontWidths = measured;
			return measured;
		}
	}

	private static boolean emptyFontColumn(NativeImage image, int x, int y) {
		for (int row = 0; row < 8; row++) {
			// A pixel counts as ink when its top byte, the alpha, is non-zero.
			if (((image.m_84985_(x, y + row) >>> 24) & 255) > 0) {
				return false;
			}
		}
		return true;
	}

	private static int darken(int color) {
		// Keeps alpha and quarters each colour channel. The 0xFC masks stop the shift from
		// carrying bits into the next channel. For example, 0xFFE0E0E0 becomes 0xFF383838.
		return (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
	}

	private static ResourceLocation texture(String file) {
		return Dreamshift.id("textures/gui/pocket_horizon/pe061/" + file);
	}
}
