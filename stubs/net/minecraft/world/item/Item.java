// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** An item type. */
public class Item implements ItemLike {
    /** The item form of each block that has one. */
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final int maxStackSize;
    private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** The item form of a block, or air. */
    public static Item m_41439_(Block block) {
        Item air = Items.f_41852_;
        return BY_BLOCK.getOrDefault(block, air);
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public int m_41459_() {
        return this.maxStackSize;
    }

    /** The translation key, "item.<namespace>.<path>". */
    public String m_5524_() {
        if (this.descriptionId == null) {
            this.descriptionId = descriptionId("item", BuiltInRegistries.f_257033_.m_7981_(this));
        }
        return this.descriptionId;
    }

    static String descriptionId(String kind, ResourceLocation id) {
        // A null id gives "<kind>.unregistered" here; vanilla gives "<kind>.unregistered_sadface".
        return id == null ? kind + ".unregistered" : kind + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** Right-click with the item in hand; passes by default. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(InteractionResult.PASS, player.m_21120_(hand));
    }

    /** Adds lines to the item's tooltip; none by default. */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        // Gives namespace and path here; the real Item gives only the path.
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }

    /** The settings an item is made from. */
    public static class Properties {
        int maxStackSize = 64;

        public Properties() {
        }

        /** Caps the stack size. */
        public Item.Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
