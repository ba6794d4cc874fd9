/*
 * Shows a full-screen armor view over an InventoryMenu: a scrollable grid of ArmorItem stacks from
 * inventory indices 9 to 35, a column of four equipment slots read from menu slots 5 to 8, and the
 * player model drawn beside them. Layout is computed in m_7856_ and kept in the inventory and
 * column fields, which m_88315_, the hit tests and the scroll clamp all read. The
 * armorInventorySlots list maps grid positions to inventory indices. It is rebuilt in m_7856_, in
 * m_86600_ while Pe061Ui.active() holds, and after each click that moves items. Clicks are sent as
 * menu slot clicks through f_91072_ rather than by editing stacks directly.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public final class PocketHorizonArmorScreen extends PocketHorizonScreen {
    private static final int BORDER = 6;
    private static final int SLOT_SIZE = 32;
    private static final int EQUIPMENT_SIZE = 20;

    private final InventoryMenu menu;
    private final Inventory inventory;
    /**
     * Inventory indices of armor stacks in ascending order; grid cell n shows the stack at index
     * armorInventorySlots.get(n).
     */
    private final List<Integer> armorInventorySlots = new ArrayList<>();

    private int inventoryLeft;
    private int inventoryTop;
    private int inventoryWidth;
    private int inventoryHeight;
    private int columns;
    /**
     * First visible grid row, kept between 0 and maxScrollRows() after each rebuild and scroll.
     */
    private int scrollRow;

    public PocketHorizonArmorScreen(InventoryMenu menu, Inventory inventory) {
        super(Component.m_237113_("Armor"));
        this.menu = menu;
        this.inventory = inventory;
    }

    @Override
    protected void m_7856_() {
        inventoryLeft = 10;
        inventoryTop = 32;
        // The grid gets the width f_96543_ divided by 1.8, less the equipment column, and is never
        // narrower than one slot. Example: f_96543_ of 400 gives 222 - 20 = 202, so columns = 6
        // and inventoryWidth = 192.
        int maximumWidth = Math.max(SLOT_SIZE, (int) (this.f_96543_ / 1.8F) - EQUIPMENT_SIZE);
        columns = Math.max(1, maximumWidth / SLOT_SIZE);
        inventoryWidth = columns * SLOT_SIZE;
        // Subtracts 40 pixels from f_96544_. For example, 240 gives 200, which fits rowsVisible()
        // = 6 full rows.
        inventoryHeight = Math.max(SLOT_SIZE, this.f_96544_ - 12 - 28);
        // The list must be rebuilt before clamping, because maxScrollRows() depends on its size.
        rebuildArmorItems();
        scrollRow = Mth.m_14045_(scrollRow, 0, maxScrollRows());
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Refreshes the grid while Pe061Ui.active() is true, so stacks that have left the
        // inventory drop out. It then re-clamps scrollRow, so a shorter list cannot leave the view
        // past its last row.
        if (Pe061Ui.active()) {
            rebuildArmorItems();
            scrollRow = Mth.m_14045_(scrollRow, 0, maxScrollRows());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Pe061Ui.begin() and Pe061Ui.end() bracket all drawing in this method.
        Pe061Ui.begin();
        Pe061Ui.drawNinePatch(graphics, Pe061Ui.SPRITESHEET, 0, 0, this.f_96543_, this.f_96544_,
                0, 0, 16, 16, 4, 4, 128, 128);
        Pe061Ui.drawHeader(graphics, this.f_96543_, "Armor", true,
                Pe061Ui.contains(mouseX, mouseY, this.f_96543_ - 19, 0, 19, 19));

        graphics.m_280509_(inventoryLeft, inventoryTop, inventoryLeft + inventoryWidth, inventoryTop + inventoryHeight,
                -13421773);
        Pe061Ui.drawNinePatch(graphics, Pe061Ui.SPRITESHEET, inventoryLeft - 2, inventoryTop - 2,
                inventoryWidth + 4, inventoryHeight + 4, 28, 42, 4, 4, 1, 1, 128, 128);
        renderArmorInventory(graphics, mouseX, mouseY);

        // The equipment column starts 20 pixels right of the grid's width. equipmentSlotAt uses
        // the same formula, so the two must change together.
        int equipmentX = inventoryWidth + 12 + 8;
        int equipmentY = inventoryTop;
        for (int sourceSlot = 0; sourceSlot < 4; sourceSlot++) {
            int y = equipmentY + sourceSlot * 24;
            Pe061Ui.drawNinePatch(graphics, Pe061Ui.SPRITESHEET, equipmentX, y, EQUIPMENT_SIZE, EQUIPMENT_SIZE,
                    0, 32, 8, 8, 3, 3, 128, 128);
            // Menu slots 5 to 8 hold the equipment in order 0 to 3, matching the indices
            // armorSourceSlot returns. An empty slot shows a placeholder from column 240 of
            // Pe061Ui.ITEMS, at row sourceSlot * 16.
            ItemStack equipped = this.menu.m_38853_(5 + sourceSlot).m_7993_();
            if (equipped.m_41619_()) {
                Pe061Ui.blit(graphics, Pe061Ui.ITEMS, equipmentX + 2, y, 16, 16,
                        240, sourceSlot * 16, 16, 16, 256, 256);
            } else {
                Pe061Ui.renderItem(graphics, equipped, equipmentX + 2, y);
            }
        }

        int playerStart = equipmentX + EQUIPMENT_SIZE;
        // The player panel fills what lies right of the equipment column, inset on each side by a
        // tenth of that remaining width.
        int playerMargin = (this.f_96543_ - playerStart) / 10;
        int playerLeft = playerStart + playerMargin;
        int playerTop = inventoryTop;
        int playerWidth = Math.max(SLOT_SIZE, this.f_96543_ - playerStart - playerMargin * 2);
        int playerHeight = inventoryHeight;
        Pe061Ui.drawNinePatch(graphics, Pe061Ui.SPRITESHEET, playerLeft, playerTop, playerWidth, playerHeight,
                0, 20, 8, 8, 3, 3, 128, 128);
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            // The model scale is 45 unless half the panel's smaller side is below that, and it is
            // never below 20. For example, a 60-wide, 200-tall panel gives min(30, 100) = 30.
            int scale = Mth.m_14045_(45, 20, Math.max(20, Math.min(playerWidth / 2, playerHeight / 2)));
            int centerX = playerLeft + playerWidth / 2;
            // Anchors the model at 85% of f_96544_. The two offsets passed are measured from the
            // mouse to centerX and to a point scale * 2 above that anchor.
            int bottom = Math.round(this.f_96544_ * 0.85F);
            InventoryScreen.m_274545_(graphics, centerX, bottom, scale,
                    centerX - mouseX, bottom - scale * 2 - mouseY, this.f_96541_.f_91074_);
        }
        Pe061Ui.end();
    }

    private void renderArmorInventory(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280588_(inventoryLeft, inventoryTop, inventoryLeft + inventoryWidth, inventoryTop + inventoryHeight);
        // Draws only rowsVisible() rows, starting at scrollRow, and stops early when the list runs
        // out. For example, scrollRow 1 with 6 columns starts at list entry 6. Each item is inset
        // 8 pixels inside its 32-pixel cell.
        int first = scrollRow * columns;
        int visible = rowsVisible() * columns;
        for (int local = 0; local < visible && first + local < armorInventorySlots.size(); local++) {
            int x = inventoryLeft + (local % columns) * SLOT_SIZE;
            int y = inventoryTop + (local / columns) * SLOT_SIZE;
            Pe061Ui.drawSlot(graphics, x, y, SLOT_SIZE, Pe061Ui.contains(mouseX, mouseY, x, y, SLOT_SIZE, SLOT_SIZE));
            Pe061Ui.renderItem(graphics, this.inventory.m_8020_(armorInventorySlots.get(first + local)), x + 8, y + 8);
        }
        graphics.m_280618_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // This method handles only button 0, and only when f_96541_, its f_91074_ and its f_91072_
        // are all present. Anything else goes to the superclass.
        if (button != 0 || this.f_96541_ == null || this.f_96541_.f_91074_ == null || this.f_96541_.f_91072_ == null) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        // This is the same 19-by-19 top-right box that m_88315_ highlights in the header.
        if (Pe061Ui.contains(mouseX, mouseY, this.f_96543_ - 19, 0, 19, 19)) {
            m_7379_();
            return true;
        }

        int sourceSlot = equipmentSlotAt(mouseX, mouseY);
        if (sourceSlot >= 0) {
            // Sends a QUICK_MOVE click on menu slot 5 + sourceSlot, then rebuilds the list at once
            // so the grid follows the change.
            this.f_96541_.f_91072_.m_171799_(this.menu.f_38840_, 5 + sourceSlot, 0,
                    ClickType.QUICK_MOVE, this.f_96541_.f_91074_);
            rebuildArmorItems();
            return true;
        }

        int inventoryIndex = inventoryIndexAt(mouseX, mouseY);
        if (inventoryIndex >= 0) {
            ItemStack stack = this.inventory.m_8020_(inventoryIndex);
            int armorSlot = armorSourceSlot(stack);
            int menuSlot = menuSlotForInventoryIndex(inventoryIndex);
            // Acts only when the stack is head, chest, legs or feet armor and its inventory index
            // has a matching menu slot; otherwise the click falls through to the superclass.
            if (armorSlot >= 0 && menuSlot >= 0) {
                int target = 5 + armorSlot;
                // When m_6657_() holds for the target, three PICKUP clicks go out in the order
                // origin, target, origin, carrying the stack to the target and placing what comes
                // back into the origin. The order matters: stopping after two clicks would leave
                // an item on the cursor. Otherwise one QUICK_MOVE click on the origin is sent.
                if (this.menu.m_38853_(target).m_6657_()) {
                    this.f_96541_.f_91072_.m_171799_(this.menu.f_38840_, menuSlot, 0,
                            ClickType.PICKUP, this.f_96541_.f_91074_);
                    this.f_96541_.f_91072_.m_171799_(this.menu.f_38840_, target, 0,
                            ClickType.PICKUP, this.f_96541_.f_91074_);
                    this.f_96541_.f_91072_.m_171799_(this.menu.f_38840_, menuSlot, 0,
                            ClickType.PICKUP, this.f_96541_.f_91074_);
                } else {
                    this.f_96541_.f_91072_.m_171799_(this.menu.f_38840_, menuSlot, 0,
                            ClickType.QUICK_MOVE, this.f_96541_.f_91074_);
                }
                rebuildArmorItems();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0) {
            // Moves one row per scroll event whatever the size of delta: a negative delta scrolls
            // down and a positive one scrolls up, clamped to the valid range.
            scrollRow = Mth.m_14045_(scrollRow + (delta < 0 ? 1 : -1), 0, maxScrollRows());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A key that matches f_92092_ closes the screen the same way m_7379_ does.
        if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Calls m_91152_ with null instead of another screen.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void rebuildArmorItems() {
        armorInventorySlots.clear();
        // Scans inventory indices 9 to 35 only, so indices 0 to 8 and any index beyond 35 never
        // appear in the grid.
        for (int index = 9; index < 36; index++) {
            if (this.inventory.m_8020_(index).m_41720_() instanceof ArmorItem) {
                armorInventorySlots.add(index);
            }
        }
    }

    private int inventoryIndexAt(double mouseX, double mouseY) {
        if (!Pe061Ui.contains(mouseX, mouseY, inventoryLeft, inventoryTop, inventoryWidth, inventoryHeight)) {
            return -1;
        }
        // Converts the point to a list position: (row inside the box + scrollRow) * columns +
        // column. Example: mouse (75, 100), grid at (10, 32), scrollRow 1 and 6 columns give (68 /
        // 32 + 1) * 6 + 65 / 32 = 20.
        int local = (((int) mouseY - inventoryTop) / SLOT_SIZE + scrollRow) * columns
                + ((int) mouseX - inventoryLeft) / SLOT_SIZE;
        // Positions past the end of the list, such as empty cells in the last row, give -1.
        return local >= 0 && local < armorInventorySlots.size() ? armorInventorySlots.get(local) : -1;
    }

    private int equipmentSlotAt(double mouseX, double mouseY) {
        int x = inventoryWidth + 12 + 8;
        int y = inventoryTop;
        for (int sourceSlot = 0; sourceSlot < 4; sourceSlot++) {
            if (Pe061Ui.contains(mouseX, mouseY, x, y + sourceSlot * 24, EQUIPMENT_SIZE, EQUIPMENT_SIZE)) {
                return sourceSlot;
            }
        }
        return -1;
    }

    private int menuSlotForInventoryIndex(int inventoryIndex) {
        // Searches menu slots from 9 upward for the one whose container is this.inventory by
        // identity and whose m_150661_() equals the index. Returns -1 when none matches.
        for (int index = 9; index < this.menu.f_38839_.size(); index++) {
            if (this.menu.m_38853_(index).f_40218_ == this.inventory
                    && this.menu.m_38853_(index).m_150661_() == inventoryIndex) {
                return index;
            }
        }
        return -1;
    }

    private static int armorSourceSlot(ItemStack stack) {
        if (stack.m_41720_() instanceof ArmorItem armor) {
            // Results 0 to 3 become menu slots 5 to 8 by adding 5. Other equipment types return
            // -1, like non-armor stacks.
            return switch (armor.m_40402_()) {
                case HEAD -> 0;
                case CHEST -> 1;
                case LEGS -> 2;
                case FEET -> 3;
                default -> -1;
            };
        }
        return -1;
    }

    private int rowsVisible() {
        return Math.max(1, inventoryHeight / SLOT_SIZE);
    }

    private int maxScrollRows() {
        // Rows needed, rounded up, minus rows shown. Example: 40 items in 6 columns need 7 rows,
        // so with 6 rows visible the largest scrollRow is 1. When every item fits, the result is
        // 0.
        int rows = (armorInventorySlots.size() + columns - 1) / columns;
        return Math.max(0, rows - rowsVisible());
    }
}
