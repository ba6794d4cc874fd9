// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/**
 * A count of one item, with an optional tag. A custom name lives in the tag as
 * display.Name, a JSON text {"text": ...}; the component it was set from is kept for styling.
 */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0, null);

    private final Item item;
    private int count;
    private CompoundTag tag;
    private Component customName;
    private String customNameJson;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.m_5456_(), count, null);
    }

    private ItemStack(Item item, int count, CompoundTag tag) {
        this.item = item;
        this.count = count;
        this.tag = tag;
    }

    /** Reads a stack saved by m_41739_; unknown items give the empty stack. */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        CompoundTag tag = saved.m_128425_("tag", 10) ? saved.m_128469_("tag").m_6426_() : null;
        return new ItemStack(item, saved.m_128445_("Count"), tag);
    }

    /** Same item and equal tags (counts may differ). */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41720_() != b.m_41720_()) {
            return false;
        }
        if (a.m_41619_() && b.m_41619_()) {
            return true;
        }
        return a.tag == null ? b.tag == null : a.tag.equals(b.tag);
    }

    /** Writes id, Count and tag into the given tag and returns it. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this.m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) this.count);
        if (this.tag != null) {
            out.m_128365_("tag", this.tag.m_6426_());
        }
        return out;
    }

    public boolean m_41619_() {
        return this == f_41583_ || this.item == null || this.item == Items.f_41852_ || this.count <= 0;
    }

    /** The item, or air for the empty stack. */
    public Item m_41720_() {
        return this.m_41619_() ? Items.f_41852_ : this.item;
    }

    public boolean m_150930_(Item item) {
        return this.m_41720_() == item;
    }

    public int m_41613_() {
        return this.m_41619_() ? 0 : this.count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41774_(int amount) {
        this.m_41764_(this.count - amount);
    }

    public int m_41741_() {
        return this.m_41720_().m_41459_();
    }

    public ItemStack m_41777_() {
        if (this.m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(this.item, this.count, this.tag == null ? null : this.tag.m_6426_());
        copy.customName = this.customName;
        copy.customNameJson = this.customNameJson;
        return copy;
    }

    /** Takes up to amount items off this stack into a new one. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, this.m_41613_());
        ItemStack split = this.m_41777_();
        split.m_41764_(taken);
        this.m_41774_(taken);
        return split;
    }

    /** The tag, or null when the stack has none. */
    public CompoundTag m_41783_() {
        return this.tag;
    }

    public CompoundTag m_41784_() {
        if (this.tag == null) {
            this.tag = new CompoundTag();
        }
        return this.tag;
    }

    /** Sets the custom name (display.Name); null removes it. */
    public ItemStack m_41714_(Component name) {
        if (name == null) {
            if (this.tag != null && this.tag.m_128425_("display", 10)) {
                this.tag.m_128469_("display").m_128473_("Name");
            }
            this.customName = null;
            this.customNameJson = null;
            return this;
        }
        JsonObject json = new JsonObject();
        // Only the plain text is stored here; vanilla stores the whole component as JSON, styles
        // included.
        json.addProperty("text", name.getString());
        CompoundTag display = this.m_41784_().m_128469_("display");
        display.m_128359_("Name", json.toString());
        this.tag.m_128365_("display", display);
        this.customName = name;
        this.customNameJson = json.toString();
        return this;
    }

    public boolean m_41788_() {
        return this.storedNameJson() != null;
    }

    /** The custom name if set, else the item's translatable name. */
    public Component m_41786_() {
        String json = this.storedNameJson();
        if (json != null) {
            if (json.equals(this.customNameJson) && this.customName != null) {
                return this.customName;
            }
            try {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                return Component.m_237113_(object.has("text") ? object.get("text").getAsString() : "");
            } catch (RuntimeException exception) {
                // Unreadable JSON shows as raw text here; vanilla removes the name and falls back
                // to the item's name.
                return Component.m_237113_(json);
            }
        }
        return Component.m_237115_(this.m_41720_().m_5524_());
    }

    private String storedNameJson() {
        if (this.tag == null || !this.tag.m_128425_("display", 10)) {
            return null;
        }
        CompoundTag display = this.tag.m_128469_("display");
        return display.m_128425_("Name", 8) ? display.m_128461_("Name") : null;
    }

    @Override
    public String toString() {
        return this.m_41613_() + " " + this.m_41720_();
    }
}
