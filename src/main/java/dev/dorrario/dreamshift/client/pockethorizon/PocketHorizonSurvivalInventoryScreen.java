/*
 * Shows the 27 main-inventory slots that follow the hotbar as a scrollable grid of 32-pixel cells,
 * with Craft and Armor tabs on the left, a 19-pixel close box at the top right and the hotbar
 * below. The layout override fills the shared layout fields, and rendering, hit-testing and
 * scrolling all read them, so it must run before any of those. Clicking a cell sends a SWAP click
 * that exchanges that slot with the selected hotbar slot. Clicking a hotbar cell selects it
 * locally and tells the server.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PocketHorizonSurvivalInventoryScreen extends PocketHorizonScreen {
    private static final int TAB_WIDTH = 48;
    private static final int ITEM_SIZE = 32;
    /**
     * Cell n maps to inventory index BACKPACK_START + n, so cells 0 to 26 are inventory slots 9 to
     * 35.
     */
    private static final int BACKPACK_START = 9;
    private static final int ITEM_COUNT = 27;

    private final InventoryMenu menu;
    private final Inventory inventory;
    private int columns;
    private int gridLeft;
    private int gridTop;
    private int gridRows;
    private int paneHeight;
    /**
     * First visible row; the layout method and the scroll handler keep it within 0 to
     * maxScrollRows().
     */
    private int scrollRow;
    /**
     * Inventory index highlighted while the left button is held, or -1; set on a successful press
     * and cleared on any release.
     */
    private int pressedInventoryIndex = -1;

    public PocketHorizonSurvivalInventoryScreen(InventoryMenu menu, Inventory inventory) {
        super(Component.m_237113_("Select blocks"));
        this.menu = menu;
        this.inventory = inventory;
    }

    @Override
    protected void m_7856_() {
        // Width 300 gives (300 - 24) / 32 = 8 columns, clamped to 7..9, and gridLeft = (300 - 256)
        // / 2 = 22 centres the grid.
        columns = Mth.m_14045_((f_96543_ - 24) / ITEM_SIZE, 7, 9);
        gridLeft = (f_96543_ - columns * ITEM_SIZE) / 2;
        gridTop = 30;
        // Leaves 26 pixels at the bottom for the hotbar; with height 200 the pane is 174 - 30 =
        // 144 high, giving 4 whole rows, and never less than one cell.
        int bottom = f_96544_ - 22 - 4;
        paneHeight = Math.max(ITEM_SIZE, bottom - gridTop);
        gridRows = Math.max(1, paneHeight / ITEM_SIZE);
        // Re-clamped because a resize can shrink maxScrollRows() below the current row.
        scrollRow = Mth.m_14045_(scrollRow, 0, maxScrollRows());
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Hands this screen over to PocketHorizonInventoryScreen on a tick when Pe061Ui is active
        // and the player check returns true.
        if (Pe061Ui.active() && f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_7500_()) {
            f_96541_.m_91152_(new PocketHorizonInventoryScreen());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        Pe061Ui.begin();
        Pe061Ui.drawHeader(graphics,
                96,
                f_96543_ - 96,
                "Select blocks", true,
                Pe061Ui.contains(mouseX, mouseY, f_96543_ - 19, 0, 19, 19));
        Pe061Ui.drawButton(graphics, 0, 0, TAB_WIDTH, 26,
                "Craft", Pe061Ui.contains(mouseX, mouseY, 0, 0, TAB_WIDTH, 26), true);
        Pe061Ui.drawButton(graphics, TAB_WIDTH, 0, TAB_WIDTH, 26,
                "Armor", Pe061Ui.contains(mouseX, mouseY, TAB_WIDTH, 0, TAB_WIDTH, 26), true);
        // Dark band reaching 5 pixels past the pane on each side, drawn before clipping so it is
        // not cut off.
        graphics.m_280509_(0, gridTop - 5, f_96543_, gridTop + paneHeight + 5, 0xFF333333);
        // Clips item drawing to the grid until the matching call after the loop, so a partial last
        // row cannot spill out.
        graphics.m_280588_(gridLeft, gridTop, gridLeft + columns * ITEM_SIZE, gridTop + paneHeight);
        int firstItem = scrollRow * columns;
        // With 8 columns, 4 rows and scrollRow 1, cells 8 to 26 are drawn; the min stops at
        // ITEM_COUNT rather than the grid capacity of 40.
        int lastItem = Math.min(ITEM_COUNT, firstItem + gridRows * columns);
        for (int itemIndex = firstItem; itemIndex < lastItem; itemIndex++) {
            int localIndex = itemIndex - firstItem;
            int x = gridLeft + (localIndex % columns) * ITEM_SIZE;
            int y = gridTop + (localIndex / columns) * ITEM_SIZE;
            Pe061Ui.drawSlot(graphics, x, y, ITEM_SIZE,
                    BACKPACK_START + itemIndex == pressedInventoryIndex
                            || Pe061Ui.contains(mouseX, mouseY, x, y, ITEM_SIZE, ITEM_SIZE));
            // Stacks come straight from the player inventory, not from the menu slots.
            ItemStack stack = inventory.m_8020_(BACKPACK_START + itemIndex);
            Pe061Ui.renderItem(graphics, stack, x + 8, y + 8);
            drawCount(graphics, stack, x + 5, y + 5);
        }
        graphics.m_280618_();
        int frameY = gridTop - 6;
        // The frame starts 6 pixels above the grid and is paneHeight + 12 tall, so it overlaps the
        // band on both sides.
        Pe061Ui.blit(graphics, Pe061Ui.ITEM_FRAME, 0, frameY, f_96543_, paneHeight + 12,
                0, 0, 215, 128,
                256, 128);
        if (maxScrollRows() > 0) {
            int trackHeight = gridRows * ITEM_SIZE;
            // With 8 columns and 2 visible rows: totalRows 4, maxScrollRows 2, track 64, thumb
            // max(12, 64 * 2 / 4) = 32, and at scrollRow 1 the thumb sits at gridTop + 32 * 1 / 2
            // = gridTop + 16.
            int thumbHeight = Math.max(12, trackHeight * gridRows / totalRows());
            int thumbY = gridTop + (trackHeight - thumbHeight) * scrollRow / maxScrollRows();
            graphics.m_280509_(gridLeft + columns * ITEM_SIZE - 3, thumbY,
                    gridLeft + columns * ITEM_SIZE, thumbY + thumbHeight, 0xFFAAAAAA);
        }
        Pe061Ui.drawHotbar(graphics, f_96541_, true);
        Pe061Ui.end();
    }

    private void drawCount(GuiGraphics graphics, ItemStack stack, int x, int y) {
        // Places the count 23 pixels right and 26 down from the cell corner.
        Pe061Ui.drawItemCount(graphics, stack, x + 18, y + 21);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here, and only while the client objects used below exist.
        if (button != 0 || f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91072_ == null) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // Checked before the tabs and grid, so the close box wins wherever they overlap.
        if (Pe061Ui.contains(mouseX, mouseY, f_96543_ - 19, 0, 19, 19)) {
            m_7379_();
            return true;
        }
        if (Pe061Ui.contains(mouseX, mouseY, 0, 0, TAB_WIDTH, 26)) {
            // Tabs replace this screen and pass the same menu and inventory along.
            f_96541_.m_91152_(new PocketHorizonCraftingScreen(menu, inventory, false));
            return true;
        }
        if (Pe061Ui.contains(mouseX, mouseY, TAB_WIDTH, 0, TAB_WIDTH, 26)) {
            f_96541_.m_91152_(new PocketHorizonArmorScreen(menu, inventory));
            return true;
        }
        int inventoryIndex = inventoryIndexAt(mouseX, mouseY);
        if (inventoryIndex >= 0) {
            // A cell counts only if some menu slot is backed by that inventory index; otherwise
            // the click falls through to the hotbar test.
            int menuSlot = findMenuSlot(inventoryIndex);
            if (menuSlot >= 0) {
                pressedInventoryIndex = inventoryIndex;
                // SWAP uses the selected hotbar index, clamped to 0..8, as its button, so the
                // clicked slot trades contents with that hotbar slot.
                f_96541_.f_91072_.m_171799_(menu.f_38840_, menuSlot,
                        Mth.m_14045_(inventory.f_35977_, 0, 8), ClickType.SWAP, f_96541_.f_91074_);
                return true;
            }
        }
        int hotbarCell = Pe061Ui.hotbarCellAt(mouseX, mouseY, f_96543_, f_96544_);
        if (hotbarCell >= 0 && hotbarCell < 9) {
            // Sets the selection locally and, when a connection exists, sends the packet so the
            // server holds the same slot.
            inventory.f_35977_ = hotbarCell;
            if (f_96541_.m_91403_() != null) {
                f_96541_.m_91403_().m_104955_(new ServerboundSetCarriedItemPacket(hotbarCell));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Clears the highlight for any button before the base handler runs.
        pressedInventoryIndex = -1;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0.0D) {
            // Any nonzero delta moves exactly one row: negative deltas scroll down and positive
            // ones scroll up, clamped to the valid range.
            scrollRow = Mth.m_14045_(scrollRow + (delta < 0.0D ? 1 : -1), 0, maxScrollRows());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A key matching that key mapping in the client options closes the screen before the base
        // class sees it.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null) {
            // Closing clears the screen outright instead of returning to any earlier screen.
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private int inventoryIndexAt(double mouseX, double mouseY) {
        // Points outside the whole visible grid are rejected first, which keeps column within
        // 0..columns-1.
        if (!Pe061Ui.contains(mouseX, mouseY, gridLeft, gridTop, columns * ITEM_SIZE, gridRows * ITEM_SIZE)) {
            return -1;
        }
        int column = ((int) mouseX - gridLeft) / ITEM_SIZE;
        // Example: gridLeft 22, gridTop 30, 8 columns, scrollRow 0, mouse (90, 70) gives column 2,
        // row 1 and cell 10, which is inventory 19.
        int row = ((int) mouseY - gridTop) / ITEM_SIZE + scrollRow;
        int index = row * columns + column;
        // Empty cells at the end of the last row, such as cell 27 with 8 columns, return -1.
        return index < ITEM_COUNT ? BACKPACK_START + index : -1;
    }

    private int findMenuSlot(int inventoryIndex) {
        // Linear search for the position in the menu's slot list whose slot is backed by this
        // inventory at the given index; returns -1 if none matches.
        for (int index = 0; index < menu.f_38839_.size(); index++) {
            Slot slot = menu.f_38839_.get(index);
            if (slot.f_40218_ == inventory && slot.m_150661_() == inventoryIndex) {
                return index;
            }
        }
        return -1;
    }

    private int totalRows() {
        // Ceiling division: 27 cells make 4 rows at 7 or 8 columns and 3 rows at 9.
        return (ITEM_COUNT + columns - 1) / columns;
    }

    private int maxScrollRows() {
        // Zero when every row fits, which hides the scrollbar and pins scrollRow to 0.
        return Math.max(0, totalRows() - gridRows);
    }
}
