/*
 * Draws a custom HUD with every drawing call placed between Pe061Ui.begin and Pe061Ui.end. It
 * skips everything when the player field is null or the options flag is set. Otherwise it draws,
 * in order, a crosshair, heart and armor rows plus an air row (only when the m_7500_ check is
 * false), the hotbar, a fading item name, a return tooltip and recent chat lines. Two static
 * fields keep the selected-item state from one call to the next.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import dev.dorrario.dreamshift.mixin.client.ChatComponentAccessor;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PocketHorizonHudRenderer {
	/**
	 * A copy of the last seen stack, so later calls compare against a snapshot. selectedNameTicks
	 * counts down from it.
	 */
	private static ItemStack lastSelected = ItemStack.f_41583_;
	private static int selectedNameTicks;

	private PocketHorizonHudRenderer() {}

	public static void render(GuiGraphics graphics, Minecraft minecraft, ChatComponent chat, int ticks) {
		if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) return;
		Pe061Ui.begin();
		renderCrosshair(graphics);
		if (!minecraft.f_91074_.m_7500_()) renderVitals(graphics, minecraft.f_91074_, ticks);
		Pe061Ui.drawHotbar(graphics, minecraft, true);
		renderSelectedName(graphics, minecraft.f_91074_);
		PocketHorizonReactorClient.renderReturnTooltip(graphics, minecraft);
		renderChat(graphics, chat, ticks, minecraft.f_91080_ instanceof ChatScreen);
		Pe061Ui.end();
	}

	private static void renderCrosshair(GuiGraphics graphics) {
		int x = graphics.m_280182_() / 2 - 8;
		int y = graphics.m_280206_() / 2 - 8;
		Pe061Ui.blit(graphics, Pe061Ui.ICONS, x, y, 16, 16, 0, 0, 16, 16, 256, 256);
	}

	private static void renderVitals(GuiGraphics graphics, Player player, int ticks) {
		int health = Mth.m_14167_(player.m_21223_());
		int maxHearts = Mth.m_14167_(player.m_21233_()) / 2;
		int armor = player.m_21230_();
		// Blinks only while the counter is at least 10, alternating every three ticks. For
		// example, 12/3=4 is even, so no blink, while 15/3=5 is odd, so it blinks.
		boolean blink = player.f_19802_ >= 10 && player.f_19802_ / 3 % 2 == 1;
		for (int index = 0; index < maxHearts; index++) {
			// Each icon stands for two points and is tested at its odd point. With health 5, icons
			// 0 and 1 (points 1 and 3) draw full, and icon 2 (point 5) draws the half sprite.
			int points = index * 2 + 1;
			int y = 2;
			// Hearts jitter when health is low
			if (health <= 4) y += (ticks * 312_871 + index * 31 & 1) == 0 ? -1 : 0;
			int x = 2 + index * 8;
			Pe061Ui.blit(graphics, Pe061Ui.ICONS, x, y, 9, 9, 16 + (blink ? 9 : 0), 0, 9, 9, 256, 256);
			if (points < health) Pe061Ui.blit(graphics, Pe061Ui.ICONS, x, y, 9, 9, 52, 0, 9, 9, 256, 256);
			else if (points == health) Pe061Ui.blit(graphics, Pe061Ui.ICONS, x, y, 9, 9, 61, 0, 9, 9, 256, 256);

			if (armor > 0) {
				int armorX = 86 + index * 8;
				// Uses the same full, half or empty choice as the hearts, but drawn in a second
				// row at x 86.
				int sourceX = points < armor ? 50 : points == armor ? 68 : 16;
				Pe061Ui.blit(graphics, Pe061Ui.ICONS, armorX, 2, 9, 9, sourceX, 9, 9, 9, 256, 256);
			}
		}

		if (player.m_204029_(FluidTags.f_13131_)) {
			// Full bubbles are computed from the value minus 2. The gap up to the unreduced figure
			// gives the trailing icons drawn with the second sprite.
			int full = Mth.m_14167_((player.m_20146_() - 2) * 10.0F / player.m_6062_());
			int partial = Mth.m_14167_(player.m_20146_() * 10.0F / player.m_6062_()) - full;
			for (int index = 0; index < full + partial; index++) {
				Pe061Ui.blit(graphics, Pe061Ui.ICONS, 2 + index * 8, 12, 9, 9, index < full ? 16 : 25, 18, 9, 9, 256, 256);
			}
		}
	}

	private static void renderSelectedName(GuiGraphics graphics, Player player) {
		ItemStack selected = player.m_150109_().m_36056_();
		// A different stack restarts a 20-call countdown. An equal one only counts down, once per
		// render call.
		if (!ItemStack.m_150942_(selected, lastSelected)) {
			lastSelected = selected.m_41777_();
			selectedNameTicks = 20;
		} else if (selectedNameTicks > 0) {
			--selectedNameTicks;
		}
		if (selected.m_41619_() || selectedNameTicks <= 0) return;
		String name = selected.m_41786_().getString();
		// Fades over the last four calls: 4*51=204 down to 51. Zero ticks already returned above.
		int alpha = selectedNameTicks < 5 ? selectedNameTicks * 51 : 255;
		int y = graphics.m_280206_() - 22 - 22;
		Pe061Ui.drawCenteredShadow(graphics, name, graphics.m_280182_() / 2, y, alpha << 24 | 0xFF_FF_FF);
	}

	private static void renderChat(GuiGraphics graphics, ChatComponent chat, int ticks, boolean focused) {
		List<GuiMessage> messages = ((ChatComponentAccessor) chat).dreamshift$getAllMessages();
		// The chat screen shows up to 20 lines, otherwise 10. Index 0 sits lowest, and each later
		// entry is 9 pixels higher.
		int max = Math.min(focused ? 20 : 10, messages.size());
		int baseY = graphics.m_280206_() - 48;
		for (int index = 0; index < max; index++) {
			GuiMessage message = messages.get(index);
			int age = ticks - message.f_90786_();
			if (!focused && age >= 200) continue;
			// Unfocused lines fade over the final 20 ticks of a 200-tick life. For example, age
			// 190 gives 0.5, and the alpha becomes round(255*0.25)=64.
			float remaining = focused ? 1.0F : Mth.m_14036_((200 - age) / 20.0F, 0.0F, 1.0F);
			int alpha = focused ? 255 : Math.round(255.0F * remaining * remaining);
			if (alpha <= 0) continue;
			String text = Objects.toString(message.f_240363_().getString(), "");
			int y = baseY - index * 9;
			// The backing strip uses half the text alpha and spans the full screen width.
			graphics.m_280509_(2, y - 1, graphics.m_280182_(), y + 8, alpha / 2 << 24);
			Pe061Ui.drawShadow(graphics, text, 2, y, alpha << 24 | 0xFF_FF_FF);
		}
	}
}
