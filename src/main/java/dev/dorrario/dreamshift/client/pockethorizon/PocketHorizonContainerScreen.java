/*
 * Draws a touch-style container screen: the player's slots sit in a grid on the left, and either a
 * chest grid or three furnace slots sit on the right. A left press on a slot only records the slot
 * and the time; the transfer happens when the press is released on that same slot. Holding for at
 * least HOLD_MS sends a QUICK_MOVE, while a shorter press moves one item through three PICKUP
 * clicks, and each transfer also starts a 300 ms flying-icon animation. Slot positions are rebuilt
 * by placedSlots on every draw and hit test from the menu and the screen width, so the layout
 * follows resizing.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Chest/furnace layout: tapping a slot moves one item across, holding it moves the whole stack. */
public final class PocketHorizonContainerScreen extends PocketHorizonScreen {
    /**
     * Picks the right-hand layout and title: CHEST places a grid, while FURNACE uses fixed
     * positions plus arrow and flame art.
     */
    public enum Kind { CHEST, FURNACE }

    /**
     * Cell size in pixels, and also the grid pitch, so neighbouring cells touch.
     */
    private static final int CELL = 30;
    private static final int BORDER = 4;
    /**
     * A release at or after this many milliseconds quick-moves the stack; an earlier release moves
     * one item.
     */
    private static final long HOLD_MS = 700L;

    private final AbstractContainerMenu menu;
    private final Inventory inventory;
    private final Kind kind;
    /**
     * -1 means no press is in progress; otherwise this is the menu index that was pressed.
     */
    private int heldMenuSlot = -1;
    private long heldSince;
    /**
     * Icon animations; renderFlying drops each entry 300 ms after its start.
     */
    private final List<FlyingItem> flying = new ArrayList<>();

    public PocketHorizonContainerScreen(AbstractContainerMenu menu,
            Inventory inventory, Component title, Kind kind) {
        super(title);
        this.menu = menu;
        this.inventory = inventory;
        this.kind = kind;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        Pe061Ui.begin();
        Pe061Ui.drawPanel(graphics, 0, 0, f_96543_, f_96544_);
        String leftTitle = kind == Kind.CHEST ? "Inventory" : "Inventory";
        String rightTitle = kind == Kind.CHEST ? "Chest" : "Furnace";
        // The close button is the 19×19 square in the top-right corner; m_6375_ tests the same
        // rectangle.
        Pe061Ui.drawHeader(graphics, f_96543_, rightTitle, true,
                Pe061Ui.contains(mouseX, mouseY, f_96543_ - 19, 0, 19, 19));
        Pe061Ui.drawShadow(graphics, leftTitle, 7, 9, 0xFFE0E0E0);

        List<PlacedSlot> slots = placedSlots();
        for (PlacedSlot placed : slots) {
            boolean hovered = Pe061Ui.contains(mouseX, mouseY, placed.x(), placed.y(), CELL, CELL);
            Pe061Ui.drawSlot(graphics, placed.x(), placed.y(), CELL, hovered);
            ItemStack stack = menu.m_38853_(placed.menuIndex()).m_7993_();
            // The icon sits BORDER + 3 = 7 px inside the cell, which matches the +7 start point of
            // flying items.
            Pe061Ui.renderItem(graphics, stack, placed.x() + BORDER + 3, placed.y() + BORDER + 3);
            Pe061Ui.drawItemCount(graphics, stack, placed.x() + CELL - 2, placed.y() + CELL - 2);
        }
        // Drawn after the slots so the hold bar and flying icons appear on top.
        renderHold(graphics, slots);
        renderFlying(graphics);
        if (kind == Kind.FURNACE) {
            renderFurnaceProgress(graphics);
        }
        Pe061Ui.end();
    }

    /**
     * The bar grows to CELL - BORDER = 26 px and is clamped at full. For example, 350 ms into a
     * 700 ms hold gives progress 0.5 and fill 13. It is 2 px tall and sits just inside the cell
     * bottom, and nothing is drawn if the held index is not in the current layout.
     */
    private void renderHold(GuiGraphics graphics, List<PlacedSlot> slots) {
        if (heldMenuSlot < 0) {
            return;
        }
        for (PlacedSlot slot : slots) {
            if (slot.menuIndex() != heldMenuSlot) {
                continue;
            }
            float progress = Math.min(1.0f,
                    (System.currentTimeMillis() - heldSince) / (float) HOLD_MS);
            int fill = Math.round((CELL - BORDER) * progress);
            graphics.m_280509_(slot.x() + BORDER - 2,
                    slot.y() + CELL - BORDER + 1,
                    slot.x() + BORDER - 2 + fill,
                    slot.y() + CELL - BORDER + 3,
                    0xCC00FF00);
            return;
        }
    }

    private void renderFlying(GuiGraphics graphics) {
        long now = System.currentTimeMillis();
        // Expired entries are removed before drawing, so the list does not grow while the screen
        // stays open.
        flying.removeIf(entry -> now - entry.started() > 300L);
        for (FlyingItem item : flying) {
            float progress = Math.min(1.0f, (now - item.started()) / 300f);
            // Squaring eases the motion in: at 150 ms, progress 0.5 becomes 0.25, so an icon
            // travelling 200 px has moved 50.
            progress *= progress;
            int x = Math.round(item.fromX()
                    + (item.toX() - item.fromX()) * progress);
            int y = Math.round(item.fromY()
                    + (item.toY() - item.fromY()) * progress);
            Pe061Ui.renderItem(graphics, item.stack(), x, y);
        }
    }

    private void renderFurnaceProgress(GuiGraphics graphics) {
        // Draw only when the menu exposes the furnace's three slots.
        if (menu.f_38839_.size() < 3) {
            return;
        }
        // Looks up menu indices 0, 1 and 2. In the furnace layout, the first three non-player
        // slots take the ingredient, fuel and output positions.
        List<PlacedSlot> slots = placedSlots();
        PlacedSlot input = find(slots, 0);
        PlacedSlot fuel = find(slots, 1);
        PlacedSlot output = find(slots, 2);
        if (input == null || fuel == null || output == null) {
            return;
        }
        int centerY = input.y() + CELL / 2;
        // The 16×16 arrow sits 8 px right of the input cell, centred vertically on it; the 24×16
        // flame sits 30 px left of the output cell. Both come from a 128×128 sheet.
        int arrowX = input.x() + CELL + 8;
        Pe061Ui.blit(graphics, Pe061Ui.SPRITESHEET, arrowX,
                centerY - 8, 16, 16, 80, 40, 16, 16, 128, 128);
        int flameX = output.x() - 30;
        Pe061Ui.blit(graphics, Pe061Ui.SPRITESHEET, flameX,
                centerY - 8, 24, 16, 72, 36, 24, 16, 128, 128);
    }

    /**
     * Handles only the left button. A press on the close square closes the screen. A press on a
     * slot starts a hold without sending any click; m_6348_ performs the move.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (Pe061Ui.contains(mouseX, mouseY, f_96543_ - 19, 0, 19, 19)) {
            m_7379_();
            return true;
        }
        PlacedSlot slot = slotAt(mouseX, mouseY);
        if (slot != null) {
            heldMenuSlot = slot.menuIndex();
            heldSince = System.currentTimeMillis();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && heldMenuSlot >= 0) {
            int menuSlot = heldMenuSlot;
            long elapsed = System.currentTimeMillis() - heldSince;
            // The hold is cleared first, so releasing anywhere else cancels the move and stops the
            // bar.
            heldMenuSlot = -1;
            PlacedSlot released = slotAt(mouseX, mouseY);
            // Acts only when the release lands on the pressed slot and f_96541_, its f_91074_ and
            // its f_91072_ are all present.
            if (released != null && released.menuIndex() == menuSlot
                    && f_96541_ != null && f_96541_.f_91074_ != null
                    && f_96541_.f_91072_ != null) {
                Slot slot = menu.m_38853_(menuSlot);
                PlacedSlot placed = find(placedSlots(), menuSlot);
                if (placed != null && slot.m_6657_()) {
                    // Icons from player slots fly toward three quarters of the width and the
                    // others toward one quarter, keeping the same row. For example, at width 400
                    // they fly to x 300 or x 100.
                    int destinationX = slot.f_40218_ == inventory
                            ? f_96543_ * 3 / 4 : f_96543_ / 4;
                    flying.add(new FlyingItem(
                            slot.m_7993_().m_41777_(),
                            placed.x() + 7, placed.y() + 7,
                            destinationX, placed.y() + 7,
                            System.currentTimeMillis()));
                }
                // A hold of at least 700 ms sends one QUICK_MOVE with button 0 on the pressed
                // slot; a shorter press goes through transferOne.
                if (elapsed >= HOLD_MS) {
                    f_96541_.f_91072_.m_171799_(menu.f_38840_, menuSlot,
                            0, ClickType.QUICK_MOVE, f_96541_.f_91074_);
                } else {
                    transferOne(menuSlot);
                }
                return true;
            }
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * The three-click path runs only when the stack and cursor checks in the first condition all
     * pass; any failure falls back to a single QUICK_MOVE. When findDestination returns -1, no
     * click is sent at all.
     */
    private void transferOne(int sourceIndex) {
        Slot source = menu.m_38853_(sourceIndex);
        ItemStack stack = source.m_7993_();
        if (stack.m_41619_() || !menu.m_142621_().m_41619_()
                || !source.m_5857_(stack)) {
            f_96541_.f_91072_.m_171799_(menu.f_38840_, sourceIndex,
                    0, ClickType.QUICK_MOVE, f_96541_.f_91074_);
            return;
        }
        int destinationIndex = findDestination(stack,
                source.f_40218_ == inventory);
        if (destinationIndex < 0) {
            return;
        }
        // Pick up the source stack, right-click a single item into the
        // destination, then put the rest back into the source.
        f_96541_.f_91072_.m_171799_(menu.f_38840_, sourceIndex, 0,
                ClickType.PICKUP, f_96541_.f_91074_);
        f_96541_.f_91072_.m_171799_(menu.f_38840_, destinationIndex, 1,
                ClickType.PICKUP, f_96541_.f_91074_);
        f_96541_.f_91072_.m_171799_(menu.f_38840_, sourceIndex, 0,
                ClickType.PICKUP, f_96541_.f_91074_);
    }

    /**
     * Looks only at slots on the other side from the source, and skips any whose m_5857_ rejects
     * the stack. The first stack that matches and is below its limit wins at once; otherwise the
     * lowest empty index is returned, or -1. For example, with slot 3 empty and slot 7 a matching
     * stack that has room, the result is 7.
     */
    private int findDestination(ItemStack source, boolean sourceIsPlayer) {
        int empty = -1;
        for (int index = 0; index < menu.f_38839_.size(); index++) {
            Slot target = menu.m_38853_(index);
            if ((target.f_40218_ == inventory) == sourceIsPlayer
                    || !target.m_5857_(source)) {
                continue;
            }
            ItemStack targetStack = target.m_7993_();
            if (!targetStack.m_41619_()
                    && ItemStack.m_150942_(source, targetStack)
                    && targetStack.m_41613_() < target.m_5866_(targetStack)) {
                return index;
            }
            if (targetStack.m_41619_() && empty < 0) {
                empty = index;
            }
        }
        return empty;
    }

    @Override
    public void m_7379_() {
        // Does nothing when f_96541_ or its player is null.
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            // Closing through the player also notifies the server.
            f_96541_.f_91074_.m_6915_();
        }
    }

    @Override
    protected void removedFromPocketHorizon() { m_7379_(); }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Splits the menu slots by whether f_40218_ is the player inventory, keeping menu order within
     * each side. Each grid gets max(1, (width/2 - 10)/30) columns; at width 400 that is 190/30 =
     * 6. The player grid starts at x 5 and the chest grid at width/2 + 5, both at y 32.
     */
    private List<PlacedSlot> placedSlots() {
        List<Integer> playerSlots = new ArrayList<>();
        List<Integer> machineSlots = new ArrayList<>();
        for (int index = 0; index < menu.f_38839_.size(); index++) {
            if (menu.m_38853_(index).f_40218_ == inventory) {
                playerSlots.add(index);
            } else {
                machineSlots.add(index);
            }
        }
        int paneTop = 32;
        List<PlacedSlot> result = new ArrayList<>();
        placeGrid(result, playerSlots, 5, paneTop,
                Math.max(1, (f_96543_ / 2 - 10) / CELL));
        if (kind == Kind.CHEST) {
            placeGrid(result, machineSlots, f_96543_ / 2 + 5, paneTop,
                    Math.max(1, (f_96543_ / 2 - 10) / CELL));
        } else {
            // The first two machine slots go at three quarters of the width minus 42 and the third
            // at plus 42. Index 1 sits at y 32 + 12 + 50 = 94, while every other index sits at y
            // 59, including any beyond the third.
            int rightCenter = f_96543_ * 3 / 4;
            for (int index = 0; index < machineSlots.size(); index++) {
                // Furnace order is ingredient, fuel, output.
                int x = index == 2 ? rightCenter + 42 : rightCenter - 42;
                int y = paneTop + 12 + (index == 1 ? 50 : 15);
                result.add(new PlacedSlot(machineSlots.get(index), x, y));
            }
        }
        return result;
    }

    /**
     * Fills rows left to right. For example, index 7 with 6 columns lands at column 1, row 1,
     * which is (left + 30, top + 30). columns must be at least 1, which callers ensure with
     * Math.max.
     */
    private static void placeGrid(List<PlacedSlot> output, List<Integer> slots,
            int left, int top, int columns) {
        for (int index = 0; index < slots.size(); index++) {
            output.add(new PlacedSlot(slots.get(index),
                    left + (index % columns) * CELL,
                    top + (index / columns) * CELL));
        }
    }

    /**
     * Rebuilds the layout on each call and returns the first cell containing the point, or null if
     * the point misses every cell.
     */
    private PlacedSlot slotAt(double mouseX, double mouseY) {
        for (PlacedSlot slot : placedSlots()) {
            if (Pe061Ui.contains(mouseX, mouseY, slot.x(), slot.y(), CELL, CELL)) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Linear search by menu index; returns null when no placed slot has that index.
     */
    private static PlacedSlot find(List<PlacedSlot> slots, int menuIndex) {
        for (PlacedSlot slot : slots) {
            if (slot.menuIndex() == menuIndex) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Top-left screen position of one menu slot's cell.
     */
    private record PlacedSlot(int menuIndex, int x, int y) {}
    /**
     * Start and end are top-left icon positions; started is the wall-clock time in milliseconds
     * that renderFlying measures from.
     */
    private record FlyingItem(ItemStack stack, int fromX, int fromY,
            int toX, int toY, long started) {}
}
