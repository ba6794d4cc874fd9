/*
 * Client screen that builds a list of crafting or stonecutter recipes filtered through
 * PocketHorizonRecipeManifest, lets the player pick one, and crafts it by sending requests through
 * the open menu. rebuildRecipes fills the shared recipes list from the menu or the level's recipe
 * manager. sortRecipes reorders that list every tick so craftable entries come first, and keeps
 * selected on the same entry. A click on the description box calls craftSelected, which sends the
 * request and starts awaitingResultTicks; the tick then clicks the result slot once it passes its
 * check. Rendering and mouse hit tests compute the same layout separately, so a geometry change
 * must be made in both.
 */
package dev.dorrario.dreamshift.client.pockethorizon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.StonecutterRecipe;

/** Pe061-shaped crafting and stonecutter screen that lists manifest recipes and crafts them through the open menu. */
public final class PocketHorizonCraftingScreen extends PocketHorizonScreen {
    private static final int BORDER = 6;
    private static final int ROW_HEIGHT = 22;
    private static final int DESCRIPTION_WIDTH = 100;

    /**
     * Receives the craft requests and result-slot clicks, addressed by its f_38840_ id.
     */
    private final AbstractContainerMenu menu;
    private final Inventory inventory;
    /**
     * Switches between the single-category stonecutter list (result slot 1) and the four-category
     * crafting list (result slot 0).
     */
    private final boolean stonecutter;
    private final Screen parent;
    /**
     * Full recipe list in sorted order; selected indexes this list, not the category-filtered
     * view.
     */
    private final List<RecipeEntry> recipes = new ArrayList<>();
    private int category;
    /**
     * Index into recipes, or -1 when nothing is selected.
     */
    private int selected = -1;
    /**
     * First visible row of the filtered list, between 0 and maxScrollRows().
     */
    private int scrollRow;
    /**
     * Ticks left to wait for a result after a craft request; while above zero, further crafts are
     * refused.
     */
    private int awaitingResultTicks;

    public PocketHorizonCraftingScreen(AbstractContainerMenu menu, Inventory inventory, boolean stonecutter) {
        // Without a parent, closing falls back to the player path in m_7379_.
        this(menu, inventory, stonecutter, null);
    }

    public PocketHorizonCraftingScreen(
            AbstractContainerMenu menu,
            Inventory inventory,
            boolean stonecutter,
            Screen parent)
    {
        super(Component.m_237113_(stonecutter ? "Stonecutter" : "Crafting"));
        this.menu = menu;
        this.inventory = inventory;
        this.stonecutter = stonecutter;
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        rebuildRecipes();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Skips sorting and result handling whenever Pe061Ui is inactive or there is no player.
        if (!Pe061Ui.active() || f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }

        // Re-sorting every tick lets rows move as inventory counts change whether craftable
        // entries lead.
        sortRecipes();
        if (awaitingResultTicks > 0 && f_96541_.f_91072_ != null) {
            awaitingResultTicks--;
            int result = stonecutter ? 1 : 0;
            // The size test guards slot lookup on a menu with fewer slots than the result index.
            if (menu.f_38839_.size() > result && menu.m_38853_(result).m_6657_()) {
                // A result that cannot join the carried stack is moved into the inventory instead;
                // the stonecutter always picks up, since a quick move there would cut its whole
                // input stack.
                ItemStack carried = menu.m_142621_();
                ItemStack crafted = menu.m_38853_(result).m_7993_();
                // Joining needs an empty carried stack, or the same item with room: carrying 60,
                // crafting 4 with a limit of 64 gives 64 and picks up; carrying 62 fails and uses
                // QUICK_MOVE.
                boolean fits = carried.m_41619_() || (ItemStack.m_150942_(carried, crafted) && carried.m_41613_() + crafted.m_41613_() <= carried.m_41741_());
                f_96541_.f_91072_.m_171799_(menu.f_38840_, result, 0, fits || stonecutter ? ClickType.PICKUP : ClickType.QUICK_MOVE, f_96541_.f_91074_);
                // Clearing the counter after one click stops a second click on the same result.
                awaitingResultTicks = 0;
            }
            // While waiting, the stonecutter list is rebuilt from the menu's current list, so
            // entries and their menuRecipeIndex follow the menu.
            if (stonecutter) {
                rebuildRecipes();
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Pe061Ui.begin();
        // Draws the full-screen background first so later panes sit on top of it.
        Pe061Ui.drawNinePatch(g, Pe061Ui.SPRITESHEET, 0, 0, f_96543_, f_96544_, 0, 0, 16, 16, 4, 4, 128, 128);
        renderCategories(g, mouseX, mouseY);
        renderRecipePane(g, mouseX, mouseY);
        renderDescription(g, mouseX, mouseY);
        // Close button in the top-right 19x19 corner, using the hovered sprite at u 78; m_6375_
        // tests the same rectangle.
        Pe061Ui.blit(g, Pe061Ui.SPRITESHEET, f_96543_ - 19, 0, 19, 19, Pe061Ui.contains(mouseX, mouseY, f_96543_ - 19, 0, 19, 19) ? 78 : 60, 0, 18, 18, 128, 128);
        Pe061Ui.end();
    }

    private void renderCategories(GuiGraphics g, int mouseX, int mouseY) {
        int count = categoryCount();
        int size = categoryButtonSize();
        for (int i = 0; i < count; i++) {
            int x = BORDER;
            int y = BORDER + i * (size + 1);
            boolean selectedCategory = category == i;
            Pe061Ui.drawNinePatch(g, Pe061Ui.SPRITESHEET, x, y, size, size, selectedCategory ? 0 : 8, 32, 8, 8, 2, 2, 128, 128);
            // The stonecutter always shows icon 2; icons map to a 2x2 sheet block, so icon 2 gives
            // u 32, v 64 and icon 1 gives u 0, v 96.
            int icon = stonecutter ? 2 : i;
            Pe061Ui.blit(g, Pe061Ui.SPRITESHEET, x, y, size, size, (icon / 2) * 32, 64 + (icon & 1) * 32, 32, 32, 128, 128);
        }
    }

    private void renderRecipePane(GuiGraphics g, int mouseX, int mouseY) {
        int x = paneLeft();
        int y = BORDER + 2;
        int w = paneWidth();
        int h = f_96544_ - BORDER * 2 - 4;
        Pe061Ui.drawNinePatch(g, Pe061Ui.SPRITESHEET, x - 1, y - 2, w + 2, h + 4, 0, 20, 8, 8, 1, 2, 128, 128);

        List<RecipeEntry> entries = visibleRecipes();
        // Clips rows to the pane so a partly visible last row does not spill out; popped by
        // m_280618_ below.
        g.m_280588_(x, y, x + w, y + h);
        int rows = visibleRowCount();
        for (int row = 0; row < rows; row++) {
            int entryIndex = scrollRow + row;
            if (entryIndex >= entries.size()) {
                break;
            }
            RecipeEntry entry = entries.get(entryIndex);
            int rowY = y + row * ROW_HEIGHT;
            boolean isSelected = selectedEntry() == entry;
            Pe061Ui.drawNinePatch(g, Pe061Ui.SPRITESHEET, x - 1, rowY, w + 2, ROW_HEIGHT, isSelected ? 28 : 20, 32, 8, 8, 2, 2, 128, 128);
            // Uncraftable entries are drawn with the inactive style but stay selectable.
            if (canCraft(entry)) {
                Pe061Ui.drawShadow(g, displayName(entry), x + 2, rowY + 6, 0xFFF0F0F0);
            } else {
                Pe061Ui.drawInactive(g, displayName(entry), x + 2, rowY + 6);
            }
            Pe061Ui.renderItem(g, entry.result(), x + w - 18, rowY + 2);
        }
        g.m_280618_();

        int maxRows = maxScrollRows();
        if (maxRows > 0) {
            // Thumb size scales with the visible share: h 224, 10 rows, 25 entries gives 89, never
            // under 12.
            int thumbHeight = Math.max(12, h * rows / entries.size());
            // With 15 scrollable rows, scrollRow 15 puts the thumb bottom at the pane bottom.
            int thumbY = y + (h - thumbHeight) * scrollRow / maxRows;
            g.m_280509_(x + w - 2, thumbY, x + w, thumbY + thumbHeight, 0xFFAAAAAA);
        }
    }

    /**
     * Draws the selected recipe's ingredients in a 2x2 grid with have/need counters, then its
     * wrapped description below.
     */
    private void renderDescription(GuiGraphics g, int mouseX, int mouseY) {
        RecipeEntry entry = selectedEntry();
        if (entry == null) {
            return;
        }
        int width = 88;
        int height = 62;
        // Centres the 88-wide box in the right column: width minus 100 plus 6, minus 1.
        int x = this.f_96543_ - DESCRIPTION_WIDTH + (DESCRIPTION_WIDTH - width) / 2 - 1;
        int y = BORDER + 14;
        boolean hovered = Pe061Ui.contains(mouseX, mouseY, x, y, width, height);
        Pe061Ui.drawNinePatch(g, Pe061Ui.SPRITESHEET, x, y, width, height, hovered ? 120 : 112, 0, 8, 67, 2, 2, 128, 128);

        List<IngredientRequirement> requirements = requirements(entry);
        float slotWidth = width / 2.0f;
        float slotHeight = height / 2.0f;
        // Each slot is 44x31; an item is centred by subtracting roughly half its 16-pixel size.
        float originX = x + slotWidth / 2.0f - 8.0f;
        float originY = y + slotHeight / 2.0f - 9.0f;
        // Only the first four requirements are drawn, though canCraft checks all of them.
        for (int i = 0; i < Math.min(4, requirements.size()); i++) {
            int slotX = Math.round(originX + slotWidth * (i % 2));
            int slotY = Math.round(originY + slotHeight * (i / 2));
            IngredientRequirement requirement = requirements.get(i);
            Pe061Ui.renderItem(g, requirement.display(), slotX, slotY);
            int count = countMatching(requirement.ingredient());
            String counter = count + "/" + requirement.needed();
            // A counter such as 3/4 uses the inactive style until the inventory holds enough.
            if (count >= requirement.needed()) {
                Pe061Ui.drawSmallShadow(g, counter, slotX + 9, slotY + 13, 0xFFF0F0F0);
            } else {
                Pe061Ui.drawSmallInactive(g, counter, slotX + 9, slotY + 13);
            }
        }

        drawWrapped(g, description(entry), x, y + height + 6, width, 0xFFF0F0F0);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; every other button goes straight to super.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (Pe061Ui.contains(mouseX, mouseY, f_96543_ - 19, 0, 19, 19)) {
            m_7379_();
            return true;
        }

        int size = categoryButtonSize();
        for (int i = 0; i < categoryCount(); i++) {
            if (Pe061Ui.contains(mouseX, mouseY, BORDER, BORDER + i * (size + 1), size, size)) {
                category = i;
                scrollRow = 0;
                List<RecipeEntry> entries = visibleRecipes();
                // Switching category resets scrolling and selects the first entry of the new view,
                // mapped back to its index in recipes.
                selected = entries.isEmpty() ? -1 : recipes.indexOf(entries.get(0));
                return true;
            }
        }

        int paneX = paneLeft();
        int paneY = BORDER + 2;
        if (Pe061Ui.contains(mouseX, mouseY, paneX, paneY, paneWidth(), visibleRowCount() * ROW_HEIGHT)) {
            // Row from click height: paneY 8, mouseY 53 and scrollRow 2 give 2 + 45 / 22 = 4.
            int row = scrollRow + ((int) mouseY - paneY) / ROW_HEIGHT;
            List<RecipeEntry> entries = visibleRecipes();
            if (row >= 0 && row < entries.size()) {
                selected = recipes.indexOf(entries.get(row));
                return true;
            }
        }

        // Must match the box geometry in renderDescription, or clicks and drawing fall out of
        // step.
        int descriptionWidth = 88;
        int descriptionX = f_96543_ - DESCRIPTION_WIDTH + (DESCRIPTION_WIDTH - descriptionWidth) / 2 - 1;
        if (Pe061Ui.contains(mouseX, mouseY, descriptionX, BORDER + 14, descriptionWidth, 62)) {
            craftSelected();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (amount != 0.0) {
            // One row per scroll step whatever its size; negative amounts move down, bounded by 0
            // and maxScrollRows() through Mth.m_14045_.
            scrollRow = Mth.m_14045_(scrollRow + (amount < 0.0 ? 1 : -1), 0, maxScrollRows());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    private void craftSelected() {
        RecipeEntry entry = selectedEntry();
        // The pending-ticks check stops a second request before the first result has been taken.
        if (entry == null || awaitingResultTicks > 0 || f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91072_ == null || !canCraft(entry)) {
            return;
        }
        if (stonecutter) {
            // Stonecutter recipes are chosen by their position in the menu's own list, hence
            // menuRecipeIndex.
            f_96541_.f_91072_.m_105208_(menu.f_38840_, entry.menuRecipeIndex());
        } else {
            f_96541_.f_91072_.m_105217_(menu.f_38840_, entry.recipe(), false);
        }
        // The tick will try the result slot for up to 40 ticks.
        awaitingResultTicks = 40;
    }

    private void rebuildRecipes() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        // Remembers the selection by result id, since entry objects and indices are replaced by
        // the rebuild.
        ResourceLocation previousSelection = selectedEntry() == null ? null : selectedEntry().id();
        recipes.clear();
        if (stonecutter && menu instanceof StonecutterMenu stonecutterMenu) {
            List<StonecutterRecipe> menuRecipes = stonecutterMenu.m_40339_();
            for (int i = 0; i < menuRecipes.size(); i++) {
                addRecipe(menuRecipes.get(i), i, true);
            }
        } else if (menu instanceof CraftingMenu || menu instanceof InventoryMenu) {
            // For InventoryMenu only recipes passing m_8004_(2, 2) are kept, with an exception for
            // a result whose path is stonecutter.
            boolean twoByTwo = menu instanceof InventoryMenu;
            for (CraftingRecipe recipe : f_96541_.f_91073_.m_7465_().m_44013_(RecipeType.f_44107_)) {
                ResourceLocation resultId = BuiltInRegistries.f_257033_.m_7981_(recipe.m_8043_(f_96541_.f_91073_.m_9598_()).m_41720_());
                if (!twoByTwo || recipe.m_8004_(2, 2) || resultId.m_135815_().equals("stonecutter")) {
                    addRecipe(recipe, -1, false);
                }
            }
        }
        sortRecipes();
        if (previousSelection != null) {
            for (int i = 0; i < recipes.size(); i++) {
                if (recipes.get(i).id().equals(previousSelection)) {
                    selected = i;
                    return;
                }
            }
        }
        // With no matching id the old index is clamped into range, or -1 on an empty list.
        selected = recipes.isEmpty() ? -1 : Mth.m_14045_(selected, 0, recipes.size() - 1);
    }

    private void addRecipe(Recipe<?> recipe, int menuRecipeIndex, boolean stonecutterRecipe) {
        ItemStack result = recipe.m_8043_(f_96541_.f_91073_.m_9598_());
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(result.m_41720_());
        PocketHorizonRecipeManifest.Entry catalogEntry = PocketHorizonRecipeManifest.entry(id);
        // Rejects results absent from the manifest, in the wrong mode, from an unaccepted recipe
        // variant, or already listed, so the first recipe for a result id wins.
        if (catalogEntry == null || catalogEntry.stonecutter() != stonecutterRecipe || !sourceRecipeVariant(recipe, id) || recipes.stream().anyMatch(entry -> entry.id().equals(id))) {
            return;
        }
        recipes.add(new RecipeEntry(recipe, result.m_41777_(), id, catalogEntry.category(), menuRecipeIndex));
    }

    /**
     * In stonecutter mode this is the live recipes list; otherwise a new filtered list whose
     * indices differ from recipes.
     */
    private List<RecipeEntry> visibleRecipes() {
        if (stonecutter) {
            return recipes;
        }
        return recipes.stream().filter(entry -> entry.category() == category).toList();
    }

    private RecipeEntry selectedEntry() {
        return selected >= 0 && selected < recipes.size() ? recipes.get(selected) : null;
    }

    /**
     * True when every requirement is covered by the inventory; an entry with no requirements
     * counts as craftable.
     */
    private boolean canCraft(RecipeEntry entry) {
        for (IngredientRequirement requirement : requirements(entry)) {
            if (countMatching(requirement.ingredient()) < requirement.needed()) {
                return false;
            }
        }
        return true;
    }

    private int countMatching(Ingredient ingredient) {
        int total = 0;
        // Sums stack sizes of every matching stack in f_35974_, so several partial stacks add up.
        for (ItemStack stack : inventory.f_35974_) {
            if (ingredient.test(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private static String description(RecipeEntry entry) {
        return switch (entry.id().m_135815_()) {
            case "glowstone" -> "A bright block found in the Nether.";
            case "stick" -> "Useful for making tools and weapons.";
            case "crafting_table" -> "Allows the crafting of more varied items.";
            case "ender_pearl" -> "Dropped by Endermen.";
            case "clay" -> "Can be baked into bricks in a furnace.";
            case "stonecutter" -> "Used to craft stone blocks.";
            // Any other result falls back to its m_41786_ text.
            default -> entry.result().m_41786_().getString();
        };
    }

    private void sortRecipes() {
        RecipeEntry selectedEntry = selectedEntry();
        // false sorts before true, so craftable entries lead; ties are ordered by case-insensitive
        // sortName.
        recipes.sort(Comparator.<RecipeEntry, Boolean>comparing(entry -> !canCraft(entry))
            .thenComparing(entry -> sortName(entry).toLowerCase(Locale.ROOT)));
        if (selectedEntry != null) {
            // Re-finds the entry by identity so the highlight follows it to its new position.
            selected = recipes.indexOf(selectedEntry);
        }
    }

    private static boolean sourceRecipeVariant(Recipe<?> recipe, ResourceLocation resultId) {
        ResourceLocation recipeId = recipe.m_6423_();
        // Only recipes in the minecraft or dreamshift namespaces are accepted.
        if (!recipeId.m_135827_().equals("minecraft") && !recipeId.m_135827_().equals("dreamshift")) {
            return false;
        }
        return switch (resultId.m_135815_()) {
            // For stick and white_wool only one named recipe is accepted, so another recipe with
            // the same result is not picked instead.
            case "stick" -> recipeId.m_135815_().equals("stick");
            case "white_wool" -> recipeId.m_135815_().equals("white_wool_from_string");
            default -> true;
        };
    }

    private List<IngredientRequirement> requirements(RecipeEntry entry) {
        // A stonecutter result uses a fixed requirement of 4 of a single item instead of the
        // recipe's ingredients.
        if (entry.id().m_135815_().equals("stonecutter")) {
            return List.of(new IngredientRequirement(
                Ingredient.m_43929_(Items.f_42594_),
                new ItemStack(Items.f_42594_),
                4
            ));
        }
        List<IngredientRequirement> result = new ArrayList<>();
        for (Ingredient ingredient : entry.recipe().m_7527_()) {
            // Ingredients that pass m_43947_ or list no choices add no requirement.
            if (ingredient.m_43947_()) {
                continue;
            }
            ItemStack[] choices = ingredient.m_43908_();
            if (choices.length == 0) {
                continue;
            }
            String key = ingredientKey(ingredient);
            int existing = -1;
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).key().equals(key)) {
                    existing = i;
                    break;
                }
            }
            // Equal ingredients merge into one requirement whose count grows, so three identical
            // slots need 3; the first choice becomes the icon.
            if (existing >= 0) {
                IngredientRequirement previous = result.get(existing);
                result.set(existing, new IngredientRequirement(previous.ingredient(), previous.display(), previous.needed() + 1, previous.key()));
            } else {
                result.add(new IngredientRequirement(ingredient, choices[0].m_41777_(), 1, key));
            }
        }
        return result;
    }

    private static String ingredientKey(Ingredient ingredient) {
        // Sorted ids joined with "|" give the same key for ingredients listing the same items in
        // any order.
        return Arrays.stream(ingredient.m_43908_())
            .map(stack -> BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString())
            .sorted()
            .reduce((a, b) -> a + "|" + b)
            .orElse("");
    }

    private static String sortName(RecipeEntry entry) {
        String name = displayName(entry);
        // The Wool prefix groups all wool colours together; the ZDye prefix puts dyes after names
        // beginning with letters before z.
        if (entry.id().m_135815_().endsWith("_wool")) {
            return "Wool " + name;
        }
        if (entry.id().m_135815_().endsWith("_dye")) {
            return "ZDye " + name;
        }
        return name;
    }

    /**
     * Overrides names for three results; others use the item's m_41786_ text.
     */
    private static String displayName(RecipeEntry entry) {
        return switch (entry.id().m_135815_()) {
            case "oak_planks" -> "Wooden Planks";
            case "snow_block" -> "Snow";
            case "light_blue_wool" -> "Blue Light Wool";
            default -> entry.result().m_41786_().getString();
        };
    }

    /**
     * Greedy wrapping on single spaces with a 9-pixel line step; a word wider than width alone is
     * drawn unbroken.
     */
    private static void drawWrapped(GuiGraphics g, String text, int x, int y, int width, int color) {
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && Pe061Ui.width(candidate) > width) {
                Pe061Ui.drawShadow(g, line.toString(), x, y, color);
                y += 9;
                line.setLength(0);
                line.append(word);
            } else {
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
        }
        if (!line.isEmpty()) {
            Pe061Ui.drawShadow(g, line.toString(), x, y, color);
        }
    }

    private int categoryCount() {
        return stonecutter ? 1 : 4;
    }

    private int categoryButtonSize() {
        // Button size divides the usable height by at least 4, so the single stonecutter button
        // matches one of four: height 240 gives (240 - 16) / 4 = 56.
        return Math.max(1, (f_96544_ - BORDER * 2 - 4) / Math.max(categoryCount(), 4));
    }

    private int paneLeft() {
        // With 56-pixel buttons the pane starts at 6 + 56 + 6 = 68.
        return BORDER + categoryButtonSize() + BORDER;
    }

    private int paneWidth() {
        // The pane takes what remains after the 100-pixel description column, never below 34.
        return Math.max(34, f_96543_ - paneLeft() - DESCRIPTION_WIDTH);
    }

    private int visibleRowCount() {
        // Height 240 fits (240 - 16) / 22 = 10 rows, and at least 1.
        return Math.max(1, (f_96544_ - BORDER * 2 - 4) / ROW_HEIGHT);
    }

    private int maxScrollRows() {
        return Math.max(0, visibleRecipes().size() - visibleRowCount());
    }

    @Override
    public void m_7379_() {
        if (f_96541_ == null) {
            return;
        }
        if (parent != null) {
            f_96541_.m_91152_(parent);
        } else if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
    }

    @Override
    protected void removedFromPocketHorizon() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7043_() {
        // Always returns false.
        return false;
    }

    /**
     * menuRecipeIndex is the position in the stonecutter menu's list, or -1 for crafting entries.
     */
    private record RecipeEntry(Recipe<?> recipe, ItemStack result, ResourceLocation id, int category, int menuRecipeIndex) {
    }

    private record IngredientRequirement(Ingredient ingredient, ItemStack display, int needed, String key) {
        /**
         * Derives the merge key from the ingredient when none is supplied.
         */
        private IngredientRequirement(Ingredient ingredient, ItemStack display, int needed) {
            this(ingredient, display, needed, ingredientKey(ingredient));
        }
    }
}
